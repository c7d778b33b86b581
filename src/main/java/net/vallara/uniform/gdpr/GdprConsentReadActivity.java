/*
 * Shows the consent page named by the url extra in a WebView with JavaScript on. When the user
 * taps a button, it reports the choice to a listener set from outside and then closes.
 */
package net.vallara.uniform.gdpr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.tormerio.app.framework.activity.HSActivity;

import net.vallara.uniform.R;

public class GdprConsentReadActivity extends HSActivity {

    /**
     * ConsentDialog's lifecycle callback sets this when the activity is created. If it stays null,
     * the buttons only close the screen.
     */
    private ConsentListener listener;

    void setListener(ConsentListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setContentView(R.layout.gdpr_consent_read_activity);
        // A missing alertStyle extra defaults to 0, the continue style, which hides the decline
        // button.
        if (ConsentStyle.fromValue(intent.getIntExtra("alertStyle", 0)) == ConsentStyle.CONTINUE_STYLE) {
            findViewById(R.id.button_no).setVisibility(View.GONE);
        }
        String url = intent.getStringExtra("url");
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        ((TextView) findViewById(R.id.button_continue)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAccept();
                }
                finish();
            }
        });
        ((TextView) findViewById(R.id.button_no)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDecline();
                }
                finish();
            }
        });
    }

}
