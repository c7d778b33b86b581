package com.tormerio.commons.utils;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Load Plist file from Asset
 */
public class PlistLoader {

    /**
     * Load Plist file from asset directory.
     *
     * If the parsed content is empty, the file is read again with {@link PlistFileReader}.
     *
     * @param assets
     *            The AssetManager used
     * @param assetFileName
     *            plist file location
     * @return plist-content or null on error
     */
    public static Map<String, Object> loadFromAssets(AssetManager assets, String assetFileName) {

        // A first read with PlistParser; an empty or null result leads to a second read of the
        // same asset with PlistFileReader.
        Map<String, Object> ret = null;
        {
            InputStream in = null;
            try {
                in = assets.open(assetFileName);
                ret = PlistParser.parse(in);
            } catch (Exception e) {
                // A failure opening or parsing in the first pass returns null without trying the
                // second reader.
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (ret == null || ret.isEmpty()) {
            InputStream in = null;
            try {
                in = assets.open(assetFileName);
                ret = PlistFileReader.read(in, PlistFileReader.encodingFor(assetFileName));
            } catch (Exception e) {
                // Any error in the second pass yields null.
                ret = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Load Plist file from specified file.
     *
     * If the parsed content is empty, the file is read again with {@link PlistFileReader}.
     *
     * @param plistFile
     *            plist file
     * @return plist-content or null on error
     */
    public static Map<String, Object> loadFromFile(File plistFile) {
        // Same two-pass order as loadFromAssets, reading from a file.
        Map<String, Object> ret = null;

        {
            InputStream in = null;
            try {
                in = new FileInputStream(plistFile);
                ret = PlistParser.parse(in);
            } catch (Exception e) {
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (ret == null || ret.isEmpty()) {
            InputStream in = null;
            try {
                in = new FileInputStream(plistFile);
                ret = PlistFileReader.read(in, PlistFileReader.encodingFor(plistFile.getName()));
            } catch (Exception e) {
                ret = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return ret;
    }


}
