/*
 * Byte-level helpers for app-private files, raw resources and streams. Reads go through
 * readAllBytes, which buffers the whole stream in memory, and can optionally pass the result
 * through GzipUtils.decompress. Writes create missing parent directories first and then overwrite
 * the target. The read and write methods catch their own exceptions, report them to the crash
 * reporter and signal failure with null or false, closing the streams they open. loadAssetJson
 * hands JSON assets to AssetJsonLoader.
 */
package net.vallara.ads.common.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class IoUtils {

	/**
	 * Never returns null, since readAllBytes always returns a buffer, which may be empty.
	 */
	private static byte[] readBytes(InputStream fileInputStream) {
		return readAllBytes(fileInputStream).toByteArray();
	}

    public static byte[] readFileFromFilesDir(Context context, String fileName, boolean gzipped) {

        // The name is resolved relative to the app's private files directory.
        File configFile = new File(context.getFilesDir(), fileName);
        FileInputStream fis = null;
        byte[] result = null;
        try {
            // A missing file or a directory returns null rather than an empty array.
            if (configFile.isFile() && configFile.exists()) {
                fis = new FileInputStream(configFile);
                result = readBytes(fis);
                if (gzipped) {
                    result = GzipUtils.decompress(result);
                }
            } else {
                AcbLog.log("找不到指定的文件");
            }
        } catch (Exception e) {
            AcbLog.log("读取文件内容出错");
            e.printStackTrace();
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
					try {
						com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
					} catch (Throwable e2) {
					}
				}
            }
        }

        return result;
    }

	/**
	 * A null context returns null. An unknown resource id makes openRawResource throw, which is
	 * reported and also yields null.
	 */
	public static byte[] readRawResource(Context context, int resourceId, boolean gzipped) {
		if (context == null) {
			return null;
		}

		byte[] result = null;

		InputStream stream = null;

		try {
			stream = context.getResources().openRawResource(resourceId);

			if (stream != null) {
				result = readBytes(stream);

                if (result != null && gzipped) {
                    result = GzipUtils.decompress(result);
                }
			}
		} catch (Exception e) {
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
                    try {
						com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
					} catch (Throwable e2) {
					}
				}
			}
		}

		return result;
	}

	/**
	 * Copies the stream in 1444-byte chunks and truncates any existing file. It returns true only
	 * after reaching end-of-stream without an error. The input stream is closed here whenever it
	 * is non-null, so callers must not reuse it.
	 */
	public static boolean copyStreamToFile(InputStream fromStream, String toFilePath) {
		if (fromStream == null) {
			return false;
		}

		File destFile = new File(toFilePath);
		// A failed createNewFile is only reported. The FileOutputStream below then tries to open
		// the path itself, and if that fails the method returns false.
		if (!destFile.exists()) {
			destFile.getParentFile().mkdirs();
			try {
				destFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				try {
					com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
				} catch (Throwable e2) {
				}
			}
		}

		FileOutputStream fo = null;
		boolean result = false;
		try {
			fo = new FileOutputStream(toFilePath);
			byte[] buffer = new byte[1444];
			int length;
			while ((length = fromStream.read(buffer)) != -1) {
				fo.write(buffer, 0, length);
			}

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
		} finally {
			try {
				if (fo != null) {
					fo.close();
				}

				fromStream.close();
			} catch (IOException e) {
				e.printStackTrace();
                try {
                    com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable e2) {
                }
			}
		}

		return result;
	}

    /**
     * Reads until read returns 0 or -1. A read error stops the loop but keeps the bytes gathered
     * so far, so a partial buffer is returned rather than null. For example, a 2500-byte stream
     * arrives as 1024, 1024 and 452 bytes, then -1. The stream is left open for the caller to
     * close.
     */
    public static ByteArrayOutputStream readAllBytes(InputStream fileInputStream) {
        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();

        byte[] buffer = new byte[1024];
        int len = -1;
        do {
            try {
                len = fileInputStream.read(buffer);
                if (len > 0) {
                    bytesOut.write(buffer, 0, len);
                }
            } catch (Exception e) {
                len = -1;
                e.printStackTrace();
                try {
                    com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable e2) {
                }
            }
        } while (len > 0);

        return bytesOut;
    }

    /**
     * Returns null for a null or empty path without touching the assets. Otherwise it returns the
     * loader's result: null on failure, or an empty map when the JSON is not an object.
     */
    public static Map<String, ?> loadAssetJson(Context context, String assetPath) {
        Map<String, ?> result = null;
        if (!TextUtils.isEmpty(assetPath)) {
            result = AssetJsonLoader.loadJsonAsset(context.getAssets(), assetPath);
        }

        return result;
    }

    /**
     * Encodes data with the platform default charset and overwrites any earlier content. Null data
     * throws inside the try, so it is reported and returns false.
     */
    public static boolean writeStringToFile(File file, String data) {
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable e2) {
                }
            }
        }

        FileOutputStream fo = null;
        boolean result = false;
        try {
            fo = new FileOutputStream(file);
            fo.write(data.getBytes());
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
        } finally {
            try {
                if (fo != null) {
                    fo.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable e2) {
                }
            }
        }

        return result;
    }
}
