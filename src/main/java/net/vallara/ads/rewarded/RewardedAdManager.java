/*
 * Entry point for rewarded video ads. A singleton owns one RewardedAdPool. Static helpers create
 * requests, check the user config before loading, and filter loaded ads. init registers a
 * remote-config listener once, which refreshes the pool's placements on the main thread.
 * activatePlacements calls init, then preloads the given placements and records them in the
 * config.
 */
package net.vallara.ads.rewarded;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AcbUserConfig;
import net.vallara.ads.base.AcbAd;
import net.vallara.ads.base.RewardedAd;
import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.ThreadManager;
import net.vallara.ads.loader.AdLoader;
import net.vallara.common.AdType;
import net.vallara.goldeneye.config.ConfigChangeListener;

public class RewardedAdManager {

	private static volatile RewardedAdManager instance;

	private RewardedAdPool rewardedPool;

	private boolean initialized;

	private RewardedAdManager() {
		rewardedPool = new RewardedAdPool();
	}

	/**
	 * Keeps the input order and drops every ad that is not a RewardedAd. The result is always a
	 * new list.
	 */
	static List<RewardedAd> filterRewardedAds(List<AcbAd> ads) {
		List<RewardedAd> rewardedAds = new ArrayList<>();
		for (AcbAd ad : ads) {
			if (ad instanceof RewardedAd) {
				rewardedAds.add((RewardedAd) ad);
			}
		}
		return rewardedAds;
	}

	public static RewardedVideoRequest createRequest(String placementName) {
		return new RewardedVideoRequest(placementName);
	}

	/**
	 * Double-checked locking on a volatile field, so every thread sees the instance fully built.
	 */
	public static RewardedAdManager getInstance() {
		if (instance == null) {
			synchronized (RewardedAdManager.class) {
				if (instance == null) {
					instance = new RewardedAdManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 请求激励视频，
	 *
	 * @param count     激励视频数量
	 * @param placement 广告位
	 */
	public static void requestRewardedVideo(final int count, final String placement) {
		// Invalid input only logs an error. Nothing is loaded and no exception is thrown.
		if (count <= 0 || TextUtils.isEmpty(placement)) {
			AcbLog.error("Parameter is not legal");
		} else {
			// When the user config refuses this count and placement, the call does nothing.
			if (AcbUserConfig.getInstance().isAdAllowed(AdType.REWARDED_VIDEO, count, placement)) {
				AdLoader loader = getInstance().getLoader(AcbContext.getApplication(), placement);
				// Returns quietly when the pool supplies no loader for the placement.
				if (null == loader) {
					return;
				}
				loader.load(AcbContext.getApplication(), count);
			}
		}

	}

	public AdLoader getLoader(Context context, String placementName) {
		return rewardedPool.createLoader(context, placementName);
	}

	/**
	 * The synchronized flag check makes sure the config listener is registered at most once.
	 */
	public synchronized void init(Application context) {
		if (initialized) {
			return;
		}

		AcbLog.info("AcbAdsInit", "AcbRewardAdManager  init ");

		initialized = true;
		RemoteConfig.addListener(new ConfigChangeListener() {

			@Override
			public void onConfigChanged() {
				// Posted so the pool refresh always runs on the main thread, whatever thread sends
				// the change.
				ThreadManager.getInstance().getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						rewardedPool.refreshPlacements();
					}
				});
			}
		});
		AcbLog.info("AcbAdsInit", "AcbRewardAdManager  init  end");
	}

	/**
	 * @param placements 需要预先读取的广告id数组
	 */
	public void activatePlacements(String... placements) {
		AcbLog.info("AcbAdsInit", "AcbRewardAdManager  activePlacementInProcess ");

		// Safe to call every time: init returns early once the singleton is initialised.
		getInstance().init(AcbContext.getApplication());

		if (placements != null && placements.length > 0) {
			rewardedPool.preloadPlacements(placements);
			// Stored only when a config is installed, because putValue does nothing otherwise.
			RemoteConfig.putValue("CONFIG_PLACEMENTS", placements);
		}

		AcbLog.info("AcbAdsInit", "AcbRewardAdManager  activePlacementInProcess  end");
	}
}
