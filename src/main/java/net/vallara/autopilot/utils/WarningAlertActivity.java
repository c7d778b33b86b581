/*
 * Shows a warning text from any context in a dialog titled "Autopilot Warning". show stores the
 * text in the launch extras, and createDialog reads it back under the same key.
 */
package net.vallara.autopilot.utils;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class WarningAlertActivity extends AlertActivity {

    public static void show(final Context context, final String warning) {
        final Bundle bundle = new Bundle();
        bundle.putString("warning_message", warning);
        AlertActivity.launch(context, WarningAlertActivity.class, bundle);
    }

    protected AlertDialog createDialog() {
        final String warning = this.getIntent().getStringExtra("warning_message");
        final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(warning).setTitle("Autopilot Warning").setPositiveButton("OK", null).create();
        // Touching outside the dialog does not close it. OK has no listener and just dismisses,
        // which makes the base class finish the activity.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
