package net.vallara.land.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class LoggerTest {

    @Test
    public void logsWhenEnabledOnceInitialized() {
        Logger.init(RuntimeEnvironment.getApplication());
        // The test application is not debuggable, so logging starts disabled and the "quiet"
        // message is dropped.
        assertFalse(Logger.checkDebuggable());
        assertFalse(Logger.isEnabled());
        Logger.debugTagged("HSApplication", "quiet");

        Logger.setEnabled(true);
        Logger.debugTagged("HSApplication", "started");
        Logger.errorTagged("HSApplication", "failed");
        // Only the two messages sent after setEnabled(true) are logged, debug and error alike, in
        // order.
        assertEquals(2, ShadowLog.getLogsForTag("HSApplication").size());
        assertEquals("started", ShadowLog.getLogsForTag("HSApplication").get(0).msg);
    }
}
