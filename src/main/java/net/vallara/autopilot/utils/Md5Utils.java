/*
 * MD5 digests of streams, strings and files, returned as 32 lowercase hex characters, or "" when
 * reading fails or MD5 is unavailable. All three feed a MessageDigest and share digestToHex, which
 * converts the digest through BigInteger and pads it on the left with zeros.
 */
package net.vallara.autopilot.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.vallara.autopilot.core.AppContextHolder;

public class Md5Utils {
    /**
     * Reads in 8 KB chunks until read returns -1. The stream is not closed here, so the caller
     * owns it.
     */
    public static String md5OfStream(InputStream inputStream) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                messageDigest.update(buffer, 0, len);
            }

            return digestToHex(messageDigest);
        } catch (IOException | NoSuchAlgorithmException e) {
            return "";
        }
    }

    public static String md5OfString(String data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII text hashes according to
            // that charset.
            messageDigest.update(data.getBytes());
            return digestToHex(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    private static String digestToHex(MessageDigest messageDigest) {
        // BigInteger drops leading zero digits. A digest whose first byte is 0x0a prints as 31
        // characters, so the loop below adds one '0' to restore 32.
        String hex = (new BigInteger(1, messageDigest.digest())).toString(16);
        if (AppUtils.isDebuggable(AppContextHolder.getContext()) && hex.length() > 32) {
            ErrorNotifier.report(AppContextHolder.getContext(), "md5's length > 32, the AssertionError indicated a bug in Autopilot SDK. Please contract Autopilot Support Team to report the bug");
            return hex;
        } else {
            StringBuilder prefix = new StringBuilder();

            for (int i = 0; i < 32 - hex.length(); ++i) {
                prefix.append('0');
            }

            prefix.append(hex);
            return prefix.toString();
        }
    }

    public static String md5OfFile(String filePath) {
        try {
            // md5OfStream turns its own read errors into "", so an IOException caught here comes
            // from opening or closing the file.
            FileInputStream fileInputStream = new FileInputStream(filePath);
            String md5 = md5OfStream(fileInputStream);
            fileInputStream.close();
            return md5;
        } catch (IOException e) {
            return "";
        }
    }
}
