package solitaire;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fingerstudios.solitaire.classic.R;

/**
 * The game screen, started by the launcher: the game's view with the splash over it until the
 * game dismisses it; the banner and native ads are laid over the same frame.
 */
public class AppActivity extends Activity {
    private FrameLayout gameLayout;
    private View splashView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        gameLayout = new FrameLayout(this);
        View gameView = new View(this);
        gameView.setContentDescription("game");
        gameView.setBackgroundColor(0xff1b5e20);
        gameLayout.addView(gameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView splash = new TextView(this);
        splash.setText(R.string.app_name);
        splash.setTextColor(0xffffffff);
        splash.setTextSize(32);
        splash.setGravity(Gravity.CENTER);
        splash.setBackgroundColor(0xff0d47a1);
        // The splash is added after the game view, so it draws on top in the FrameLayout until it
        // is removed.
        gameLayout.addView(splash, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        splashView = splash;
        setContentView(gameLayout);

        // "is_first_lording" is set to false on every create.
        getSharedPreferences("User", MODE_PRIVATE).edit().putBoolean("is_first_lording", false).apply();
        // The screen is handed to NativeAPI, so ads, dialogs and JS calls have a screen; each
        // create brings a new GameNotificationManager.
        NativeAPI.sharedInstance().setActivity(this, new GameNotificationManager(this));
    }

    /**
     * A notification tap reaching the open game brings its own launch extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // After setIntent, getIntent returns this notification's intent, not the one the screen
        // first started with.
        setIntent(intent);
        // A new manager is handed in so it works from the new intent's extras.
        NativeAPI.sharedInstance().setActivity(this, new GameNotificationManager(this));
    }

    @Override
    protected void onDestroy() {
        // The field is cleared only while it still points here, so a newer screen that already
        // registered keeps its place.
        if (NativeAPI.sharedInstance().getActivity() == this) {
            NativeAPI.sharedInstance().setActivity(null, null);
        }
        super.onDestroy();
    }

    ViewGroup getGameLayout() {
        return gameLayout;
    }

    void dismissSplashView() {
        // Once the splash is gone, further calls leave the layout as it is.
        gameLayout.removeView(splashView);
    }
}
