// Stand-in for Facebook Audience Network (an ad service that can't be reached here): the screen that shows a full-screen
// ad: its title, body, a placeholder image, the call-to-action (a click) and a close button.
package com.facebook.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AudienceNetworkActivity extends Activity {
    interface Presentation {
        String getPlacementId();

        void onDisplayed();

        void onClicked();

        void onClosed();
    }

    private static final SparseArray<Presentation> presentations = new SparseArray<>();
    private static int nextKey;

    private Presentation presentation;

    static void show(Context context, Presentation presentation) {
        int key = nextKey++;
        presentations.put(key, presentation);
        context.startActivity(new Intent(context, AudienceNetworkActivity.class)
                .putExtra("key", key).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int key = getIntent().getIntExtra("key", -1);
        presentation = presentations.get(key);
        presentations.remove(key);
        if (presentation == null) {
            finish();
            return;
        }
        String placementId = presentation.getPlacementId();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(AdService.title(placementId));
        layout.addView(title);
        TextView body = new TextView(this);
        body.setText(AdService.body(placementId));
        layout.addView(body);
        ImageView image = new ImageView(this);
        image.setBackgroundColor(Color.LTGRAY);
        layout.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button action = new Button(this);
        action.setText(AdService.callToAction());
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presentation.onClicked();
            }
        });
        layout.addView(action);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(close);
        setContentView(layout);
        presentation.onDisplayed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presentation != null && isFinishing()) {
            presentation.onClosed();
        }
    }
}
