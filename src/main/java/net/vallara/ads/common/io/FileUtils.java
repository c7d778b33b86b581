package net.vallara.ads.common.io;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.vallara.ads.common.util.HashUtils;
import net.vallara.ads.common.util.IoUtils;

/**
 * Files of the ads library, kept in the app's files directory.
 */
public class FileUtils {
    public static File getStorageDir(Context context) {
        return context.getFilesDir();
    }

    /**
     * A file name standing for the text; null for no text.
     */
    public static String encodeFileName(String text) {
        return text == null ? null : HashUtils.hash(text);
    }

    /**
     * Deletes the file, or the directory with all it holds.
     */
    public static void deleteFile(File file) {
        // listFiles gives null for a plain file, so only directories recurse.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // Children go first, since File.delete fails on a non-empty directory; a failed delete is
        // ignored.
        file.delete();
    }

    /**
     * The file's UTF-8 text; null when it can't be read.
     */
    public static String readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The asset's UTF-8 text; null when it can't be read.
     */
    public static String readAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return read(in);
        } catch (IOException e) {
            return null;
        }
    }

    private static String read(InputStream in) {
        // The whole stream is read before decoding, so no multibyte character is split between
        // reads.
        return new String(IoUtils.readAllBytes(in).toByteArray(), StandardCharsets.UTF_8);
    }
}
