/*
 * Holds three per-install values: an installation id, an install time in milliseconds and a test
 * user token. The static initializer loads them once from a file named "AppBasicInfo" in the app's
 * files directory, so UniformManager must already hold a context when any member is first used. If
 * the file is missing, generateDefaults takes the values from the app's default shared preferences
 * or creates fresh ones. loadBasicInfo then writes them to the file as three CRLF-terminated
 * lines.
 */
package net.vallara.uniform.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.UUID;

import net.vallara.land.utils.Logger;
import net.vallara.uniform.UniformManager;

public class AppBasicInfo {

    private static long installTime;
    private static String installationId;
    /**
     * Generated tokens and setTestUserToken keep it in 0..999; a value read from the file is taken
     * as is.
     */
    private static int testUserToken;

    static {
        loadBasicInfo(UniformManager.getInstance().getContext());
    }

    public static int getTestUserToken() {
        return testUserToken;
    }

    public static void setTestUserToken(int token) {
        // Only debuggable builds may change the token, and only in memory; negative values and
        // values above 999 are ignored, so 0 through 999 are accepted.
        if (!Logger.checkDebuggable()) {
            return;
        }
        if (token >= 0) {
            if (token > 999) {
                return;
            }
            testUserToken = token;
        }
    }

    private static void loadBasicInfo(Context context) {
        File infoFile = new File(context.getFilesDir(), "AppBasicInfo");
        if (infoFile.exists()) {
            FileInputStream fi = null;
            try {
                fi = new FileInputStream(infoFile);
                // A single read of at most 512 bytes. An empty file makes read return -1, so the
                // String constructor throws, the catch logs it, and the fields stay null, 0 and 0.
                byte[] data = new byte[512];
                String string = new String(data, 0, fi.read(data));
                // For example, "abc\r\n5000\r\n42\r\n" splits into "abc", "5000" and "42", which
                // become the id, the time and the token.
                String[] elements = string.split("\r\n");
                // With fewer than three lines, nothing is set and nothing is regenerated, because
                // this branch always returns afterwards.
                if (elements.length >= 3) {
                    installationId = elements[0];
                    installTime = Long.parseLong(elements[1]);
                    testUserToken = Integer.parseInt(elements[2]);
                }
            } catch (Exception e) {
                Logger.warnTagged("updateShared", "readBaseInfoFromFile Got exception:" + e.getMessage());
            } finally {
                if (fi != null) {
                    try {
                        fi.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return;
        }
        FileOutputStream fo = null;
        try {
            infoFile.createNewFile();
            generateDefaults(context);
            fo = new FileOutputStream(infoFile);
            // The line order and the CRLF separator must match the split and the element indexes
            // used when the file is read.
            fo.write((installationId + "\r\n" + installTime + "\r\n" + testUserToken + "\r\n").getBytes());
        } catch (IOException e) {
            Logger.warnTagged("updateShared", "updateSharedPreferencesFile Got exception:" + e.getMessage());
        } finally {
            if (fo != null) {
                try {
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static void generateDefaults(Context context) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // Values stored earlier under these keys are reused; "" for the id, 0 for the time and -1
        // for the token mean absent.
        String iidTmp = pref.getString("hs.app.application.installation_uuid", "");
        if (TextUtils.isEmpty(iidTmp)) {
            iidTmp = UUID.randomUUID().toString();
        }
        long itTmp = pref.getLong("lib_app_install_time", 0);
        if (itTmp == 0) {
            itTmp = System.currentTimeMillis();
        }
        int tokenTmp = pref.getInt("hs.commons.config.Test_User_Token", -1);
        if (tokenTmp == -1) {
            Random rand = new Random(System.currentTimeMillis());
            // nextInt(1000) yields 0..999, the same range setTestUserToken accepts.
            tokenTmp = rand.nextInt(1000);
        }
        installationId = iidTmp;
        installTime = itTmp;
        testUserToken = tokenTmp;
    }

    public static long getInstallTime() {
        return installTime;
    }

    public static String getInstallationId() {
        return installationId;
    }
}
