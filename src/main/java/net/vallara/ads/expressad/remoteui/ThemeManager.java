/*
 * A process-wide singleton that turns placement names into theme views. Downloaded themes live in
 * per-placement directories under app storage, and a JSON map from placement name to directory is
 * saved in SharedPrefs and cleared after an app upgrade. Bundled themes are read from assets. Both
 * kinds are parsed from a root.json into ViewBuilders cached by path. registerThemeInfo starts or
 * cancels downloads, and createThemeView prefers the downloaded theme over the asset one; init
 * must run first so the prefs and the path map exist.
 */
package net.vallara.ads.expressad.remoteui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.core.CrashlyticsCore;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import net.vallara.ads.common.download.DownloadTask;
import net.vallara.ads.common.download.TaskPool;
import net.vallara.ads.common.io.FileUtils;
import net.vallara.ads.common.layout.ViewBuilder;
import net.vallara.ads.common.layout.ViewSource;
import net.vallara.ads.common.prefs.SharedPrefs;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.AcbLog;
import net.vallara.ads.common.util.AdError2;
import net.vallara.ads.common.util.AppVersionInfo;
import net.vallara.ads.common.util.ProcessUtils;
import net.vallara.ads.common.util.ThreadManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理UI主题的数据，从服务端下载、资源缓存、在应用中提供NativeAdThemeView。
 */
public class ThemeManager {

    /**
     * Static, so only the first init call takes effect; the Context passed to any later call is
     * ignored.
     */
    private static boolean initialized;
    private static ThemeManager instance = new ThemeManager();

    public static class ThemeInfo {
        private String remoteThemeUrl;

        public ThemeInfo(String remoteUrl){
            super();
            this.remoteThemeUrl = remoteUrl;
        }
    }

    private Context appContext;
    private SharedPrefs preferences;
    private File themeStoreDir;
    private TaskPool downloadManager;
    private JSONObject themeStorePathMap;
    /**
     * Keyed by absolute directory path for downloaded themes and by the raw asset path for bundled
     * ones. Nothing in this class removes entries.
     */
    private ConcurrentHashMap<String, ViewBuilder> themeCache = new ConcurrentHashMap<>();
    /**
     * The last ThemeInfo per placement. createThemeView uses the asset fallback only for
     * placements that have one registered, even when its URL is empty.
     */
    private ConcurrentHashMap<String, ThemeInfo> nativeThemeInfos = new ConcurrentHashMap<>();

    private ThemeManager() {
        super();
        downloadManager = new TaskPool(5);
    }

