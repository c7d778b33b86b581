package net.vallara.trident;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;

import net.vallara.land.utils.Logger;
import net.vallara.trident.inner.TridentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class AcbAPTridentTest {

    @Test
    public void adEventsAndActivityStartsReachTheProvider() {
        Application app = RuntimeEnvironment.getApplication();
        Logger.init(app);
        AcbAPTrident trident = new AcbAPTrident(app);
        AcbAPTrident.init(app);
        // A repeated init must be harmless: the one activity started afterwards still counts once.
        AcbAPTrident.init(app);
        Robolectric.buildActivity(Activity.class).setup();

        JsonObject meta = new JsonObject();
        meta.addProperty("price", "0.5");
        trident.logAdShow("interstitial", "facebook", "GameOver", "unit-1", meta);
        trident.logAdClick("interstitial", "facebook", "GameOver", "", null);
        AcbAPTrident.setCustomerUserId("user-7");
        // Runs work posted to the main looper before the provider is read.
        shadowOf(Looper.getMainLooper()).idle();

        Cursor events = app.getContentResolver().query(TridentProvider.getAsyncTarget(app), null, null, null, null);
        // Only the ad_show is stored. The click, with an empty unit id and null meta, adds no row.
        assertEquals(1, events.getCount());
        events.moveToFirst();
        assertEquals("ad_show", events.getString(0));
        // Column 2 holds the caller's meta as given. Column 3 holds the ad fields under their ad_*
        // keys.
        assertEquals("{\"price\":\"0.5\"}", events.getString(2));
        assertEquals("{\"ad_type\":\"interstitial\",\"ad_vendor\":\"facebook\",\"ad_placement_name\":\"GameOver\",\"ad_unit_id\":\"unit-1\"}", events.getString(3));

        Bundle state = app.getContentResolver().call(TridentProvider.getSyncTarget(app), "STATE", null, null);
        assertEquals(1, state.getInt("startedActivities"));
        assertEquals("user-7", state.getString("customerUserId"));
    }
}
