/*
 * Base for activities that exist only to show one AlertDialog, which a subclass builds in
 * createDialog. launch starts the activity from any context. onCreate lets the window show over
 * the lock screen and wake the screen. onResume builds and shows the dialog once. Dismissing the
 * dialog finishes the activity, and onStop dismisses the dialog when the activity is finishing.
 */
package net.vallara.autopilot.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

public abstract class AlertActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {

    public static void launch(final Context context, final Class clazz, final Bundle extras) {
        final Intent intent = new Intent(context, clazz);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    protected abstract AlertDialog createDialog();

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title, so only the dialog shows; it must be requested before any content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // These flags let the dialog appear above the keyguard and dismiss it. The next line turns
        // the screen on and keeps it on while the activity is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void onDismiss(final DialogInterface dialog) {
        this.finish();
    }

    protected void onResume() {
        super.onResume();
        // onResume runs again after every pause, so the shown flag stops the dialog from being
        // built a second time. A null dialog from the subclass shows nothing and leaves the
        // activity open.
        if (!this.shown) {
            this.shown = true;
            this.dialog = this.createDialog();
            if (this.dialog != null) {
                this.dialog.show();
                // Buttons exist only after show().
                this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                // Setting this listener ties the activity's life to the dialog: OK, cancel or back
                // all end in finish().
                this.dialog.setOnDismissListener(this);
            }
        }
    }

    protected void onStop() {
        // When the activity is going away, its dialog is closed here so it doesn't outlive the
        // window it belongs to.
        if (this.isFinishing() && this.dialog != null) {
            this.dialog.dismiss();
        }
        super.onStop();
    }

    private AlertDialog dialog;
    private boolean shown = false;
}
