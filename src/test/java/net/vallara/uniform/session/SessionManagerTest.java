package net.vallara.uniform.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.tormerio.commons.events.EventBus;

import net.vallara.land.session.Session;
import net.vallara.land.session.SessionListener;
import net.vallara.land.session.SessionTracker;
import net.vallara.uniform.HSApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import solitaire.AppRunner;

/**
 * The fresh sandbox makes this the first session ever, so the count starts at 1.
 */
@RunWith(AppRunner.class)

public class SessionManagerTest {

    @Test
    public void sessionStartsOnFirstActivityAndEndsAfterTheTimeout() {
        final List<String> events = new ArrayList<>();
        SessionTracker.getInstance().addListener(new SessionListener() {
            @Override
            public void sessionStart(Session session) {
                events.add("start");
            }

            @Override
            public void sessionEnd(Session session) {
                events.add("end");
            }
        });
        // The bus listeners are added after the tracker listener, yet the order asserted below has
        // the bus event first.
        EventBus.addListener("hs.app.session.SESSION_START", (name, params) -> events.add("bus start"));
        EventBus.addListener("hs.app.session.SESSION_END", (name, params) -> events.add("bus end"));
        long before = System.currentTimeMillis();

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SessionManager.getInstance().isSessionStarted());
        assertEquals(1, SessionStats.getSessionCount());
        long firstStart = SessionStats.getFirstSessionStartTime();
        assertTrue(firstStart >= before);

        // One activity left: the session goes on.
        first.pause().stop();
        // 20 s pass while one activity is still started, and the session holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(SessionManager.getInstance().isSessionStarted());

        second.pause().stop();
        // After the last activity stops, the session is still up at 9 s and gone by 11 s, so the
        // timeout lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(SessionManager.getInstance().isSessionStarted());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(SessionManager.getInstance().isSessionStarted());
        // Each listener fires once per session, with the bus event ahead of the tracker's.
        assertEquals(List.of("bus start", "start", "bus end", "end"), events);

        // A second session counts on; the first start time stays.
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, SessionStats.getSessionCount());
        // The count goes from 1 to 2, while the first start time keeps its value.
        assertEquals(firstStart, SessionStats.getFirstSessionStartTime());
        // Both sources report the same total usage, with a delta of 0.
        assertEquals(SessionStats.getTotalUsageSeconds(), SessionTracker.getInstance().getTotalUsageSeconds(), 0f);
    }
}
