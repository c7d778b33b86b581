/*
 * Wraps ad content in a layout that records how the user may have left it (home key, recent apps,
 * a touch on the view, or a leave reported by the app) and logs that reason when its window turns
 * GONE. A static receiver, registered when the class loads, turns close-system-dialogs broadcasts
 * into home or recent notifications on a shared NotificationCenter. Each instance observes those
 * notifications only from VISIBLE until the next GONE. On GONE without window focus, or after a
 * leave-by-app notice, the recorded reason, or screen-off, is mapped to a type and logged, and
 * then cleared.
 */
package net.vallara.ads.expressad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import com.crashlytics.android.core.CrashlyticsCore;

import net.vallara.ads.base.AdPlacement;
import net.vallara.ads.common.notification.NotificationCenter;
import net.vallara.ads.common.notification.NotificationListener;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.Notification;

class TouchKeyView extends RelativeLayout {
    private static final String logTag = "TouchKeyView";
    /**
     * Shared by all instances: the static receiver posts to it and each visible instance observes
     * it.
     */
    private static NotificationCenter notificationCenter;
    private static SystemDialogReceiver systemDialogReceiver;
    /**
     * Last recorded reason; empty means nothing has been recorded since the last GONE handling.
     */
    private String touchKey = "";
    private String unitId;
    private String placementId;
    private boolean registered;

    static {
        notificationCenter = new NotificationCenter();
        systemDialogReceiver = new SystemDialogReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        try {
            // Done once, when the class is first loaded; if registration fails it is only logged,
            // and home and recent keys then go unrecorded.
            AcbContext.getApplication().registerReceiver(systemDialogReceiver, intentFilter);
        } catch (Throwable throwable) {
            try {
                CrashlyticsCore.getInstance().logException(throwable);
            } catch (Throwable ignored) {
            }
        }
    }

    private NotificationListener touchKeyListener = new NotificationListener() {
        @Override
        public void onNotification(String name, Notification notification) {
            if (!TextUtils.isEmpty(name)) {
                // Stores the notification name itself, so touchKey holds one of the names that the
                // switch in onWindowVisibilityChanged expects.
                touchKey = name;
                AcbLog.debug(logTag, "Touch Key: " + touchKey);
            }
        }
    };

    public TouchKeyView(Context context, AdPlacement placement) {
        this(context, null, placement);
    }

    public TouchKeyView(Context context, AttributeSet attrs, AdPlacement placement) {
        this(context, attrs, 0, placement);
    }

    public TouchKeyView(Context context, AttributeSet attrs, int defStyleAttr, AdPlacement placement) {
        super(context, attrs, defStyleAttr);
        if (placement != null) {
            this.placementId = placement.getPlacementName();
            // Takes the first placement id, so the placement must have at least one.
            this.unitId = placement.getPlacementIds()[0];
        }
    }

    private void registerKeyListeners() {
        if (!this.registered) {
            // The registered flag keeps the listener from being added twice within one visible
            // period.
            notificationCenter.addObserver("NOTIFICATION_TOUCH_KEY_HOME", this.touchKeyListener);
            notificationCenter.addObserver("NOTIFICATION_TOUCH_KEY_RECENT", this.touchKeyListener);
            notificationCenter.addObserver("NOTIFICATION_ACTIVITY_LEAVE_BY_APP", this.touchKeyListener);
            this.registered = true;
        }
    }

    private void unregisterKeyListeners() {
        if (this.registered) {
            notificationCenter.removeObserver(this.touchKeyListener);
            this.registered = false;
        }
    }

    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // A touch down replaces any earlier reason, so a later GONE is put down to the view
            // unless a key notification arrives after the touch.
            this.touchKey = "NOTIFICATION_TOUCH_KEY_VIEW";
            AcbLog.debug(logTag, "Touch Key: " + this.touchKey);
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Values other than GONE and VISIBLE leave the listener registration unchanged.
        if (GONE == visibility) {
            // Handles a departure only: the window lost focus, or the app reported leaving.
            // Otherwise touchKey keeps its value past this GONE.
            if ((!hasWindowFocus()) || ("NOTIFICATION_ACTIVITY_LEAVE_BY_APP".equals(this.touchKey))) {
                AcbLog.debug(logTag, "onWindowVisibilityGoneAndNoFocus");
                boolean screenOn = true;
                try {
                    screenOn = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE))
                            .isScreenOn();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // If the screen state cannot be read it is treated as off, and the reason
                    // becomes screen-off.
                    screenOn = false;
                    try {
                        CrashlyticsCore.getInstance().logException(exception);
                    } catch (Throwable throwable) {
                    }
                }
                // Screen-off overrides whatever reason was recorded.
                if (!screenOn) {
                    this.touchKey =
                        "NOTIFICATION_TOUCH_KEY_SCREEN_OFF";
                }
                int keyType;
                // Maps names to types: leave-by-app 0, home 1, recent 2, screen-off 3, view touch
                // 4; anything else, including the empty string, gives -1.
                switch (this.touchKey) {
                    case "NOTIFICATION_TOUCH_KEY_HOME":
                        keyType = 1;
                        break;
                    case "NOTIFICATION_TOUCH_KEY_RECENT":
                        keyType = 2;
                        break;
                    case "NOTIFICATION_TOUCH_KEY_VIEW":
                        keyType = 4;
                        break;
                    case "NOTIFICATION_TOUCH_KEY_SCREEN_OFF":
                        keyType = 3;
                        break;
                    case "NOTIFICATION_ACTIVITY_LEAVE_BY_APP":
                        keyType = 0;
                        break;
                    default: keyType = -1;
                }
                // Types 0 to 4 log the recorded reason; -1, meaning no recognized reason, logs the
                // auto-click line with unit and placement.
                switch (keyType) {
                    default:
                        AcbLog.debug(logTag,
                            "AcbExpressAd_AutoClick: " +
                            this.unitId + "_" + this.placementId);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 0:
                        AcbLog.debug(logTag,
                            "Touch Key: " + this.touchKey +
                            " _ " + this.unitId + " _ " + this.placementId);
                }
                // Cleared so that the next GONE does not reuse this reason.
                this.touchKey = "";
            }
            // Observation stops on every GONE, whether or not a reason was logged.
            unregisterKeyListeners();
        } else if (VISIBLE == visibility) {
            registerKeyListeners();
        }
    }

    /**
     * Reads the "reason" extra of close-system-dialogs broadcasts: "homekey" and "recentapps"
     * become the home and recent notifications, and other reasons or a missing extra are ignored.
     */
    public static class SystemDialogReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                String reason = intent.getStringExtra("reason");
                if (reason != null) {
                    if ("homekey".equals(reason)) {
                        TouchKeyView.notificationCenter.postNotification
                            ("NOTIFICATION_TOUCH_KEY_HOME");
                    } else if ("recentapps".equals(reason)) {
                        TouchKeyView.notificationCenter.postNotification
                            ("NOTIFICATION_TOUCH_KEY_RECENT");
                    }
                }
            }
        }
    }
}
