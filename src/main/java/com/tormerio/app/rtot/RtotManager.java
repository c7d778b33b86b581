/*
 * Fetches per-task content from a remote service once per session for a configured share of users,
 * caches it by task name, and reports task actions back. The static block reads the base URL and
 * then creates the singleton, whose constructor subscribes to session start and end on the event
 * bus. On session start, fetchTasks cancels any pending fetch, clears the cache and requests
 * content for the configured task names; each valid response entry becomes an RtotTask. Callers
 * read content with getTaskContent and send actions with reportEvent, and
 * "rtot_get_task_content_finished" is posted on the main thread whenever a fetch ends.
 */
package com.tormerio.app.rtot;

import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContextProvider;
import com.tormerio.app.framework.FrameworkConfig;
import com.tormerio.app.utils.AppInfo;
import com.tormerio.commons.config.ConfigManager;
import net.vallara.land.d.HttpConnection;
import net.vallara.land.connection.JsonHttpConnection;
import net.vallara.land.d.a.HttpTask;
import com.tormerio.commons.countrycode.CountryCodeManager;
import com.tormerio.commons.events.EventBus;
import com.tormerio.commons.events.EventListener;
import com.tormerio.commons.utils.ErrorInfo;
import com.tormerio.commons.utils.InsightLog;
import com.tormerio.commons.utils.Params;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RtotManager {

    private static final RtotManager instance;
    private static final String baseUrl;

    static {
        // Assigned before the instance is created; URLs are built as baseUrl plus "get" or
        // "event", so the configured value must end with a slash.
        baseUrl = ConfigManager.getInstance().optString("http://rtot.telemetry.example/rtot/", new String[]{"libRtot", "ServerUrl"});
        instance = new RtotManager();
    }

    /**
     * Keyed by task name; if one response holds two entries with the same task, the later entry
     * replaces the earlier one.
     */
    private final Map<String, RtotTask> taskContents = new ConcurrentHashMap<>();

    private JsonHttpConnection currentRequest;

    private RtotManager() {
        registerSessionListeners();
    }

    public static RtotManager getInstance() {
        return instance;
    }

    /**
     * Never returns null: an unknown task gives a new empty object, while a known task returns its
     * stored content object itself, so changes made by the caller alter the cached content.
     */
    public static JSONObject getTaskContent(String taskName) {
        RtotTask rtotTask = getInstance().getTask(taskName);
        JSONObject jsonObject = rtotTask != null ? rtotTask.getContentJSON() : null;
        return jsonObject == null ? new JSONObject() : jsonObject;
    }

    /**
     * Tasks with no cached content are skipped silently, so actions logged before a fetch
     * completes or after session end are not sent; the request has no listener and its result is
     * never checked.
     */
    public static void reportEvent(String taskName, String action) {
        RtotTask rtot = getInstance().getTask(taskName);
        if (rtot == null) {
            return;
        }

        // The query carries app_id, platform, task, test_id, content_id and action.
        JSONObject args = getInstance().buildBaseParams();
        try {
            args.put("task", rtot.getTaskName());
            args.put("test_id", rtot.getTestId());
            args.put("content_id", rtot.getContentId());
            args.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (InsightLog.checkDebuggable()) {
            InsightLog.debug("rtot", baseUrl + "event?" + args);
        }
        final JsonHttpConnection request = new JsonHttpConnection(baseUrl + "event", HttpTask.HttpMethod.GET, args);

        // Starting the request is always posted to the main looper, whatever thread reportEvent
        // runs on.
        Handler mainHandler = new Handler(AppContextProvider.getInstance().getContext().getMainLooper());
        mainHandler.post(new Runnable() {
            @Override public void run() {
                request.startAsync();
            }
        });
    }

    /**
     * Success needs a succeeded connection, a JSON body and meta.code equal to 200; optInt yields
     * 0 for a missing code, so an absent code counts as failure.
     */
    private boolean isResponseSuccess(HttpConnection response) {
        if(!response.isSucceeded()) {
            return false;
        }

        JSONObject responseBody = response.getBodyJSON();
        if(responseBody == null) {
            return false;
        }

        JSONObject meta = responseBody.optJSONObject("meta");
        return meta != null && meta.optInt("code") == 200;
    }

    private RtotTask getTask(String taskName) {
        return taskContents != null ? taskContents.get(taskName) : null;
    }

    private void registerSessionListeners() {
        EventBus.addListener("hs.app.session.SESSION_START", new EventListener() {
            @Override public void onEvent(String eventName, Params params) {
                try {
                    int userPercentage = FrameworkConfig.getInstance().getUserPercentage();
                    // Fetches only when the user's percentage is below RequestPercentage and at
                    // least one task is configured. For example, userPercentage 30 with
                    // RequestPercentage 50 fetches and 60 does not; with the default of 0, no user
                    // fetches.
                    int requestPercentage = ConfigManager.getInstance().getInteger(0, "libRtot", "RequestPercentage");
                    // Any exception in this block, including one from reading config, is
                    // swallowed, and the session then goes on without a fetch.
                    List tasks = ConfigManager.getInstance().getList("libRtot", "Tasks");

                    if (InsightLog.checkDebuggable()) {
                        InsightLog.debug("Rtot percentage " + userPercentage + " < " + requestPercentage
                                + " ?");
                        InsightLog.debug("Rtot config tasks " + tasks.size());
                    }

                    if (userPercentage < requestPercentage && tasks.size() > 0) {
                        fetchTasks();
                    }
                } catch (Exception e) {
                }

            }
        });

        EventBus.addListener("hs.app.session.SESSION_END", new EventListener() {
            @Override public void onEvent(String eventName, Params param) {
                // A fetch still in flight is canceled, so its late response cannot refill the
                // content after the session.
                if (currentRequest != null) {
                    currentRequest.cancel();
                    currentRequest = null;
                }
                clearTasks();
            }
        });
    }

    private JSONObject buildBaseParams() {
        JSONObject args = new JSONObject();
        try {
            // AppID falls back to 0 when it is missing from config.
            args.put("app_id", ConfigManager.getInstance().getInteger(0, "libCommons", "AppID"));
            args.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }

    private JSONObject buildRequestParams() {
        JSONObject args = buildBaseParams();
        try {
            args.put("country", CountryCodeManager.getInstance().getCountryCode());
            args.put("version", AppInfo.getVersionName());

            // Lists the configured task names as the tasks this client can handle; the key is left
            // out when the list is empty.
            JSONArray capacity = new JSONArray();
            List<String> tasks = ConfigManager.getInstance().getList("libRtot", "Tasks");
            for(String taskName: tasks) {
                capacity.put(taskName);
            }
            if(capacity.length() > 0){
                args.put("capacity", capacity);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return args;
    }

    private void clearTasks() {
        if(InsightLog.checkDebuggable()) {
            InsightLog.debug("Clear tasks content");
        }

        taskContents.clear();
    }

    private void fetchTasks() {
        // Any earlier fetch is canceled first, so only the newest request's callback is expected
        // to fill the cache.
        if (currentRequest != null) {
            currentRequest.cancel();
            currentRequest = null;
        }

        JSONObject args = buildRequestParams();
        if (InsightLog.checkDebuggable()) {
            InsightLog.debug("rtot", baseUrl + "get?" + args);
        }

        // The cache is cleared before sending, so getTaskContent returns empty objects until a
        // response is stored.
        clearTasks();

        currentRequest = new JsonHttpConnection(baseUrl + "get", HttpTask.HttpMethod.GET, args);
        currentRequest.setConnectionListener(new HttpConnection.ConnectionListener() {
            @Override public void onConnectionFinished(HttpConnection response) {
                if (InsightLog.checkDebuggable()) {
                    InsightLog.debug("rtot", "get response: " + response.getBodyJSON());
                }
                if (isResponseSuccess(response)) {
                    JSONArray data = response.getBodyJSON().optJSONArray("data");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject object = data.optJSONObject(i);
                            if (object == null) {
                                continue;
                            }
                            String taskName = object.optString("task");
                            String testId = object.optString("test_id");
                            JSONObject content = object.optJSONObject("content");

                            // Entries missing a task name, test id, content object or content_id
                            // are skipped; the rest are stored with the whole content object.
                            if (TextUtils.isEmpty(taskName) || TextUtils.isEmpty(testId) || content == null) {
                                continue;
                            }

                            String contentId = content.optString("content_id");
                            if (TextUtils.isEmpty(contentId)) {
                                continue;
                            }

                            RtotTask rtotTask = new RtotTask(taskName, testId, contentId, content);
                            taskContents.put(taskName, rtotTask);
                        }
                    }
                }
                // Sent even when the response failed or held no valid entries, so listeners only
                // learn the fetch ended and must check content themselves.
                EventBus.sendEventOnMainThread("rtot_get_task_content_finished");
            }

            @Override public void onConnectionFailed(HttpConnection response, ErrorInfo error) {
                // A failure sends the same finished event as a success, and the cache stays empty
                // because it was cleared before the request.
                EventBus.sendEventOnMainThread("rtot_get_task_content_finished");
                if (InsightLog.checkDebuggable()) {
                    InsightLog.debug("rtot", "get failed: " + error);
                }
            }
        });

        currentRequest.startAsync();
    }

    // Intentionally does nothing.
    public void refresh() {
    }
}
