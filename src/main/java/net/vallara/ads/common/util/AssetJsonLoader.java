/*
 * Opens a JSON asset, hands the stream and a new Inflater to JsonStreamParser, and returns the
 * resulting map. A failure to open or parse is reported and yields null. A document whose top
 * level is not an object yields the parser's empty map.
 */
package net.vallara.ads.common.util;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.Inflater;

public class AssetJsonLoader {
    public static Map<String, Object> loadJsonAsset(AssetManager assetManager, String jsonPath) {

        InputStream assetStream = null;
        Inflater reusableInflater = null;
        Map<String, Object> loadResult = null;
        try {
            assetStream = assetManager.open(jsonPath);

            // The Inflater is created here so that this method can release its native memory with
            // end() once parsing is over.
            reusableInflater = new Inflater();

            loadResult = JsonStreamParser.readJsonMap(assetStream, reusableInflater);

        } catch (Exception e) {
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
        } finally {
            if (assetStream != null) {
                try {
                    assetStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    try {
                        com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable e2) {
                    }
                }
                // This is reached only when the asset opened, which is also the only case in which
                // the Inflater was created.
                if (reusableInflater != null) {
                    reusableInflater.end();
                }
            }
        }

        return loadResult;
    }
}
