package net.vallara.uniform.launchinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import net.vallara.land.launchinfo.LaunchInfoRegistry;
import net.vallara.land.utils.ProcessUtils;
import net.vallara.uniform.HSApplication;
import net.vallara.uniform.support.VersionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import solitaire.AppRunner;

/**
 * AppRunner gives each test a fresh sandbox, so this test sees the app's very first launch and the
 * ids below start at 1.
 */
@RunWith(AppRunner.class)

public class LaunchInfoManagerTest {

    @Test
    public void launchesAreCountedFromTheFirst() {
        // The app's start is the first launch.
        assertEquals(1, LaunchInfoRegistry.getInstance().getCurrentLaunchInfo().launchId);
        assertEquals(1, HSApplication.getFirstLaunchInfo().launchId);
        assertEquals(VersionInfo.getVersionCode(HSApplication.getContext()), HSApplication.getFirstLaunchInfo().appVersionCode);
        assertTrue(VersionInfo.isFirstLaunch());

        // The next start reads what the first one stored.
        LaunchInfoManager next = new LaunchInfoManager();
        // Each new manager loads what the previous start stored, so it acts as the next start: ids
        // go 1, 2, 3.
        next.loadLaunchInfo(HSApplication.getContext());
        // The VersionInfo checks below are made only after the registry points at this second
        // start.
        LaunchInfoRegistry.getInstance().setProvider(next);
        assertEquals(2, next.getCurrentLaunchInfo().launchId);
        assertEquals(1, next.getLastLaunchInfo().launchId);
        // The first launch info stays at id 1 however many starts follow.
        assertEquals(1, HSApplication.getFirstLaunchInfo().launchId);
        assertEquals(HSApplication.getFirstLaunchInfo().appVersion, next.getCurrentLaunchInfo().appVersion);
        assertFalse(VersionInfo.isFirstLaunch());
        assertFalse(VersionInfo.isFirstLaunchAfterUpgrade());

        // This third start is not registered; only its own current and last ids are checked.
        LaunchInfoManager third = new LaunchInfoManager();
        third.loadLaunchInfo(HSApplication.getContext());
        assertEquals(3, third.getCurrentLaunchInfo().launchId);
        assertEquals(2, third.getLastLaunchInfo().launchId);
    }

    @Test
    @Config(application = Application.class)
    public void anUpgradeFromTwoToThreeIsSeenByTheVersionNames() {
        Context app = RuntimeEnvironment.getApplication();
        // The installed name 3.0.0 is set against the stored 2.9.0. The stored launch has no
        // version code, so only the names can show the upgrade.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.0.0";
        // An older version stored its launch without a version code.
        app.getSharedPreferences(ProcessUtils.getProcessName(app) + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("hs.app.application.last_launch_info", "{\"launchId\":4,\"appVersion\":\"2.9.0\",\"osVersion\":\"9\"}").commit();
        LaunchInfoManager manager = new LaunchInfoManager();
        manager.loadLaunchInfo(app);
        LaunchInfoRegistry.getInstance().setProvider(manager);
        // The stored launch had id 4, so this start is 5.
        assertEquals(5, manager.getCurrentLaunchInfo().launchId);
        assertTrue(VersionInfo.isFirstLaunchAfterUpgrade());
    }
}
