package solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solitaire.Game.app;
import static solitaire.Game.idle;
import static solitaire.Game.open;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.fingerstudios.solitaire.classic.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import solitaire.H5Game.GameActivity;
import solitaire.H5Game.GameStarterActivity;
import solitaire.H5Game.H5GameListActivity;

@RunWith(AppRunner.class)
public class BridgeControlTest {

    @Test
    public void quitWarningClosesTheGameOnOk() {
        AppActivity screen = open();
        CCNativeAPIProxy.showQuitApplicationWarning();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(screen.isFinishing());
        // The screen does not finish until OK is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void storeMailAndShareOpenTheirApps() {
        AppActivity screen = open();
        CCNativeAPIProxy.gotoMarket();
        // The store link is the market URI for the app's own package.
        assertEquals("market://details?id=com.fingerstudios.solitaire.classic", shadowOf(screen).getNextStartedActivity().getDataString());

        CCNativeAPIProxy.showRateAlert();
        idle();
        // The positive button of the rate alert opens the same store link.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("market://details?id=com.fingerstudios.solitaire.classic", shadowOf(screen).getNextStartedActivity().getDataString());

        CCNativeAPIProxy.shareAppLinkViaFacebook();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.facebook.katana", share.getPackage());

        // with no mail app there is nothing to write in
        shadowOf(app()).checkActivities(true);
        assertFalse(CCNativeAPIProxy.sendEmail());
        // the mail is addressed to the shipped feedback address
        Intent mail = new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:feedback@solitaire.example"));
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        // The resolve info matches this exact mailto intent, and only then does sendEmail return
        // true.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        assertTrue(CCNativeAPIProxy.sendEmail());
        assertEquals(Intent.ACTION_SENDTO, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void autorotateFollowsTheGame() {
        AppActivity screen = open();
        CCNativeAPIProxy.setAutorotateEnabled(true);
        idle();
        // Autorotate on requests SENSOR, and off requests LOCKED.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, screen.getRequestedOrientation());
        CCNativeAPIProxy.setAutorotateEnabled(false);
        idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, screen.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void gdprConsentIsAskedAndSwitched() {
        open();
        // Under de-rDE the user is a GDPR user, and consent is not granted until switched on.
        assertTrue(CCNativeAPIProxy.isGDPRUser());
        assertFalse(CCNativeAPIProxy.isGDPRGranted());
        CCNativeAPIProxy.showGDPRAlertView();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        CCNativeAPIProxy.gdprSwitch(true);
        assertTrue(CCNativeAPIProxy.isGDPRGranted());
        CCNativeAPIProxy.gdprSwitch(false);
        // The switch turns consent back off as well.
        assertFalse(CCNativeAPIProxy.isGDPRGranted());
    }

    @Test
    public void h5GameListPlaysTheChosenGame() {
        AppActivity screen = open();
        CCNativeAPIProxy.startH5Game();
        Intent listIntent = shadowOf(screen).getNextStartedActivity();
        H5GameListActivity list = Robolectric.buildActivity(H5GameListActivity.class, listIntent).setup().get();
        RecyclerView rows = (RecyclerView) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // Nothing lays out the list in this test, so it is measured and laid out by hand. Without
        // that the first row would not exist.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).findViewById(R.id.btn_game_play).performClick();

        Intent starterIntent = shadowOf(app()).getNextStartedActivity();
        assertEquals(GameStarterActivity.class.getName(), starterIntent.getComponent().getClassName());
        GameStarterActivity starter = Robolectric.buildActivity(GameStarterActivity.class, starterIntent).setup().get();
        // The starter opens the game for a result, passing the page in the url extra.
        Intent gameIntent = shadowOf(starter).getNextStartedActivityForResult().intent;
        assertEquals("file:///android_asset/h5game.html", gameIntent.getStringExtra("url"));
        GameActivity game = Robolectric.buildActivity(GameActivity.class, gameIntent).setup().get();
        WebView web = (WebView) ((android.view.ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        // The game's WebView loads the page passed in the url extra.
        assertEquals("file:///android_asset/h5game.html", shadowOf(web).getLastLoadedUrl());
    }
}
