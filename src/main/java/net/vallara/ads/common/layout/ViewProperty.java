package net.vallara.ads.common.layout;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One property of a view in a layout JSON: {"name": ..., "value": ...}; a file a value names is
 * found relative to the layout's own source.
 */
class ViewProperty {
    final ViewSource source;
    final String name;
    final Object value;

    ViewProperty(ViewSource source, JSONObject json) {
        this.source = source;
        name = json.optString("name");
        value = json.opt("value");
    }

    /**
     * A property counts only with a non-empty name and a value that is neither absent nor JSON
     * null.
     */
    boolean isValid() {
        return !TextUtils.isEmpty(name) && value != null && value != JSONObject.NULL;
    }
}
