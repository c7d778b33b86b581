package solitaire;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The app as a test meets it: started from its manifest, its game screen opened through the
 * launcher intent.
 */
class Game {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static ActivityController<AppActivity> launch() {
        // The screen is reached through the manifest's launcher intent, as a home screen would
        // reach it.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<AppActivity> screen = Robolectric.buildActivity(AppActivity.class, launch).setup();
        // Work posted during setup only runs once the main looper is idled.
        idle();
        return screen;
    }

    static AppActivity open() {
        return launch().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 30 seconds. Each pass runs the main looper, then gives other threads 5
        // ms.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(5);
        }
    }

    /**
     * The scripts the JS engine received.
     */
    static List<String> js() {
        // Idling first makes scripts posted to the main thread count.
        idle();
        return Cocos2dxJavascriptJavaBridge.received();
    }
}
