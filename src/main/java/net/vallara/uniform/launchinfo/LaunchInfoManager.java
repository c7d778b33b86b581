/*
 * Tracks app launches per process, in a SharedPreferences file named after the process.
 * loadLaunchInfo must run before the getters, which return null until then. It migrates old
 * entries once, parses the stored first and last launch records, and fills in whichever is missing
 * from the other. It then builds the current launch from the version helpers and advances the
 * stored last launch to it. UniformManager calls it at startup and registers this object as the
 * launch info provider.
 */
package net.vallara.uniform.launchinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;

import net.vallara.land.launchinfo.LaunchInfo;
import net.vallara.land.launchinfo.LaunchInfoProvider;
import net.vallara.land.utils.ProcessUtils;
import net.vallara.uniform.support.VersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchInfoManager implements LaunchInfoProvider{

    /**
     * Earliest recorded launch for this process; it is written to storage only when it was absent.
     */
    private LaunchInfo firstLaunchInfo;

    private LaunchInfo lastLaunchInfo;
    private LaunchInfo currentLaunchInfo;

    private static String KEY_LAUNCH_ID = "launchId";
    private static String KEY_APP_VERSION_CODE = "appVersionCode";
    private static String KEY_APP_VERSION = "appVersion";
    private static String KEY_OS_VERSION = "osVersion";


    @Override
    public LaunchInfo getFirstLaunchInfo() {
        return firstLaunchInfo;
    }

    @Override
    public LaunchInfo getCurrentLaunchInfo() {
        return currentLaunchInfo;
    }

    @Override
    public LaunchInfo getLastLaunchInfo() {
        return lastLaunchInfo;
    }

    /**
     * Returns null for empty input, malformed JSON, or a missing launchId, appVersion or
     * osVersion, because getInt and getString throw JSONException. Only appVersionCode is
     * optional, and it defaults to -1.
     */
    LaunchInfo parseLaunchInfo(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(str);
            LaunchInfo launchInfo = new LaunchInfo();
            launchInfo.launchId = jsonObject.getInt(KEY_LAUNCH_ID);
            launchInfo.appVersionCode = jsonObject.optInt(KEY_APP_VERSION_CODE, -1);
            launchInfo.appVersion = jsonObject.getString(KEY_APP_VERSION);
            launchInfo.osVersion = jsonObject.getString(KEY_OS_VERSION);
            return launchInfo;
        } catch (JSONException ignore) {

        }
        return null;
    }

    public void loadLaunchInfo(Context context) {
        // The process name is part of the file name, so each process keeps its own launch counter.
        SharedPreferences prefs = context.getSharedPreferences(ProcessUtils.getProcessName(context) + "_launch_info", Context.MODE_PRIVATE);
        File launchFlag = new File(context.getFilesDir() + "launchinfoupdateflag");

        // One-time copy of launch info from the older preferences file
        if (!launchFlag.exists()) {
            SharedPreferences oldPrefs = context.getSharedPreferences(ProcessUtils.getProcessName(context) + "_preferences", Context.MODE_PRIVATE);
            // commit stores the values synchronously before the flag file is created, so if the
            // process stops in between, the copy runs again on the next start.
            prefs.edit().putString("hs.app.application.first_launch_info", oldPrefs.getString("hs.app.application.first_launch_info", null)).commit();
            prefs.edit().putString("hs.app.application.last_launch_info", oldPrefs.getString("hs.app.application.last_launch_info", null)).commit();

            try {
                launchFlag.createNewFile();
            } catch (Exception ignore) {
            }
        }

        firstLaunchInfo = parseLaunchInfo(prefs.getString("hs.app.application.first_launch_info", null));
        lastLaunchInfo = parseLaunchInfo(prefs.getString("hs.app.application.last_launch_info", null));
        // Repairs a half-filled store: the missing record takes the other's value and is written
        // back, so both records are set before the counter step. Example: first is missing and
        // last has launchId 3, so first becomes that record and the current launch gets 4.
        if (firstLaunchInfo == null && lastLaunchInfo != null) {
            firstLaunchInfo = lastLaunchInfo;
            prefs.edit().putString("hs.app.application.first_launch_info", firstLaunchInfo.toString()).apply();
        } else if(firstLaunchInfo != null && lastLaunchInfo == null) {
            lastLaunchInfo = firstLaunchInfo;
            prefs.edit().putString("hs.app.application.last_launch_info", lastLaunchInfo.toString()).apply();
        }

        currentLaunchInfo = new LaunchInfo();

        currentLaunchInfo.appVersionCode = VersionInfo.getVersionCode(context);
        currentLaunchInfo.appVersion = VersionInfo.getVersionName(context);
        currentLaunchInfo.osVersion = VersionInfo.getOsVersion();

        // With no stored history this is the first launch, so it gets id 1 and becomes both the
        // first and the last record.
        if (firstLaunchInfo == null && lastLaunchInfo == null) {
            currentLaunchInfo.launchId = 1;
            prefs.edit().putString("hs.app.application.last_launch_info", currentLaunchInfo.toString()).apply();
            firstLaunchInfo = currentLaunchInfo;
            prefs.edit().putString("hs.app.application.first_launch_info", firstLaunchInfo.toString()).apply();
            lastLaunchInfo = currentLaunchInfo;
        } else if(firstLaunchInfo != null && lastLaunchInfo != null) {
            // Each later launch adds one to the previous id, so a last launchId of 7 gives 8. Only
            // the stored last record is overwritten, while the lastLaunchInfo field keeps the
            // previous launch for getLastLaunchInfo.
            currentLaunchInfo.launchId = lastLaunchInfo.launchId + 1;
            prefs.edit().putString("hs.app.application.last_launch_info", currentLaunchInfo.toString()).apply();
        }
    }


}
