package net.vallara.uniform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tormerio.app.framework.AppContextProvider;
import com.tormerio.commons.config.Config;

import net.vallara.AcbUserConfig;
import net.vallara.apevent.AcbAPEvent;
import net.vallara.h5game.AcbH5GameManager;
import net.vallara.land.gdpr.GdprManager;
import net.vallara.land.gdpr.GdprState;
import net.vallara.hyperdata.HyperDataStore;
import net.vallara.uniform.gdpr.GdprFacade;
import net.vallara.uniform.support.AppBasicInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import solitaire.AppRunner;

@RunWith(AppRunner.class)

public class HSApplicationTest {

    /**
     * Reads a static field reflectively. The null receiver means it only works for static fields.
     */
    static Object field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void bringUpStartsTheModules() throws Exception {
        HSApplication app = (HSApplication) RuntimeEnvironment.getApplication();
        assertSame(app, HSApplication.getInstance());
        assertSame(app, HSApplication.getContext());
        assertSame(app, AppContextProvider.getInstance().getContext());
        assertTrue(app.isMainProcess());
        assertEquals("config-r.ya", app.getConfigFileName());
        // 10 is the session end timeout read from config-r.ya.
        assertEquals(10, Config.getInteger(0, "System", "SessionEndConfig", "Timeout"));

        assertSame(app, field(AcbH5GameManager.class, "context"));
        assertSame(app, field(AcbAPEvent.class, "application"));
        // Outside the EU the user is no GDPR user: consent counts as given, and the ads hear it.
        assertFalse(GdprFacade.isGdprUser());
        assertEquals(GdprState.ACCEPTED, GdprManager.getInstance(app).getState());
        assertTrue(AcbUserConfig.getInstance().isGdprConsentGranted());
        // In a fresh environment this is the first launch, so its id is 1.
        assertEquals(1, HSApplication.getFirstLaunchInfo().launchId);

        // The device has no advertising id: the installation id is the user id the modules get.
        shadowOf(Looper.getMainLooper()).idle();
        // The user id arrives asynchronously. The loop waits up to 1500 × 20 ms, about 30 s, for
        // it to reach AcbH5GameManager.
        for (int i = 0; i < 1500 && field(AcbH5GameManager.class, "customerUserId") == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String installationId = HSApplication.getInstallationUUID();
        assertFalse(installationId.isEmpty());
        assertEquals(installationId, AppBasicInfo.getInstallationId());
        assertEquals(installationId, field(AcbH5GameManager.class, "customerUserId"));
        assertEquals(installationId, field(AcbAPEvent.class, "customerUserId"));
    }

    @Test
    public void legacyPreferencesMoveIntoTheSharedStores() {
        HSApplication app = (HSApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("framework_session", 0).edit()
                .putInt("hs.app.session.total_session_count", 7).putFloat("hs.app.session.total_usage_seconds", 12.5f).commit();
        HyperDataStore.getStore("framework_session").putFloat("hs.app.session.total_usage_seconds", 3f);

        PrefsMigrator.migrateLegacyPreferences(app);

        // The legacy session count of 7 moves into the store.
        assertEquals(7, HyperDataStore.getStore("framework_session").getInt("hs.app.session.total_session_count", 0));
        // A value already in the store wins: 3 is kept and the legacy 12.5 is dropped.
        assertEquals(3f, HyperDataStore.getStore("framework_session").getFloat("hs.app.session.total_usage_seconds", 0f), 0f);
        // The legacy file is emptied after migration.
        assertTrue(app.getSharedPreferences("framework_session", 0).getAll().isEmpty());
    }
}
