/*
 * Describes where a layout resource lives, either a filesystem path or an asset path, and opens it
 * as a stream. resolve derives a source of the same type whose path sits under the parent's path.
 * openStream logs failures and returns null instead of throwing.
 */
package net.vallara.ads.common.layout;

import android.content.Context;

import com.crashlytics.android.core.CrashlyticsCore;

import net.vallara.ads.common.util.AcbLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ViewSource {
    private SourceType type;
    private String path;

    public ViewSource(SourceType type, String path) {
        this.type = type;
        this.path = path;
    }

    /**
     * For example, base "layouts" and name "main.json" give "layouts/main.json"; a null base
     * returns the name unchanged.
     */
    private static String joinPath(String base, String name) {
        if (base != null) {
            return base + "/" + name;
        }
        return name;
    }

    static ViewSource resolve(ViewSource source, String path) {
        return new ViewSource(source.type, joinPath(source.getPath(), path));
    }

    /**
     * The caller owns the returned stream and must close it; null means the file or asset could
     * not be opened.
     */
    InputStream openStream(Context context) {
        switch (type) {
            case FILE:
                try {
                    // FILE paths go straight to FileInputStream, so relative paths resolve against
                    // the process working directory.
                    return new FileInputStream(path);
                } catch (FileNotFoundException e) {
                    try {
                        CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable ignored) {
                    }
                    if (AcbLog.isDebugging()) {
                        AcbLog.debug(getClass().getName(), e.toString());
                    }
                    return null;
                }
            case ASSETS: {
                try {
                    // ASSETS paths are relative to the application's assets folder.
                    return context.getAssets().open(path);
                } catch (IOException e) {
                    try {
                        CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable ignored) {
                    }
                    if (AcbLog.isDebugging()) {
                        AcbLog.debug(getClass().getName(), e.toString());
                    }
                    return null;
                }
            }
            default:
                return null;
        }
    }

    public enum SourceType {
        FILE,
        ASSETS,


    }

    SourceType getType() {
        return type;
    }

    String getPath() {
        return path;
    }

}
