/*
 * Tracks whether an express ad view is really on screen and tells a listener each time that state
 * flips. After start, checks are triggered by pre-draw passes, resume and pause of the view's own
 * activity, user-present and close-system-dialogs broadcasts, and ScreenMonitor screen changes;
 * stop removes these and resets the state. Checks are throttled: each one opens a 500 ms window,
 * and triggers that come through checkVisibilityLater inside it only set a pending flag, so a
 * single extra check runs when the window ends. lastVisible holds the last reported state, and its
 * starting value makes the first check after start always notify.
 */
package net.vallara.ads.expressad;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewTreeObserver;

import com.crashlytics.android.core.CrashlyticsCore;

import java.lang.reflect.Field;

import net.vallara.ads.base.ScreenMonitor;
import net.vallara.ads.common.timer.CountdownTimer;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;

public class ExpressVisibilityChecker implements ScreenMonitor.Listener {
    private ExpressAdView view;
    private Activity activity;
    private VisibilityListener listener;
    /**
     * -1 means no check since start, 0 hidden, 1 visible; stop resets it to -1.
     */
    private int lastVisible = -1;

    /**
     * Non-null while the 500 ms throttle window is open; it is cleared by its own callback or by
     * stop.
     */
    private CountdownTimer delayedTask;
    /**
     * Set by checkVisibilityLater during an open window so that exactly one check follows when the
     * window closes.
     */
    private boolean pendingRefresh;

