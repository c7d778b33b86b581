/*
 * Holds, in final fields, one fetched task entry: its name, test id, content id and the content
 * object the content id was read from. RtotManager builds one for each valid response entry and
 * uses the ids when reporting actions; toString gives a one-line debug form.
 */
package com.tormerio.app.rtot;

import org.json.JSONObject;

class RtotTask {

    private final String taskName;
    private final String testId;
    private final String contentId;
    private final JSONObject contentJSON;

    RtotTask(String taskName, String testId, String contentId, JSONObject contentJSON) {
        this.taskName = taskName;
        this.testId = testId;
        this.contentId = contentId;
        this.contentJSON = contentJSON;
    }

    String getTaskName() {
        return taskName;
    }

    String getTestId() {
        return testId;
    }

    String getContentId() {
        return contentId;
    }

    JSONObject getContentJSON() {
        return contentJSON;
    }

    @Override public String toString() {
        return "taskName=" + taskName + " testId=" + testId + " contentId=" + contentId + " contentJSON=" + contentJSON;
    }
}
