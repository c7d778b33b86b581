package net.vallara.ads.base;

import java.util.Map;

/**
 * A unit's "keywords" map as the vendor's keyword string: "key:value" pairs joined by commas, ""
 * for none.
 */
public class AdKeywords {
    public static String format(Map<String, ?> keywords) {
        StringBuilder builder = new StringBuilder();
        if (keywords != null) {
            for (Map.Entry<String, ?> entry : keywords.entrySet()) {
                if (builder.length() > 0) {
                    builder.append(',');
                }
                // Neither keys nor values are escaped, and the order follows the map's iteration.
                // {age=30} gives "age:30"; a null value prints "null".
                builder.append(entry.getKey()).append(':').append(entry.getValue());
            }
        }
        return builder.toString();
    }
}
