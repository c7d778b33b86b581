package com.tormerio.app.framework.config;

import android.net.Uri;

import com.tormerio.app.framework.AppContextProvider;
import com.tormerio.commons.utils.ProviderUtils;

/**
 * This class contains functions to
 * 1. Request for most up-to-date configurations
 * 
 */
public class RemoteConfigRequester {
	/**
	 * Call method name passed to the provider; the provider must recognise this exact string.
	 */
	private static final String CALL_REQUEST_REMOTE_CONFIG = "CALL_REQUEST_REMOTE_CONFIG_FRAMEWORK";

	/**
	 * Request for most up-to-date configurations.
	 */
	public static void requestRemoteConfig() {
		// *.autopilot.AutopilotProvider
		ProviderUtils.call(AppContextProvider.getInstance().getContext(), getAutopilotUri(), CALL_REQUEST_REMOTE_CONFIG, null, null);
	}

	private static Uri getAutopilotUri() {
		// The authority is the app's own package name followed by the provider suffix, so it
		// resolves to a provider inside this app.
		return Uri.parse("content://" + AppContextProvider.getInstance().getContext().getPackageName() + ".net.vallara.autopilot.AutopilotProvider");
	}

}
