/*
 * Turns a stream into plain Java values. Objects become insertion-ordered LinkedHashMaps, arrays
 * become ArrayLists, numbers become Integer or Double, and strings and booleans keep their types.
 * The first bytes are compared with a fixed seven-byte header. On a match the rest is
 * AES-decrypted and then inflated before parsing; otherwise the header bytes are put back and the
 * stream is parsed as UTF-8 JSON. The caller owns the Inflater and the input stream, and neither
 * is closed here.
 */
package net.vallara.ads.common.util;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public final class JsonStreamParser {

    /**
     * parseValue throws this for any token that cannot start a value, JSON null included.
     */
    private static class JsonParseException extends Exception {
        JsonParseException(String msg) {
            super(msg);
        }
    }

    // Magic prefix marking an encrypted and deflated payload
    private static byte[] header = new byte[]{'A', 'C', 'B', 'J', 'A', 0x01,0x00};
    /**
     * Wraps the stream so that bytes are decrypted as they are read. If the cipher cannot be set
     * up it returns null, the inflate step then returns null, and the parse fails with a null
     * result.
     */
    private static InputStream decryptStream(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }

        try {
            // ECB needs no IV, so the ciphertext can begin immediately after the header.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            // The key is assembled from the quarters of the string in shuffled order
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(("Iu[Ki}96TZp]pri/".substring(4, 8) + "Iu[Ki}96TZp]pri/".substring(0, 4) +
                    "Iu[Ki}96TZp]pri/".substring(12, 16) + "Iu[Ki}96TZp]pri/".substring(8, 12)).getBytes("UTF-8"), "AES"));
            return new CipherInputStream(inputStream, cipher);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
        }

        return null;
    }

    /**
     * The caller's inflater is used as given, so any state left in it from earlier use carries
     * over into this stream.
     */
    private static InputStream inflateStream(InputStream inputStream, Inflater inflater) {
        if (inputStream == null) {
            return null;
        }
        return new InflaterInputStream(inputStream, inflater);
    }

    /**
     * Arrays of different lengths are unequal without any bytes being compared. Both arguments
     * must be non-null.
     */
    private static boolean arraysEqual(byte[] a1, byte[] a2) {
        if (a1.length != a2.length) {
            return false;
        }

        for (int i = 0; i < a2.length; i++) {
            if (a1[i] != a2[i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns whatever value the top level holds, or null if reading the header or parsing fails.
     */
    private static Object readMaybeCompressed(InputStream inputStream, Inflater inflater) {
        byte[] headerBytes = new byte[header.length];
        try {
            inputStream.read(headerBytes);
        } catch (IOException e) {
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
            return null;
        }
        InputStream sequentialInputStream;
        // A stream that starts with exactly the seven header bytes takes the decrypt-and-inflate
        // path. One that starts with '{' does not, and all seven bytes already read are replayed
        // in front of the rest.
        if (arraysEqual(headerBytes, header)) {
            InputStream decryptedStream = decryptStream(inputStream);
            sequentialInputStream = inflateStream(decryptedStream, inflater);
        } else {
            // Plain JSON: put the bytes already read back in front of the rest
            InputStream header = new ByteArrayInputStream(headerBytes);
            sequentialInputStream = new SequenceInputStream(header, inputStream);
        }

        try {
            // Both paths are decoded as UTF-8. The reader is never closed, which leaves stream
            // cleanup to the caller.
            JsonReader jsonReader = new JsonReader(new InputStreamReader(sequentialInputStream, "UTF-8"));

            return parseValue(jsonReader);
        } catch (Exception e) {
            try {
                com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable e2) {
            }
            return null;
        }
    }

    /**
     * Never returns null. A failed parse, or a top-level array or scalar, gives a new empty
     * LinkedHashMap.
     */
    public static Map<String, Object> readJsonMap(InputStream inputStream, Inflater reusableInflater) {
        Object loadResult = readMaybeCompressed(inputStream, reusableInflater);
        if (loadResult != null && (loadResult instanceof Map)) {
            return (Map<String, Object>) loadResult;
        }

        return new LinkedHashMap<String, Object>();
    }

    /**
     * Consumes exactly one complete value at the reader's position, recursing through parseArray
     * and parseObject for nested structures.
     */
    private static Object parseValue(JsonReader reader) throws IOException, JsonParseException {
        JsonToken token = reader.peek();
        Object value;
        switch (token) {
            case BEGIN_ARRAY:
                value = parseArray(reader);
                break;
            case BEGIN_OBJECT:
                value = parseObject(reader);
                break;
            case BOOLEAN:
                value = reader.nextBoolean();
                break;
            case NUMBER:
                // The number is read as text so its type can be chosen. "42" becomes Integer 42.
                // "3.5" fails the Integer parse and becomes Double 3.5. "3000000000" overflows int
                // and becomes Double 3.0E9. Each fallback is also reported to the crash reporter.
                String mayBeInt =  reader.nextString();
                try {
                    value = Integer.parseInt(mayBeInt);
                } catch (NumberFormatException e) {
                    try {
                        com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable e2) {
                    }
                    try {
                        value = Double.parseDouble(mayBeInt);
                    } catch (NumberFormatException e1) {
                        try {
                            com.crashlytics.android.core.CrashlyticsCore.getInstance().logException(e1);
                        } catch (Throwable e2) {
                        }
                        // The enclosing array or object drops this null value.
                        value = null;
                    }
                }

                break;
            case STRING:
                value = reader.nextString();
                break;
            case END_ARRAY:
            case END_DOCUMENT:
            case END_OBJECT:
            case NAME:
            // JSON null lands here, so a null anywhere in the document aborts the whole parse
            // instead of being skipped.
            case NULL:
            default:
                throw new JsonParseException("Invalid jsonToke : " + token);
        }

        return value;
    }

    /**
     * Elements that parse to null are left out, so the list can be shorter than the source array.
     */
    private static List parseArray(JsonReader reader) throws IOException, JsonParseException {
        List arrayValue = new ArrayList<Object>();
        reader.beginArray();
        while (reader.hasNext()) {
            Object value = parseValue(reader);
            if (value != null) {
                arrayValue.add(value);
            }
        }
        reader.endArray();

        return arrayValue;
    }

    /**
     * A duplicate key overwrites the earlier value but keeps the first key's position, as
     * LinkedHashMap does. Keys whose value parses to null are omitted.
     */
    private static Map parseObject(JsonReader reader) throws IOException, JsonParseException {
        Map objectValue = new LinkedHashMap<String, Object>();
        reader.beginObject();
        while (reader.hasNext()) {
            String key = reader.nextName();
            Object value = parseValue(reader);
            if (value != null) {
                objectValue.put(key, value);
            }
        }
        reader.endObject();
        return objectValue;
    }
}
