package com.tormerio.commons.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.tormerio.commons.utils.Params;

import net.vallara.land.notify.NotificationCenter;
import net.vallara.land.utils.ExtraBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import solitaire.AppRunner;

@RunWith(AppRunner.class)
@Config(application = Application.class)
public class EventBusTest {

    @Test
    public void commonsBusDeliversToTheListenersOfTheName() {
        // The land library's Logger is given the application before the bus is used.
        net.vallara.land.utils.Logger.init(RuntimeEnvironment.getApplication());
        List<String> got = new ArrayList<>();
        EventListener listener = (name, params) -> got.add(name + "=" + params.getBoolean("hs.IS_SUCCESS", false));
        EventBus.addListener("hs.commons.config.CONFIG_LOAD_FINISHED", listener);
        // The same listener is added twice, yet the expected list holds a single entry, so a
        // duplicate add must not double delivery.
        EventBus.addListener("hs.commons.config.CONFIG_LOAD_FINISHED", listener);
        Params params = new Params();
        params.putBoolean("hs.IS_SUCCESS", true);
        EventBus.sendEvent("hs.commons.config.CONFIG_LOAD_FINISHED", params);
        // Sent without params and with no listener for this name, so nothing more is added to got.
        EventBus.sendEvent("hs.commons.config.CONFIG_CHANGED");
        assertEquals(List.of("hs.commons.config.CONFIG_LOAD_FINISHED=true"), got);
    }

    @Test
    public void landBusPublishesOnTheMainThreadUntilUnsubscribed() throws Exception {
        net.vallara.land.utils.Logger.init(RuntimeEnvironment.getApplication());
        List<Thread> deliveredOn = new ArrayList<>();
        ExtraBundle extra = new ExtraBundle();
        NotificationCenter.subscribe("hs.app.appsflyer.result", (event, bundle) -> {
            assertSame(extra, bundle);
            deliveredOn.add(Thread.currentThread());
        });
        // Publishing from a thread other than main; the subscriber must still run on the main
        // looper's thread.
        Thread publisher = new Thread(() -> NotificationCenter.publish("hs.app.appsflyer.result", extra));
        publisher.start();
        // The main looper is idled on every pass so work posted from the publisher runs; the 10 ms
        // join keeps the loop polling until the publisher ends.
        while (publisher.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            publisher.join(10);
        }
        assertEquals(List.of(Looper.getMainLooper().getThread()), deliveredOn);

        NotificationCenter.unsubscribeAll("hs.app.appsflyer.result");
        // After unsubscribeAll this publish, which carries no bundle, must not be heard, so the
        // count stays at one.
        NotificationCenter.publish("hs.app.appsflyer.result");
        assertEquals(1, deliveredOn.size());
    }
}
