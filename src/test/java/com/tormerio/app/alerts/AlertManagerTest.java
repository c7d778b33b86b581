package com.tormerio.app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.tormerio.commons.config.RemoteConfigFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import solitaire.AppActivity;
import solitaire.AppRunner;

@RunWith(AppRunner.class)
public class AlertManagerTest {

    /**
     * In the app started from its manifest, the first call after the game screen opens shows the
     * configured alert, and its button closes it.
     */
    @Test
    public void theConfiguredAlertShowsOverTheGameOnTheFirstCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The config is laid before the activity is built, so the app reads this alert text when
        // it starts.
        RemoteConfigFile.lay(app, "{\"libFramework\":{\"Alert\":{\"Title\":\"New deals\","
                + "\"Message\":\"Try today's deal\",\"CancelText\":\"Later\"}}}");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Launches from the manifest's launcher intent so the game screen opens the way it does on
        // a device.
        Robolectric.buildActivity(AppActivity.class, launch).setup();
        // Runs the startup work posted to the main thread before the alert is requested.
        shadowOf(Looper.getMainLooper()).idle();

        AlertManager.showAlert();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(AlertManager.isAlertShowing());
        ShadowAlertDialog shown = shadowOf(dialog);
        assertEquals("New deals", shown.getTitle().toString());
        assertEquals("Try today's deal", shown.getMessage().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dismissal is posted to the main looper, so it must run before the closed state can be
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(AlertManager.isAlertShowing());
    }
}
