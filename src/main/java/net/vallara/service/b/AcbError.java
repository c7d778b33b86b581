/*
 * Describes an error that carries either a numeric code or a string key, plus a message, an
 * optional user-info map and a cause. The getters turn null into empty values, and toString builds
 * a one-line description from whichever parts are set.
 */
package net.vallara.service.b;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AcbError {
    private int code;
    private String key;
    private String message;
    private Map<String, Object> userInfo;
    private AcbError cause;

    /**
     * A code-only error leaves key null, which makes toString print the code instead of a key.
     */
    public AcbError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public AcbError(String key, String message) {
        this.key = key;
        this.message = message;
    }

    public AcbError(String key, String message, Map<String, Object> userInfo) {
        this.key = key;
        this.message = message;
        this.userInfo = userInfo;
    }


    /**
     * Returns "" for a null key, so callers cannot tell a missing key from an empty one.
     */
    public String getKey() {
        return key == null ? "" : key;
    }

    /**
     * Goes through getUserInfo, so the map is created before the first put.
     */
    public void putUserInfo(String key, Object object) {
        this.getUserInfo().put(key, object);
    }

    public String getMessage() {
        return message == null ? "" : message;
    }

    /**
     * Creates a HashMap on first access and returns that same map afterwards, so callers' changes
     * stay in the error.
     */
    public Map<String, Object> getUserInfo() {
        if (userInfo == null) {
            userInfo = new HashMap<>();
        }
        return userInfo;
    }

    @Override
    public String toString() {
        // For example, key "net", message "timeout" and userInfo {retry=2} give
        // "AcbError(key=net,message=timeout,userInfo={retry:2})". Entries follow the map's
        // iteration order.
        StringBuilder ret = new StringBuilder("AcbError(");
        if (key != null) {
            ret.append("key=");
            ret.append(key);
        } else {
            ret.append("code=");
            ret.append(code);
        }
        if (!TextUtils.isEmpty(message)) {
            ret.append(",");
            ret.append("message=");
            ret.append(message);
        }
        // An empty map is skipped, so calling getUserInfo alone does not change the output.
        if (userInfo != null && !userInfo.isEmpty()) {
            ret.append(",");
            ret.append("userInfo={");
            boolean first = true;
            for (Map.Entry<String, Object> entry : userInfo.entrySet()) {
                if (first) {
                    first = false;
                } else {
                    ret.append(",");
                }
                ret.append(entry.getKey());
                ret.append(":");
                ret.append(entry.getValue());
            }
            ret.append("}");
        }
        if (cause != null) {
            ret.append(",");
            ret.append("original=");
            ret.append(cause.toString());
        }

        ret.append(")");
        return ret.toString();
    }
}
