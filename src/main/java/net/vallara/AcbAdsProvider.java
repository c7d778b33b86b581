package net.vallara;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;

import java.util.Random;

import net.vallara.ads.base.config.RemoteConfig;
import net.vallara.ads.common.util.AcbContext;
import net.vallara.ads.common.util.IoUtils;
import net.vallara.goldeneye.config.AcbConfig;

/**
 * Starts the ads library with the app, before Application.onCreate: the application context and
 * the ads config, read from the app's config file (config-d.ya in debuggable builds, else
 * config-r.ya). It serves no data.
 */
public class AcbAdsProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        Context context = getContext();
        // Set first: getSamplingValue reaches the application through AcbContext.
        AcbContext.init(context);
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The file is picked by the debuggable flag alone; an application's getConfigFileName is
        // not used here.
        AcbConfig config = new AcbConfig(IoUtils.loadAssetJson(context, debuggable ? "config-d.ya" : "config-r.ya"));
        RemoteConfig.setConfig(config);
        return true;
    }

    /**
     * This install's fixed random value in [0, 1); an install is sampled when it is below the
     * configured rate.
     */
    public static synchronized float getSamplingValue() {
        // Synchronized so two first calls cannot both draw and store a value.
        SharedPreferences prefs = AcbContext.getApplication().getSharedPreferences("acb_ads_provider", Context.MODE_PRIVATE);
        if (!prefs.contains("sampling_value")) {
            prefs.edit().putFloat("sampling_value", new Random().nextFloat()).apply();
        }
        // apply updates the in-memory preferences at once, so the value just drawn is read back
        // here.
        return prefs.getFloat("sampling_value", 0f);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No data is served: every query, insert, update and delete returns nothing.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
