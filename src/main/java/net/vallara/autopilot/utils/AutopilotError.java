/*
 * Carries an error code and a message, plus a map of extra values. getExtras creates that map on
 * demand so callers can add to it, and toString renders the code, the message and every extra as
 * text.
 */
package net.vallara.autopilot.utils;

import java.util.HashMap;
import java.util.Map;

public class AutopilotError {
    private int errorCode;
    private String errorMessage;
    private Map<String, Object> extras;

    public AutopilotError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public AutopilotError(int errorCode, String errorMessage, Map<String, Object> extras) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.extras = extras;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public Map<String, Object> getExtras() {
        // Creating the map here lets callers put entries into the returned map and have them
        // appear in toString.
        if (this.extras == null) {
            this.extras = new HashMap<>();
        }

        return this.extras;
    }

    @Override
    public String toString() {
        // For code 5, message "timeout" and extra retry=2, the result is "ErrorCode:[5]
        // ErrorMessage:[timeout]\nKey:[retry]--->[2]".
        StringBuilder sBuilder = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", this.errorCode, this.errorMessage));
        if (this.extras != null && !this.extras.isEmpty()) {
            for (Map.Entry<String, Object> entry : this.extras.entrySet()) {
                sBuilder.append("\nKey:[");
                sBuilder.append(entry.getKey());
                sBuilder.append("]--->[");
                sBuilder.append(entry.getValue());
                sBuilder.append("]");
            }
        }

        return sBuilder.toString();
    }
}