    /**
     * Guards checkVisibility so that triggers arriving after stop, such as posted runnables, do
     * nothing.
     */
    private volatile boolean started = false;

    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            // Deferred rather than checked inline because pre-draw fires before every draw;
            // returning true lets the draw go ahead.
            checkVisibilityLater();
            return true;
        }
    };

    private BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Calls checkVisibility directly, bypassing the throttle, so it runs even inside an
            // open window and restarts that window.
            checkVisibility();
        }
    };

    private Application.ActivityLifecycleCallbacks activityCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        // On pause the resumed flag, and on resume the window, change only after these callbacks
        // return, so the check is posted to run after them.
        @Override
        public void onActivityResumed(Activity resumedActivity) {
            // Only the activity that hosts the view counts; lifecycle events of other activities
            // are ignored.
            if (resumedActivity == activity) {
                checkVisibilityLater();
            }
        }

        @Override
        public void onActivityPaused(Activity pausedActivity) {
            if (pausedActivity == activity) {
                checkVisibilityLater();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };

    interface VisibilityListener {
        void onVisibilityChanged();
    }

    /**
     * The activity is looked up once here; updateActivity or rebindActivity refresh it if the view
     * ends up under another context.
     */
    ExpressVisibilityChecker(ExpressAdView adView, VisibilityListener l) {
        view = adView;
        activity = findActivity(view);
        listener = l;
    }

    /**
     * Unwraps the view's context chain until an Activity appears; if none is found, it repeats
     * from the parent view and returns null once a parent is not a View. A null activity makes
     * every check report hidden.
     */
    private static Activity findActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        if (view.getParent() != null && view.getParent() instanceof View) {
            return findActivity((View) view.getParent());
        }

        return null;
    }

    /**
     * Runs its tests in order and returns false at the first one that fails: activity known, root
     * view present, view VISIBLE, screen on, attached to a window, every ancestor VISIBLE, some
     * area on screen. Only then does the activity's resumed state decide the result; each log
     * reports the time elapsed since method entry.
     */
    private static boolean isViewVisible(View mView, Activity mActivity) {
        long time = System.currentTimeMillis();
        if (mActivity == null) {
            AcbLog.debug("ExpressVisibleCheck", "checkVisible() Visible = false, reason = mActivity, time = " + (System.currentTimeMillis() - time));
            return false;
        }
        if (mView.getRootView() == null) {
            AcbLog.debug("ExpressVisibleCheck", "checkVisible() Visible = false, reason = getRootView, time = " + (System.currentTimeMillis() - time));
            return false;
        }
        if (mView.getVisibility() != View.VISIBLE) {
            AcbLog.debug("ExpressVisibleCheck", "checkVisible() Visible = false, reason = getVisibility, time = " + (System.currentTimeMillis() - time));
            return false;
        }

        // If PowerManager cannot be reached or throws, the screen counts as off and the view as
        // hidden.
        boolean isScreenOn = false;
        try {
            isScreenOn = ((PowerManager) mActivity.getSystemService(Context.POWER_SERVICE)).isScreenOn();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable throwable) {
            }
        }
        if (!isScreenOn) {
            AcbLog.debug("ExpressVisibleCheck", "checkVisible() Visible = false, reason = isScreenOn, time = " + (System.currentTimeMillis() - time));
            return false;
        }

        // The view is attached to a window while its mAttachInfo field is set.
        boolean isAttachedToWindow = false;
        // Any field whose name ends with mAttachInfo is checked; if none matches or none can be
        // read, the view counts as detached.
        Field[] viewFields = View.class.getDeclaredFields();
        for (int i = 0; i < viewFields.length; i++) {
            Field field = viewFields[i];
            if (field.getName().endsWith("mAttachInfo")) {
                field.setAccessible(true);
                try {
                    if (field.get(mView) != null) {
                        isAttachedToWindow = true;
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    try {
                        CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable throwable) {
                    }
                }
            }
        }
        if (!isAttachedToWindow) {
            AcbLog.debug("ExpressVisibleCheck", "checkVisible() Visible = false, reason = isAttachedToWindow, time = " + (System.currentTimeMillis() - time));
            return false;
        }

        View tmpView = mView;
        // Walks up while the parent is a View, so the loop ends at the first parent that is not a
        // View.
        while (tmpView.getParent() != null && tmpView.getParent() instanceof View) {
            tmpView = (View) tmpView.getParent();

            if (tmpView.getVisibility() != View.VISIBLE) {
                AcbLog.debug("ExpressVisibleCheck", "checkVisible() Visible = false, reason = " + tmpView + "not visible, time = " + (System.currentTimeMillis() - time));
                return false;
            }
        }

        Rect mRect = new Rect();
        // False when no part of the view lies in the visible screen area, e.g. scrolled fully out
        // or clipped away by its parents.
        if (!mView.getGlobalVisibleRect(mRect)) {
            AcbLog.debug("ExpressVisibleCheck", "checkVisible() Visible = false, reason = getGlobalVisibleRect, time = " + (System.currentTimeMillis() - time));
            return false;
        }

        // The result follows the activity's mResumed field.
        Field[] activityFields = Activity.class.getDeclaredFields();
        // Returns from the first readable field ending in mResumed; if none matches or every read
        // fails, the method falls through to false.
        for (int i = 0; i < activityFields.length; i++) {
            Field field = activityFields[i];
            if (field.getName().endsWith("mResumed")) {
                field.setAccessible(true);
                try {
                    boolean resumed = (boolean) field.get(mActivity);
                    AcbLog.debug("ExpressVisibleCheck", "checkVisible() Visible = " + resumed + ", reason = mResumed, time = " + (System.currentTimeMillis() - time));
                    return resumed;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    try {
                        CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable throwable) {
                    }
                }
            }
        }
        AcbLog.debug("ExpressVisibleCheck", "checkVisible() Visible = false time = " + (System.currentTimeMillis() - time));
        return false;
    }

    private void checkVisibilityLater() {
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one. Inside an open window only the pending flag is set, so any number of
        // triggers collapse into one later check.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (delayedTask == null) {
                    checkVisibility();
                } else {
                    pendingRefresh = true;
                }
            }
        });
    }

    /**
     * Notifies only on the first check or on a change: a last state of 1 and a result of false
     * notifies and stores 0, while 1 and true does nothing. It then always opens a fresh 500 ms
     * window and cancels any window that was still open.
     */
    private void checkVisibility() {
        if (!started) {
            return;
        }
        boolean visible = isViewVisible(view, activity);
        // lastVisible == -1 forces the first result to be reported, whatever it is.
        if (lastVisible == -1 || visible != (lastVisible == 1)) {
            AcbLog.debug("ExpressVisibleChange", "Visible Change! Visible = " + visible);
            lastVisible = visible ? 1 : 0;
            listener.onVisibilityChanged();
        }
        if (delayedTask != null) {
            delayedTask.cancel();
        }
        delayedTask = new CountdownTimer();
        delayedTask.start(new Runnable() {
            @Override
            public void run() {
                // Cleared first so that once the window has closed, checkVisibilityLater checks
                // directly again instead of only setting the flag.
                delayedTask = null;
                // A follow-up check runs only if a trigger arrived during the window, and it opens
                // another window; without one the chain stops here.
                if (pendingRefresh) {
                    checkVisibility();
                    pendingRefresh = false;
                }
            }
        }, 500L);
    }

    void rebindActivity() {
        updateActivity();
    }

    @Override
    public void onScreenChanged() {
        // Posted to the main handler so the check runs on the main thread, as the view and
        // lifecycle triggers do.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                checkVisibility();
            }
        });
    }

    void unregisterPreDraw() {
        // Removes only the pre-draw trigger; receivers, lifecycle callbacks and the ScreenMonitor
        // listener stay until stop.
        view.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
    }

    void updateActivity() {
        activity = findActivity(view);
    }

    boolean isVisible() {
        // True only after a check found the view visible; false before the first check and after
        // stop.
        return lastVisible == 1;
    }

    void start() {
        started = true;
        // The pre-draw listener, receiver and lifecycle callbacks are each removed before being
        // added, so a repeated start does not register them twice. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, which is ignored here.
        view.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        try {
            view.getContext().unregisterReceiver(userPresentReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        ScreenMonitor.getInstance().addListener(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_USER_PRESENT);
        intentFilter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        try {
            // Registered on the view's own context; a failure is only logged, and the other
            // triggers still work.
            view.getContext().registerReceiver(userPresentReceiver, intentFilter);
        } catch (Throwable throwable) {
            try {
                CrashlyticsCore.getInstance().logException(throwable);
            } catch (Throwable ignored) {
            }
        }
        ((Application)view.getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(activityCallbacks);
        ((Application)view.getContext().getApplicationContext()).registerActivityLifecycleCallbacks(activityCallbacks);
    }

    void stop() {
        // Resetting lastVisible makes the next start report its first state again, and cancelling
        // the timer keeps its callback from running after stop.
        started = false;
        lastVisible = -1;
        if (delayedTask != null) {
            delayedTask.cancel();
            delayedTask = null;
        }
        ScreenMonitor.getInstance().removeListener(this);
        view.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        ((Application)view.getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(activityCallbacks);
        try {
            view.getContext().unregisterReceiver(userPresentReceiver);
        } catch (IllegalArgumentException e) {
            // Thrown when the receiver is not registered, e.g. stop without start or after a
            // failed registration.
            e.printStackTrace();
        }
    }
}
