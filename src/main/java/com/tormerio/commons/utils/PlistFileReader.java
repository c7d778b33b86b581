package com.tormerio.commons.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a property list in its XML form (dict, array, string, integer, real, true, false).
 */
public class PlistFileReader {

    /**
     * The text encoding the file is read in.
     */
    public static String encodingFor(String fileName) {
        // The same for every file name.
        return "UTF-8";
    }

    /**
     * The top-level dict, or null when the top level is not a dict.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> read(InputStream in, String encoding) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, encoding);
        // Skips to the first start tag that is not plist. Returns null when the document ends
        // first.
        while (parser.next() != XmlPullParser.START_TAG || "plist".equals(parser.getName())) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                return null;
            }
        }
        Object top = readValue(parser);
        return top instanceof Map ? (Map<String, Object>) top : null;
    }

    /**
     * Reads the element the parser stands on, up to its end tag.
     */
    private static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        if ("dict".equals(tag)) {
            Map<String, Object> map = new LinkedHashMap<>();
            // Each value goes under the key read just before it; a value with no key before it
            // goes under null.
            String key = null;
            // nextTag stops at the dict's end tag; text between tags must be whitespace, or the
            // parser throws.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                if ("key".equals(parser.getName())) {
                    key = parser.nextText();
                } else {
                    map.put(key, readValue(parser));
                }
            }
            return map;
        }
        if ("array".equals(tag)) {
            List<Object> list = new ArrayList<>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                list.add(readValue(parser));
            }
            return list;
        }
        if ("true".equals(tag) || "false".equals(tag)) {
            // true and false are empty elements: this steps to their end tag.
            parser.nextTag();
            return "true".equals(tag);
        }
        String text = parser.nextText().trim();
        if ("integer".equals(tag)) {
            // Text outside the int range, or not a number, throws NumberFormatException.
            return Integer.parseInt(text);
        }
        if ("real".equals(tag)) {
            return Double.parseDouble(text);
        }
        // Any other tag comes back as trimmed text.
        return text;
    }
}
