/*
 * Holds an error code and message and renders them as text, with extras appended.
 */
package com.tormerio.commons.utils;

import java.util.Map;

public class ErrorInfo {

    private int errorCode;
    private String errorMessage;
    private Map<String, Object> extras;

    public ErrorInfo(int errorCode, String errorMessage) {
        super();
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        // Example: code 404 with message "Not found" gives ErrorCode:[404] ErrorMessage:[Not
        // found]; each extras entry then adds a line Key:[k]--->[v], and a null or empty extras
        // map adds nothing.
        StringBuilder sb = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", errorCode, errorMessage));

        if (null != extras && !extras.isEmpty()) {
            for (Map.Entry<String, Object> entry : extras.entrySet()) {
                sb.append("\nKey:[");
                sb.append(entry.getKey());
                sb.append("]--->[");
                sb.append(entry.getValue());
                sb.append("]");
            }
        }

        return sb.toString();
    }

}
