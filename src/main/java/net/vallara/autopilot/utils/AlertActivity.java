package net.vallara.autopilot.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

public abstract class AlertActivity extends AppCompatActivity implements DialogInterface.OnDismissListener {

    public static void launch(final Context context, final Class clazz, final Bundle extras) {
        final Intent intent = new Intent(context, clazz);
        // 268435456 is FLAG_ACTIVITY_NEW_TASK, needed because the context may not be an activity.
        intent.setFlags(268435456);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    protected abstract AlertDialog createDialog();

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is FEATURE_NO_TITLE, so only the dialog shows; it must be requested before any
        // content is set.
        this.requestWindowFeature(1);
        this.getWindow().addFlags(4718592);
        this.getWindow().addFlags(2097280);
    }

    public void onDismiss(final DialogInterface dialog) {
        this.finish();
    }

    protected void onResume() {
        super.onResume();
        // The flag makes the dialog build once, so later resumes of the same instance do not stack
        // a second one.
        if (!this.shown) {
            this.shown = true;
            this.dialog = this.createDialog();
            if (this.dialog != null) {
                this.dialog.show();
                // Buttons exist only after show(); -2 is the negative and -1 the positive button.
                this.dialog.getButton(-2).setAllCaps(false);
                this.dialog.getButton(-1).setAllCaps(false);
                // Dismissing the dialog finishes the activity through onDismiss.
                this.dialog.setOnDismissListener(this);
            }
        }
    }

    protected void onStop() {
        // Dismissing while finishing avoids leaking the dialog window past the activity.
        if (this.isFinishing() && this.dialog != null) {
            this.dialog.dismiss();
        }
        super.onStop();
    }

    private AlertDialog dialog;
    private boolean shown = false;
}
