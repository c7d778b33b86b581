package solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solitaire.Game.app;
import static solitaire.Game.open;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.vallara.uniform.support.AppBasicInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Locale;

/**
 * Checks what the bridge hands the JS engine: config values, deals, device and user facts, and
 * network state.
 */
@RunWith(AppRunner.class)
public class BridgeInfoTest {

    @Test
    public void configIsReadAlongDottedPaths() throws Exception {
        assertEquals("10", CCNativeAPIProxy.getConfigInt("System.SessionEndConfig.Timeout"));
        // A path that leads nowhere reads as "0" rather than failing.
        assertEquals("0", CCNativeAPIProxy.getConfigInt("System.Missing"));
        assertEquals("true", CCNativeAPIProxy.getConfigBoolean("Application.FeatureSwitch.ESEnable"));
        assertEquals("18:00", CCNativeAPIProxy.getConfigString("Notifications.Reminder.time"));
        // List and map getters return JSON text, so it is parsed before fields are read.
        assertEquals("Solitaire Sprint", new JSONArray(CCNativeAPIProxy.getConfigList("H5Games")).getJSONObject(0).getString("name"));
        assertEquals(10, new JSONObject(CCNativeAPIProxy.getConfigMap("System")).getJSONObject("SessionEndConfig").getInt("Timeout"));
    }

    @Test
    public void dealsComeFromTheDealDatabaseWithinTheDifficultyRange() throws Exception {
        // Asks for 4 deals between difficulty 1 and 2. Each deal's sn holds 52 comma-separated
        // entries.
        JSONArray deals = new JSONArray(CCNativeAPIProxy.getGameDeal(1, 2, 4));
        assertEquals(4, deals.length());
        for (int i = 0; i < deals.length(); i++) {
            JSONObject deal = deals.getJSONObject(i);
            assertTrue(deal.getString("difficultyDegree").matches("[12]"));
            assertEquals(52, deal.getString("sn").split(",").length);
        }
        // Five are asked for at difficulty 3 and three come back, so a short supply is no error.
        JSONArray hard = new JSONArray(CCNativeAPIProxy.getGameDeal(3, 3, 5));
        assertEquals(3, hard.length());
        assertEquals("3", hard.getJSONObject(0).getString("difficultyDegree"));
        // An inverted range or difficulty 0 gives an empty string, not an empty JSON array.
        assertEquals("", CCNativeAPIProxy.getGameDeal(2, 1, 5));
        assertEquals("", CCNativeAPIProxy.getGameDeal(0, 0, 5));
    }

    /**
     * A deal database whose copy failed is copied again on the next request, not opened empty.
     */
    @Test
    public void aFailedDealDatabaseCopyIsMadeAgain() throws Exception {
        // The system's assets lack the app's deal database, so the copy made through this context
        // fails.
        Context noAssets = new ContextWrapper(app()) {
            @Override
            public AssetManager getAssets() {
                return Resources.getSystem().getAssets();
            }
        };
        assertTrue(GameDeal.getGameDeal(1, 2, 4, noAssets).isEmpty());
        // The same request through the app's own context then finds all four deals.
        assertEquals(4, new JSONArray(CCNativeAPIProxy.getGameDeal(1, 2, 4)).length());
    }

    @Test
    public void deviceAndUserFacts() throws Exception {
        // The asserts below expect a freshly launched, first-run app.
        open();
        assertEquals(AppBasicInfo.getInstallationId(), CCNativeAPIProxy.getDeviceId());
        assertFalse(CCNativeAPIProxy.getDeviceId().isEmpty());
        assertEquals(Locale.getDefault().toString(), CCNativeAPIProxy.locale());
        assertEquals("35", CCNativeAPIProxy.getSystemApiLevel());
        assertEquals(1, CCNativeAPIProxy.getAppVersionCode());
        assertEquals(0, CCNativeAPIProxy.getNotchHeight());
        assertTrue(CCNativeAPIProxy.getTotalUsageSeconds() >= 0);
        assertTrue(CCNativeAPIProxy.isNewUser());
        assertTrue(CCNativeAPIProxy.isNewUserFirstDay());
        assertFalse(CCNativeAPIProxy.isFacebookUser());
        assertEquals("unknown", CCNativeAPIProxy.getUserMediaSource());
        assertEquals(1, new JSONObject(CCNativeAPIProxy.getAudienceInfo()).getInt("work_day"));

        assertTrue(CCNativeAPIProxy.isNewDayFirstLoginTestOff());
        // The reset turns the test-off flag false. A new-day first login still stays false in this
        // first session.
        CCNativeAPIProxy.resetNewDayFirstLogin();
        assertFalse(CCNativeAPIProxy.isNewDayFirstLoginTestOff());
        assertFalse(CCNativeAPIProxy.isNewDayFirstLogin());
    }

    @Test
    public void networkStatusNamesTheActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wifi", CCNativeAPIProxy.networkStatus());
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("wwan", CCNativeAPIProxy.networkStatus());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("", CCNativeAPIProxy.networkStatus());
    }
}
