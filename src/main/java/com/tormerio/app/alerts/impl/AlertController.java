package com.tormerio.app.alerts.impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContextProvider;
import com.tormerio.commons.config.ConfigCenter;

/**
 * Shows the configured alert (libFramework.Alert: Title, Message, CancelText) over the activity
 * in front, one at a time.
 */
public class AlertController {
    /**
     * Created on first call. AppContextProvider.init must have run by then, because the
     * constructor registers lifecycle callbacks on the application it holds.
     */
    private static AlertController instance;

    private Activity frontActivity;
    private AlertDialog dialog;

    public static synchronized AlertController getInstance() {
        if (instance == null) {
            instance = new AlertController();
        }
        return instance;
    }

    private AlertController() {
        Application application = (Application) AppContextProvider.getInstance().getContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // Tracks the resumed activity, so showAlert always builds on the screen in front.
                frontActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // Cleared only while the paused activity is still the front one, so a newer
                // resumed activity is never dropped.
                if (frontActivity == activity) {
                    frontActivity = null;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Forgets a dialog whose owner is destroyed, so no reference to that activity
                // stays here.
                if (dialog != null && dialog.getOwnerActivity() == activity) {
                    dialog = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public boolean isAlertShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismissAlert() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Nothing is shown while another alert shows, with no activity in front, or with neither a
     * title nor a message configured.
     */
    public void showAlert() {
        String title = ConfigCenter.getInstance().getString("libFramework", "Alert", "Title");
        String message = ConfigCenter.getInstance().getString("libFramework", "Alert", "Message");
        // Either a title or a message alone is enough; the missing one is set empty.
        if (isAlertShowing() || frontActivity == null || (TextUtils.isEmpty(title) && TextUtils.isEmpty(message))) {
            return;
        }
        String cancelText = ConfigCenter.getInstance().getString("libFramework", "Alert", "CancelText");
        // An empty CancelText falls back to the platform's Cancel label. The null listener leaves
        // the button to just close the dialog.
        dialog = new AlertDialog.Builder(frontActivity)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(TextUtils.isEmpty(cancelText) ? frontActivity.getString(android.R.string.cancel) : cancelText, null)
                .create();
        // The owner lets onActivityDestroyed match the dialog to its activity.
        dialog.setOwnerActivity(frontActivity);
        dialog.show();
    }
}
