package solitaire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solitaire.Game.app;
import static solitaire.Game.await;
import static solitaire.Game.js;
import static solitaire.Game.open;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

@RunWith(AppRunner.class)
public class GameStartTest {

    @Test
    public void launcherOpensTheGameUnderItsSplash() {
        assertTrue(app() instanceof SolitaireApplication);
        AppActivity screen = open();
        ViewGroup layout = screen.getGameLayout();
        // Child 0 is the game view, and child 1 is the splash title laid over it.
        assertEquals("game", layout.getChildAt(0).getContentDescription());
        assertEquals("Solitaire", ((TextView) layout.getChildAt(1)).getText().toString());

        CCNativeAPIProxy.dismissSplashView();
        // Runs what the dismissal posted before the layout is checked.
        Game.idle();
        assertEquals(1, layout.getChildCount());
        assertEquals(1, CCNativeAPIProxy.getAudienceWorkDay());
        // The key is read as the app spells it. The default is true, so this passes only once
        // launch has written false.
        assertFalse(app().getSharedPreferences("User", 0).getBoolean("is_first_lording", true));
    }

    @Test
    public void autopilotUpdateClearsTheJsCache() {
        open();
        assertFalse(CCNativeAPIProxy.isAutopilotAvailable());
        app().sendBroadcast(new Intent("net.vallara.autopilot.CONFIG_FETCH_FINISHED")
                .putExtra("EXTRA_UPDATE_TOPICS", new String[]{"topic-78quzlpqk"}));
        assertTrue(js().contains("require('AutopilotManager').clearCache()"));
        assertTrue(CCNativeAPIProxy.isAutopilotAvailable());
    }

    @Test
    public void sessionEndReachesTheGame() throws Exception {
        // After pause and stop, each pass moves the looper clock one second so that delayed
        // session-end work comes due.
        Game.launch().pause().stop();
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return js().contains("require('NativeAPI').onSessionEnd()");
        });
    }
}
