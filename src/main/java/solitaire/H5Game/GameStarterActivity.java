/*
 * Launches an H5 game in two hops. startGame sends the URL from the application context to this
 * activity, which forwards it to GameActivity and waits for a result. When GameActivity returns,
 * this activity calls SoftGameAdHelper.loadAcb and finishes, so it only stays open while the game
 * runs.
 */
package solitaire.H5Game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import net.vallara.uniform.HSApplication;

public class GameStarterActivity extends Activity {

    public static final String SHOW_WHEN_LOCKED = "show_when_locked";

    public static void startGame(String url) {
        Intent intent = new Intent(HSApplication.getContext(), GameStarterActivity.class);
        intent.putExtra("url", url);
        // This flag is required because the start comes from an application context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        HSApplication.getContext().startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SoftGameAdHelper.loadAcb();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String url = getIntent().getStringExtra("url");
        // A missing or empty URL closes the activity without opening a game.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }
        Intent openGameIntent = new Intent(this, GameActivity.class);
        openGameIntent.putExtra("url", url);
        startActivityForResult(openGameIntent, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
