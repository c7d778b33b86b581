/*
 * Reads a plist stored as JSON from a stream and returns its root as nested LinkedHashMap,
 * ArrayList, Integer, Double, Boolean and String values. readPlist checks the first bytes: when
 * they equal a fixed header, the rest of the stream is decrypted with AES and then inflated before
 * JSON parsing; otherwise the bytes already read are put back in front of the stream. parse keeps
 * only an object root and turns any failure or non-object root into an empty map.
 */
package com.tormerio.commons.utils;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

public final class PlistParser {

    private static class PlistParseException extends Exception {

        PlistParseException(String message) {
            super(message);
        }

    }

    /**
     * Marker for the encrypted and compressed form; readPlist compares the stream's first bytes
     * against it.
     */
    static private byte[] header = new byte[] { 0x41, 0x43, 0x42, 0x4a, 0x41, 0x01, 0x00 };

    private static Map parseObject(JsonReader jr) throws IOException, PlistParseException {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        jr.beginObject();
        while (jr.hasNext()) {
            String key = jr.nextName();
            Object value = parseValue(jr);
            // A null value comes from a number that fits neither int nor double, so such keys are
            // left out of the map.
            if (value != null) {
                map.put(key, value);
            }
        }
        jr.endObject();
        return map;
    }

    /**
     * @param plistStream
     *            a stream in text plist format
     * @return Parsed plist as a Map
     */
    public static Map<String, Object> parse(InputStream plistStream) {
        Map<String, Object> map = null;
        Object sub = readPlist(plistStream);
        if (sub != null && sub instanceof Map) {
            //noinspection unchecked
            map = (Map) sub;
        } else {
            map = new LinkedHashMap<String, Object>();
        }
        return map;
    }


    private static boolean arrayEquals(byte[] a, byte[] b) {
        if (a.length != b.length)
            return false;
        for (int i = 0; i < b.length; ++i) {
            if (a[i] != b[i])
                return false;
        }
        return true;
    }

    /**
     * @param jr
     *            cannot be {@code null}
     */
    private static Object parseValue(JsonReader jr) throws IOException, PlistParseException {
        JsonToken jt = jr.peek();
        switch (jt) {
            case BEGIN_OBJECT:
                return parseObject(jr);

            case BEGIN_ARRAY:
                return parseArray(jr);

            case BOOLEAN:
                return jr.nextBoolean();

            // Numbers are read as text so integers stay Integer: "42" becomes 42, while "3.5",
            // "1e10" and "3000000000" (beyond int range) fall through to Double, and text neither
            // parses returns null.
            case NUMBER:
                String number = jr.nextString();
                try {
                    return Integer.parseInt(number);
                } catch (NumberFormatException e) {
                    // go on
                }
                try {
                    return Double.parseDouble(number);
                } catch (NumberFormatException e) {
                    // go on
                }
                return null;

            case STRING:
                return jr.nextString();

            // NULL, NAME, END and END_DOCUMENT tokens reject the whole document, which readPlist
            // turns into null.
            default:
                throw new PlistParseException("Invalid jsonToke : " + jt);

        }
    }

    /**
     * Read Plist from the given stream
     *
     * @param instream
     *            the stream containing Plist content
     * @return the root element of the Plist, either Map or List, or {@code null} if an error
     *         occurred
     */
    private static Object readPlist(InputStream instream) {
        byte[] hdr = new byte[header.length];
        int read = 0;
        try {
            // Reads until the header is filled or the stream ends, since one read may return less.
            int n;
            while (read < hdr.length && (n = instream.read(hdr, read, hdr.length - read)) > 0) {
                read += n;
            }
        } catch (IOException e) {
            return null;
        }
        if (arrayEquals(hdr, header)) {
            // content after the header is encrypted and deflated
            instream = decrypt(instream);
            instream = inflate(instream);
        }
        else {
            // Only the bytes actually read are replayed, so a stream shorter than the header is
            // parsed as it is.
            InputStream hs = new ByteArrayInputStream(hdr, 0, read);
            instream = new SequenceInputStream(hs, instream);
        }
        JsonReader jr = null;
        try {
            // Any IO, encoding or parse error falls through to return null; closing the JsonReader
            // in finally also closes the reader and stream beneath it.
            jr = new JsonReader(new InputStreamReader(instream, "UTF-8"));
            return parseValue(jr);
        } catch (UnsupportedEncodingException e) {
            // It's UTF-8 anyway
        } catch (IOException e) {
            // IO Error
        } catch (PlistParseException e) {
        } finally {
            if (jr != null) {
                try {
                    jr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
   }

    /**
     * Builds the AES key by swapping the first two and the last two four-character chunks of the
     * literal, then decrypts in ECB mode as the stream is read; returns null if the cipher cannot
     * be set up.
     */
    private static InputStream decrypt(InputStream instream) {
        if (null == instream)
            return null;
        String key = "Iu[Ki}96TZp]pri/";
        String s = key.subSequence(4, 8).toString() + key.subSequence(0, 4).toString()
                    + key.subSequence(12, 16).toString() + key.subSequence(8, 12).toString();
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
            SecretKeySpec secretKeySpec = new SecretKeySpec(s.getBytes("UTF-8"), "AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            return new CipherInputStream(instream, cipher);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The default Inflater expects zlib-wrapped deflate data, so the decrypted bytes must carry
     * that wrapper.
     */
    private static InputStream inflate(InputStream instream) {
        if (null == instream)
            return null;
        Inflater inflater = new Inflater();
        return new InflaterInputStream(instream, inflater);
    }

    /**
     * Parse a json [] array.
     */
    private static List parseArray(JsonReader jr) throws IOException, PlistParseException {
        List<Object> list = new ArrayList<Object>();

        jr.beginArray();
        while (jr.hasNext()) {
            Object obj = parseValue(jr);
            // As in parseObject, unparseable numbers are skipped, so the list can be shorter than
            // the JSON array.
            if (obj != null) {
                list.add(obj);
            }
        }
        jr.endArray();

        return list;
    }
}
