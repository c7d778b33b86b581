/*
 * Schedules remote-config refreshes on the main looper with one message of code 101. init must run
 * first, because it creates the RemoteConfigFetcher that every other method uses. Each finished
 * fetch posts "notify_download_finish" with the isDataChange and isSuccess flags, then removes any
 * pending message and schedules again. A refresh that the fetcher declines to start also schedules
 * again, so the cycle continues in both cases.
 */
package com.tormerio.commons.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tormerio.commons.utils.InsightLog;

import java.util.HashMap;
import java.util.Map;

class RemoteConfigTimer {
	private static final String TAG = "RemoteConfigTimer";
	private Handler handler;
	private RemoteConfigFetcher configFetcher;

    RemoteConfigTimer() {
        // The handler runs on the main looper, so refresh is always called on the main thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (InsightLog.checkDebuggable()) {
                    InsightLog.debug(getTag(), "Time fired  ismainthread: " + (Looper.myLooper() == Looper.getMainLooper()));
                }
                // 101 is the refresh message
                if (msg.what != 101) {
                    // Messages other than 101 get the default Handler handling.
                    super.handleMessage(msg);
                    return;
                }
                refresh(false);
            }
        };
    }

	static String getTag() {
		return TAG;
	}

    private void scheduleNextRefresh() {
        // Calls from a background thread are re-posted to the main thread, so hasMessages and the
        // send below always run on one thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    scheduleNextRefresh();
                }
            });
            return;
        }
        // This guard keeps at most one refresh message pending.
        if (handler.hasMessages(101)) {
            return;
        }
        // The flag lives in the memory store and defaults to true, so the first schedule after the
        // store is created fires at once with delay 0.
        boolean isInit = ConfigStorage.getCommonStore().getBoolean("insight_config_timer_isInit", true);
        long refreshDelay = 0;
        if (isInit) {
            Message message = handler.obtainMessage(101);
            InsightLog.debug(TAG, "startRefreshTime isInit=" + isInit);
            handler.sendMessageDelayed(message, refreshDelay);
            ConfigStorage.getCommonStore().putBoolean("insight_config_timer_isInit", false);
            return;
        }
        long sinceLastRefresh = System.currentTimeMillis() - configFetcher.getLastRefreshTime();
        Message message = handler.obtainMessage(101);
        // Not overdue: the message fires when the interval ends. With a 1 h interval and the last
        // refresh 20 min ago, the delay is 40 min.
        if (sinceLastRefresh <= configFetcher.getRefreshInterval()) {
            refreshDelay = configFetcher.getRefreshInterval() - sinceLastRefresh;
        } else {
            // overdue: fire after at most 30 minutes
            if (1800000L <= configFetcher.getRefreshInterval()) {
                refreshDelay = 1800000L;
            } else {
                refreshDelay = configFetcher.getRefreshInterval();
            }
        }
        handler.sendMessageDelayed(message, refreshDelay);
        InsightLog.debug(TAG, "will fired :" + refreshDelay);
    }

    private void rescheduleOnMainThread() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The pending message is removed first, otherwise the hasMessages guard would keep
                // the old delay instead of one based on the new last-refresh time.
                handler.removeMessages(101);
                scheduleNextRefresh();
            }
        });
    }

	void clearConfig() {
		configFetcher.clearConfig();
	}

	synchronized void init(Context context, boolean deleteCachedFile) {
		InsightLog.info(TAG, "init(), context = " + context + ", delete cached file = " + deleteCachedFile);

		// Both values are read from libCommons/RemoteConfig in ConfigManager with an empty
		// default; only the server URL has a built-in fallback.
		String remotePlistUrl = ConfigManager.getInstance().optString("", new String[] { "libCommons", "RemoteConfig", "PlistUrl"});
		String plistServerUrl = ConfigManager.getInstance().optString("", new String[] { "libCommons", "RemoteConfig", "PlistServerUrl"});
        if (TextUtils.isEmpty(plistServerUrl)) {
			plistServerUrl = "https://config.service.example/rc/url/fetch";
		}
		InsightLog.info(TAG, "init(), remotePlistUrl = " + remotePlistUrl + ", plistServerUrl = " + plistServerUrl);
		// Each call replaces the fetcher, and the deleteCachedFile flag is passed on to it.
		configFetcher = new RemoteConfigFetcher(context, plistServerUrl, remotePlistUrl, deleteCachedFile, new RemoteConfigFetcher.OnFetchFinishedListener() {
            @Override
            public void onFinish(boolean isDataChanged, boolean isSuccess) {
                InsightLog.info(TAG, "onFinish(), is data changed = " + isDataChanged +" isSuccess: "+isSuccess);
                Map<String, String> map = new HashMap<>();
                map.put("isDataChange", String.valueOf(isDataChanged));
                map.put("isSuccess", String.valueOf(isSuccess));
                ConfigStorage.getEventHub().post("notify_download_finish", map);
                InsightLog.debug(TAG, "starfreshTime :Running finish");
                rescheduleOnMainThread();
            }
        });
        // The first schedule happens only after the fetcher is assigned, because
        // scheduleNextRefresh reads its refresh times.
        scheduleNextRefresh();
	}

	synchronized void refresh(boolean clearCache) {
		// startRefresh returns false when no fetch starts, so onFinish never runs and the next
		// refresh has to be scheduled here.
		if (!configFetcher.startRefresh(clearCache)) {
			InsightLog.debug(TAG, "starfreshTime :not Running");
            scheduleNextRefresh();
        }
	}
}