    public static ThemeManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        if (!initialized) {
            initialized = true;
            this.appContext = context.getApplicationContext();
            // The process name is part of the prefs file name, so each process keeps its own path
            // map.
            preferences = SharedPrefs.open("com.acb.expressads.theme.NativeAdThemeManager" + ProcessUtils.getProcessName(AcbContext.getApplication()));
            // Only the saved mappings are cleared here; downloaded directories stay on disk.
            if (AppVersionInfo.isUpgraded()) {
                preferences.clear();
            }
            try {
                // Unparseable saved JSON is reported and replaced by an empty map.
                themeStorePathMap = new JSONObject(preferences.getString(PreferencesKey_ThemeStorePathMap, "{}"));
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable t) {
                }
                themeStorePathMap = new JSONObject();
            }
        }
    }

    /**
     * The two do-while(false) blocks act as early-exit sequences: any missing step breaks out of
     * the first, downloaded attempt and moves on to the asset attempt. Returns null when both
     * fail.
     */
    public View createThemeView(final Context context, final String placementName, String assetUrl, final ViewGroup container, final Class viewHolderClass) {
        View contentView = null;
        do {
            final File themePath = getThemePath(placementName);
            final ViewBuilder builder = loadThemeFromFile(themePath);
            if (builder == null) {
                break;
            }
            contentView = builder.inflate(context, container, viewHolderClass);
            if (contentView == null) {
                break;
            }
            AcbLog.debug(getClass().getName(), String.format("Get placement(%s)'s NativeAdThemeView from remoteUrl", placementName));
            return contentView;
        } while (false);

        do {
            final ThemeInfo themeInfo = nativeThemeInfos.get(placementName);
            if (themeInfo == null) {
                AcbLog.debug(getClass().getName(), String.format("Placement(%s) has no nativeThemeInfo", placementName));
                break;
            }
            // The asset path comes from the caller, not from the ThemeInfo, which only needs to
            // exist.
            ViewBuilder builder = getThemeByPath(assetUrl);
            if (builder == null) {
                break;
            }
            contentView = builder.inflate(context, container, viewHolderClass);
        } while (false);
        if (contentView != null) {
            AcbLog.debug(getClass().getName(), String.format("Get placement(%s)'s NativeAdThemeView from assetsPath", placementName));
        }
        return contentView;
    }

    /**
     * Parsing is posted to the main handler, and the result lands in themeCache, where a later
     * getThemeByPath finds it without reading the file again.
     */
    public void preloadAssetTheme(final String assetPath) {
        if (TextUtils.isEmpty(assetPath)) {
            return;
        }
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                loadAssetTheme(assetPath);
            }
        });
    }

    /**
     * A non-empty URL schedules a download. An empty URL drops the saved mapping, so
     * createThemeView falls back to assets, and cancels the placement's pending downloads.
     */
    public void registerThemeInfo(String placementName, ThemeInfo themeInfo) {
        if (TextUtils.isEmpty(placementName)) {
            AcbLog.debug(getClass().getName(), "placementName is empty");
            return;
        }
        if (themeInfo == null) {
            return;
        }
        nativeThemeInfos.put(placementName, themeInfo);
        if (!TextUtils.isEmpty(themeInfo.remoteThemeUrl)) {
            downloadRemoteTheme(placementName);
        } else {
            removePathMapping(placementName);
            cancelDownload(placementName);
        }

    }

    public void downloadRemoteTheme(final String placementName) {
        if (TextUtils.isEmpty(placementName)) {
            AcbLog.debug(getClass().getName(), "placementName is empty");
            return;
        }
        // The ThemeInfo is read when the post runs, not when it is scheduled. Two quick
        // registrations therefore both download the newer URL.
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                ThemeInfo themeInfo = nativeThemeInfos.get(placementName);
                if (themeInfo != null) {
                    downloadTheme(placementName, themeInfo.remoteThemeUrl);
                }
            }
        });
    }

    private void downloadTheme(final String placementName, final String remoteThemeUrl) {
        if (TextUtils.isEmpty(remoteThemeUrl)) {
            return;
        }
        if (TextUtils.isEmpty(placementName)) {
            return;
        }

        // Created lazily. mkdirs also returns false when the directory already exists, so a
        // failure here is only logged.
        if (themeStoreDir == null) {
            themeStoreDir = new File(FileUtils.getStorageDir(appContext), "com.acb.expressads.theme.NativeAdThemeManager");
            if (!themeStoreDir.mkdirs()) {
                if (AcbLog.isDebugging()) {
                    AcbLog.debug(getClass().getName(), String.format("Create dir(%s) fail", themeStoreDir.toString()));
                }
            }
        }
        // The directory name encodes the placement plus the URL. A new URL gets a new directory,
        // and a URL already fetched is reused without a download.
        File themeDownloadDir = getDownloadFile(placementName, remoteThemeUrl);
        if (themeDownloadDir == null) {
            AcbLog.debug(getClass().getName(), "getDownloadDir fail");
            return;
        }
        // An existing directory counts as a finished download.
        if (themeDownloadDir.exists()) {
            savePathMapping(placementName, themeDownloadDir.getPath());
            loadDownloadedTheme(themeDownloadDir);
            AcbLog.debug(getClass().getName(), String.format("remoteThemeUrl(%s) has already been downloaded", remoteThemeUrl));
            return;
        }
        List<DownloadTask> tasks = downloadManager.getTasks(placementName);
        // Only the first queued task for the placement is compared. A different URL causes every
        // task tagged with this placement to be cancelled before the new task is added.
        if (tasks.size() > 0 && TextUtils.equals(((ThemeDownloadTask) tasks.get(0)).getThemeUrl(), remoteThemeUrl)) {
            AcbLog.debug(getClass().getName(), String.format("Placement(%s)'s remoteThemeUrl(%s) is being downloading.", placementName, remoteThemeUrl));
            return;
        }
        if (!themeStoreDir.exists()) {
            AcbLog.debug(getClass().getName(), "themeStoreParentDir does not exist");
            return;
        }
        AcbLog.debug(getClass().getName(), String.format("Start download placement(%s)'s remoteThemeUrl(%s)", placementName, remoteThemeUrl));
        downloadManager.cancelTasks(placementName);
        final ThemeDownloadTask task = new ThemeDownloadTask(remoteThemeUrl, themeDownloadDir.getPath());
        // The placement tag is what getTasks and cancelTasks look tasks up by.
        task.setTag(placementName);
        task.setListener(new ThemeDownloadTask.DownloadListener() {
            @Override
            public void onDownloadFinished(ThemeDownloadTask task, String localPath) {
                AcbLog.debug(ThemeManager.this.getClass().getName(), String.format("Placement(%s)'s remoteThemeUrl(%s) finish downloading.", placementName, remoteThemeUrl));
                // Loads into the cache before saving the mapping; savePathMapping then deletes the
                // placement's previous directory.
                loadDownloadedTheme(new File(localPath));
                savePathMapping(placementName, localPath);
            }

            @Override
            public void onDownloadFailed(ThemeDownloadTask task, AdError2 error) {
                AcbLog.debug(ThemeManager.this.getClass().getName(), String.format("remoteThemeUrl(%s) download failed.", remoteThemeUrl));
            }
        });
        downloadManager.addTask(task);
    }

    private void cancelDownload(final String placementName) {
        ThreadManager.getInstance().getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                downloadManager.cancelTasks(placementName);
            }
        });
    }

    private static final String PreferencesKey_ThemeStorePathMap = "kPreferenceKey_ThemeStorePathMap";

    /**
     * For example, if placement A maps to /x and /y arrives, the map becomes A to /y, /x is
     * deleted, and the map is written to prefs. If /x arrives again, nothing changes and nothing
     * is written.
     */
    private void savePathMapping(String placementName, String localPath) {
        if (TextUtils.isEmpty(placementName)) {
            return;
        }
        if (TextUtils.isEmpty(localPath)) {
            return;
        }
        boolean needUpdate = false;
        synchronized (this) {
            try {
                String oldPath = themeStorePathMap.optString(placementName, "");
                if (!TextUtils.equals(themeStorePathMap.optString(placementName), localPath)) {
                    themeStorePathMap.put(placementName, localPath);
                    needUpdate = true;
                    if (!TextUtils.isEmpty(oldPath)) {
                        FileUtils.deleteFile(new File(oldPath));
                    }
                }
            } catch (JSONException exception) {
                try {
                    CrashlyticsCore.getInstance().logException(exception);
                } catch (Throwable t) {
                }
            }
        }
        if (needUpdate) {
            // The map is serialised and written under the lock, and only when it actually changed.
            synchronized (this) {
                preferences.putString(PreferencesKey_ThemeStorePathMap, themeStorePathMap.toString());
            }
        }
    }

    /**
     * Removes only the mapping; the downloaded directory is not deleted.
     */
    private void removePathMapping(String placementName) {
        if (TextUtils.isEmpty(placementName)) {
            return;
        }
        boolean needUpdate = false;
        synchronized (this) {
            if (!TextUtils.isEmpty(themeStorePathMap.optString(placementName, ""))) {
                themeStorePathMap.remove(placementName);
                needUpdate = true;
            }
        }
        if (needUpdate) {
            synchronized (this) {
                preferences.putString(PreferencesKey_ThemeStorePathMap, themeStorePathMap.toString());
            }
        }
    }

    private File getThemePath(String placementName) {
        if (TextUtils.isEmpty(placementName)) {
            return null;
        }
        synchronized (this) {
            // An unmapped placement yields null, and createThemeView then moves on to the asset
            // attempt.
            String path = themeStorePathMap.optString(placementName, null);
            if (path != null) {
                return new File(path);
            }
        }
        return null;
    }

    private File getDownloadFile(String placementName, String remoteThemeUrl) {
        // Null when encoding fails. Only downloadTheme calls this, after it has set themeStoreDir.
        String encodeName = FileUtils.encodeFileName(placementName + remoteThemeUrl);
        if (encodeName == null) {
            return null;
        }
        return new File(themeStoreDir, encodeName);

    }

    private ViewBuilder loadThemeFromFile(File builderFile) {
        if (builderFile == null) {
            return null;
        }
        // Fills the cache if needed, then reads from it. Returns null when root.json is missing or
        // cannot be parsed into a builder.
        loadDownloadedTheme(builderFile);
        return themeCache.get(builderFile.getAbsolutePath());
    }

    private ViewBuilder getThemeByPath(String assetPath) {
        if (TextUtils.isEmpty(assetPath)) {
            return null;
        }
        loadAssetTheme(assetPath);
        return themeCache.get(assetPath);
    }

    private void loadDownloadedTheme(File themeDir) {
        if (themeDir == null) {
            return;
        }
        // A cache hit skips the disk. Failures are not cached, so they are retried on every call.
        if (themeCache.containsKey(themeDir.getAbsolutePath())) {
            return;
        }
        JSONObject json = readJsonFile(new File(themeDir, "root.json"));
        if (json == null) {
            return;
        }
        ViewBuilder builder = ViewBuilder.fromJson(appContext, new ViewSource(ViewSource.SourceType.FILE, themeDir.getAbsolutePath()), json);
        if (builder != null) {
            themeCache.put(themeDir.getAbsolutePath(), builder);
        }
    }

    private void loadAssetTheme(String assetPath) {
        if (TextUtils.isEmpty(assetPath)) {
            return;
        }
        if (themeCache.containsKey(assetPath)) {
            return;
        }

        // A bundled theme keeps its root.json directly under the asset path, for example
        // "themes/a/root.json" for "themes/a".
        JSONObject json = readAssetJson(assetPath + "/root.json");
        if (json == null) {
            return;
        }
        ViewBuilder builder = ViewBuilder.fromJson(appContext, new ViewSource(ViewSource.SourceType.ASSETS, assetPath), json);
        if (builder != null) {
            themeCache.put(assetPath, builder);
        }
    }

    /**
     * Returns null for an unreadable file or malformed JSON; malformed JSON is also reported and,
     * when debugging, logged.
     */
    private JSONObject readJsonFile(File jsonFile) {
        JSONObject json = null;
        try {
            String jsonTxt = FileUtils.readFile(jsonFile);
            if (jsonTxt == null) {
                return null;
            }
            json = new JSONObject(jsonTxt);
        } catch (JSONException ex) {
            try {
                CrashlyticsCore.getInstance().logException(ex);
            } catch (Throwable t) {
            }
            if (AcbLog.isDebugging()) {
                AcbLog.debug(getClass().getName(), ex.toString());
            }
        }
        return json;
    }

    /**
     * Same as readJsonFile, but reads the text from the app's assets.
     */
    private JSONObject readAssetJson(String jsonPath) {
        JSONObject json = null;
        try {
            String jsonTxt = FileUtils.readAsset(appContext, jsonPath);
            if (jsonTxt == null) {
                return null;
            }
            json = new JSONObject(jsonTxt);
        } catch (JSONException ex) {
            try {
                CrashlyticsCore.getInstance().logException(ex);
            } catch (Throwable t) {
            }
            if (AcbLog.isDebugging()) {
                AcbLog.debug(getClass().getName(), ex.toString());
            }
        }
        return json;
    }

}
