package net.vallara.land.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import net.vallara.land.launchinfo.LaunchInfo;
import net.vallara.land.launchinfo.LaunchInfoProvider;
import net.vallara.land.launchinfo.LaunchInfoRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class LandUtilsTest {

    @Test
    public void versionRecordsReadBackTheirStoredForm() {
        AppVersionInfo info = new AppVersionInfo();
        info.versionCode = 12;
        info.appVersion = "1.2";
        info.osVersion = "15";
        AppVersionInfo read = AppVersionInfo.fromJson(info.toString());
        assertEquals(12, read.versionCode);
        assertEquals("1.2", read.appVersion);
        assertEquals("15", read.osVersion);
        assertNull(AppVersionInfo.fromJson(null));
        assertNull(AppVersionInfo.fromJson("not json"));
    }

    @Test
    public void launchRecordsComeFromTheRegisteredProvider() throws Exception {
        LaunchInfo first = new LaunchInfo();
        first.launchId = 1;
        first.appVersion = "1.0";
        LaunchInfoRegistry.getInstance().setProvider(new LaunchInfoProvider() {
            public LaunchInfo getCurrentLaunchInfo() { return null; }
            public LaunchInfo getLastLaunchInfo() { return null; }
            public LaunchInfo getFirstLaunchInfo() { return first; }
        });
        JSONObject stored = new JSONObject(LaunchInfoRegistry.getInstance().getFirstLaunchInfo().toString());
        assertEquals(1, stored.getInt("launchId"));
        assertEquals(-1, stored.getInt("appVersionCode"));
        assertEquals("1.0", stored.getString("appVersion"));
    }

    @Test
    public void repeatingTaskRunsOnlyTheLastStartUnlessCanceled() {
        Logger.init(RuntimeEnvironment.getApplication());
        assertTrue(ProcessUtils.checkMainProcess(RuntimeEnvironment.getApplication()));
        List<String> ran = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper());
        RepeatingTask task = new RepeatingTask();
        task.start(() -> ran.add("first"), 1000, handler);
        task.start(() -> ran.add("second"), 1000, handler);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("second"), ran);

        task.start(() -> ran.add("third"), 1000, handler);
        task.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("second"), ran);
    }
}
