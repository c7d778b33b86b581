package com.tormerio.app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import com.tormerio.commons.config.TestConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class AlertManagerTest {

    @Test
    public void theConfiguredAlertShowsOverTheActivityAndDismisses() throws Exception {
        TestConfig.start("{\"libFramework\":{\"Alert\":{\"Title\":\"New deals\",\"Message\":\"Try today's deal\"}}}", true);
        assertFalse(AlertManager.isAlertShowing());
        Robolectric.buildActivity(Activity.class).setup();

        AlertManager.showAlert();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Try today's deal", ((ShadowAlertDialog) org.robolectric.shadow.api.Shadow.extract(dialog)).getMessage().toString());
        assertTrue(AlertManager.isAlertShowing());

        AlertManager.dismissAlert();
        assertFalse(dialog.isShowing());
        assertFalse(AlertManager.isAlertShowing());
    }
}
