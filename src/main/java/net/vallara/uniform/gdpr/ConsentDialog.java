/*
 * Shows a consent dialog that the user cannot cancel. Its message holds a tappable link that opens
 * GdprConsentReadActivity, passing the style and url as extras. A choice made in either place is
 * first recorded through the GrantedSetter and only then reported to the optional ConsentListener.
 * To route the read screen's buttons back here, tapping the link registers an application-wide
 * lifecycle callback. That callback gives a listener to the read activity when it is created, and
 * removes itself when that activity is destroyed.
 */
package net.vallara.uniform.gdpr;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.vallara.uniform.R;

class ConsentDialog {

    static void show(final Activity hostActivity,
                             final ConsentStyle style,
                             final String url,
                             final ConsentListener listener,
                             final GrantedSetter grantedSetter) {
        final AlertDialog dialog = new AlertDialog.Builder(hostActivity, 0).create();
        dialog.setTitle(R.string.gdpr_alert_title);
        View view = LayoutInflater.from(hostActivity).inflate(R.layout.gdpr_consent_alert, null);
        // The dialog's own button records consent as granted, then dismisses the dialog, then
        // notifies the listener. It never records a decline.
        view.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                grantedSetter.setGranted(true);
                dialog.dismiss();
                if (listener != null) {
                    listener.onAccept();
                }
            }
        });

        TextView messageTextView = (TextView) view.findViewById(R.id.tv_message);

        int summaryId;
        if (style == ConsentStyle.CONTINUE_STYLE) {
            summaryId = R.string.gdpr_alert_content_continue;
        } else {
            summaryId = R.string.gdpr_alert_content_agree;
        }
        String summary = hostActivity.getResources().getString(summaryId);

        // "$1" and "$2" mark the start and end of the clickable link text
        int left = summary.indexOf("$1");
        summary = summary.replace("$1", "");
        // Right is found after the first marker has been removed, so both indices refer to the
        // final text. For example, "Read $1policy$2 now" gives left 5 and becomes "Read policy$2
        // now", which gives right 11. The span 5..11 then covers "policy".
        int right = summary.indexOf("$2");
        summary = summary.replace("$2", "");

        SpannableString spannable = new SpannableString(summary);
        // A missing marker gives -1, and the text is then shown without a link. A marker at index
        // 0 also leaves the text unlinked.
        if (left > 0 && right > 0) {
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // A new callback is registered on every tap of the link, so each read screen
                    // that is opened gets its own wiring.
                    Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks() {
                        private void dismissIfNeeded() {
                            // While the host is finishing, the dismiss is skipped;
                            // onActivityDestroyed below covers the host's end.
                            if (hostActivity.isFinishing()) {
                                return;
                            }
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                            // Every GdprConsentReadActivity created while this callback is
                            // registered gets the listener, not just the one started below.
                            if (activity instanceof GdprConsentReadActivity) {
                                GdprConsentReadActivity consentReadActivity = (GdprConsentReadActivity) activity;
                                // Unlike the dialog button, the read screen can record a decline.
                                // The choice is stored before the caller's listener runs, and then
                                // the dialog closes.
                                consentReadActivity.setListener(new ConsentListener() {
                                    @Override
                                    public void onAccept() {
                                        grantedSetter.setGranted(true);
                                        if (listener != null) {
                                            listener.onAccept();
                                        }
                                        dismissIfNeeded();
                                    }

                                    @Override
                                    public void onDecline() {
                                        grantedSetter.setGranted(false);
                                        if (listener != null) {
                                            listener.onDecline();
                                        }
                                        dismissIfNeeded();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onActivityStarted(Activity activity) {

                        }

                        @Override
                        public void onActivityResumed(Activity activity) {

                        }

                        @Override
                        public void onActivityPaused(Activity activity) {

                        }

                        @Override
                        public void onActivityStopped(Activity activity) {

                        }

                        @Override
                        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                        }

                        @Override
                        public void onActivityDestroyed(Activity activity) {
                            // Unregistering when the read screen is destroyed keeps this callback,
                            // which holds the dialog and the host, from outliving one round trip.
                            if (activity instanceof GdprConsentReadActivity) {
                                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                            }
                            // Covers the host being destroyed while the read screen is open, so
                            // the dialog does not stay attached to a dead activity.
                            if (activity == hostActivity) {
                                dialog.dismiss();
                            }
                        }
                    };
                    // Registration comes before startActivity so that the callback is in place
                    // when the read screen is created.
                    hostActivity.getApplication().registerActivityLifecycleCallbacks(callback);
                    Intent intent = new Intent(hostActivity, GdprConsentReadActivity.class);
                    // These extra keys must match the ones GdprConsentReadActivity reads.
                    intent.putExtra("alertStyle", style.getValue());
                    intent.putExtra("url", url);
                    hostActivity.startActivity(intent);
                }
            }, left, right, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        messageTextView.setText(spannable);
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        dialog.setView(view);
        // Back presses and outside touches cannot close the dialog. It ends only through the
        // continue button, a choice on the read screen, or the host's destruction.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
