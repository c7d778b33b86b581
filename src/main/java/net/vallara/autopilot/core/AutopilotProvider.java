package net.vallara.autopilot.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import net.vallara.autopilot.core.resource.Resource;
import net.vallara.autopilot.core.resource.ResourceCache;
import net.vallara.autopilot.data.EventDBHelper;
import net.vallara.autopilot.http.HttpRequest;
import net.vallara.autopilot.utils.AppUtils;
import net.vallara.autopilot.utils.AutopilotError;
import net.vallara.autopilot.utils.AutopilotLog;
import net.vallara.autopilot.utils.ErrorNotifier;
import net.vallara.autopilot.utils.RuleEvaluator;
import net.vallara.autopilot.utils.ServerConfig;
import net.vallara.autopilot.utils.TopicUtils;
import net.vallara.autopilot.utils.TopicVariations;

/**
 * The Autopilot engine behind the client calls. It fetches the config (topic id to rules, each
 * rule "rule-..." holding cases), picks each topic's case for this user, answers variation reads,
 * downloads the cases' resources, stores events and counts sessions. The app declares it under
 * both authorities below; their state is one per process.
 */
public class AutopilotProvider extends ContentProvider {
    /**
     * Appended to the package name, which gives each app its own authority. The background URI
     * adds ".background" to it.
     */
    private static final String AUTHORITY = ".net.vallara.autopilot.AutopilotProvider";
    /**
     * Static state shared by both provider instances in the process. Reads and writes go through
     * the class lock.
     */
    private static JsonObject config;
    private static JsonObject selectedCases;
    private static EventDBHelper eventDB;
    private static boolean fetching;
    private static boolean fetchFinished;

    public static Uri getProviderUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + AUTHORITY);
    }

    public static Uri getBackgroundProviderUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + AUTHORITY + ".background");
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        AppContextHolder.setContext(context);
        // Both declared providers run onCreate. The eventDB check lets only the first one open the
        // database and load the stored state.
        synchronized (AutopilotProvider.class) {
            if (eventDB == null) {
                eventDB = new EventDBHelper(context);
                ResourceCache.getInstance().init(context);
                // The stored config and picks answer variation reads before any fetch has
                // finished.
                config = parse(LocalStore.loadJson(context, "config"));
                selectedCases = parse(LocalStore.loadJson(context, "selected_cases"));
            }
        }
        return true;
    }

    private static JsonObject parse(String json) {
        return new JsonParser().parse(json).getAsJsonObject();
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Context context = getContext();
        // Null extras are treated as an empty bundle.
        Bundle args = extras == null ? new Bundle() : extras;
        Bundle result = new Bundle();
        String topicId = args.getString("EXTRA_KEY_TOPIC_ID");
        // method must not be null, since a switch on a null String throws NullPointerException.
        switch (method) {
            case "CALL_GET_VARIATION_TO_TEST_NOW":
                // Answered from the cases already picked; nothing is fetched here.
                putValue(result, method, getVariation(topicId, args.getString("EXTRA_KEY_VARIATION_NAME")));
                break;
            case "CALL_GET_VARIATION_RESOURCE":
                result.putParcelable(method, getResource(topicId, args.getString("EXTRA_KEY_VARIATION_NAME")));
                break;
            case "CALL_GET_HASE_CONFIG_FETCH_FINISHED":
                // Becomes true only after a fetched config was parsed and applied in this process.
                result.putBoolean(method, fetchFinished);
                break;
            case "CALL_RTOT_INIT":
            case "CALL_REQUEST_REMOTE_CONFIG_FRAMEWORK":
                // Both calls start the same fetch, and only one fetch runs at a time.
                fetchConfig(context);
                break;
            case "CALL_SET_CUSTOMER_USERID":
                LocalStore.saveCustomerUserId(context, args.getString("EXTRA_KEY_CUSTOMER_USERID_VALUE"));
                break;
            case "CALL_SET_GDPR":
                LocalStore.saveGdprConsent(context, args.getBoolean("EXTRA_KEY_GDPR_STATE_VALUE"));
                break;
            case "CALL_PRELOAD_RESOURCE":
                downloadResources(topicId);
                break;
            case "CALL_AUDIENCE_INT_PROPERTY":
                JsonObject properties = parse(LocalStore.loadJson(context, "audience_properties"));
                // Stored as a double and persisted before picking again.
                properties.addProperty(args.getString("EXTRA_KEY_PROPERTY_NAME"), args.getDouble("EXTRA_KEY_PROPERTY_VALUE"));
                LocalStore.save(context, "audience_properties", properties.toString());
                // A null oldConfig makes every topic pick again against the new audience. The
                // changed list is dropped, and no broadcast is sent.
                selectCases(context, null);
                break;
            case "CALL_LOG_AD_SHOW":
                logEvent(context, "ad_show", args);
                break;
            case "CALL_LOG_APP_EVENT":
            case "CALL_LOG_TOPIC_EVENT":
                logEvent(context, args.getString("EXTRA_KEY_EVENT_NAME"), args);
                break;
            case "CALL_LOG_AD_CLICK":
                logEvent(context, args.getString("EXTRA_KEY_AD_TYPE"), args);
                break;
            case "CALL_MANUAL_SESSION_ENABLE":
                SessionManager.getInstance().flush();
                break;
            case "CALL_MANUAL_SESSION_START":
                SessionManager.getInstance().startManualSession();
                break;
            case "CALL_MANUAL_SESSION_END":
                SessionManager.getInstance().endManualSession();
                break;
            case "CALL_ON_ACTIVITY_START":
                SessionManager.getInstance().onActivityStart();
                break;
            case "CALL_ON_ACTIVITY_STOP":
                SessionManager.getInstance().onActivityStop();
                break;
            case "CALL_SET_DEBUG_CONFIG":
                AutopilotLog.setEnabled(args.getBoolean("EXTRA_KEY_ENABLE_LOG"));
                break;
            default:
                // An unknown method is reported in the result bundle instead of throwing.
                result.putString("AUTOPILOT_ASSERT_ERROR", "Unknown Autopilot call: " + method);
        }
        return result;
    }

    private static JsonObject child(JsonObject json, String key) {
        // Null-safe, so calls can be chained. A missing key or a value that is not an object gives
        // null.
        JsonElement element = json == null ? null : json.get(key);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static synchronized JsonObject getVariationMeta(String topicId, String variationName) {
        // selectedCases has the shape topic id -> {"variations": {name -> meta}}, where meta holds
        // "value".
        JsonObject variations = child(child(selectedCases, topicId), "variations");
        return child(variations, variationName);
    }

    private static JsonElement getVariation(String topicId, String variationName) {
        JsonObject meta = getVariationMeta(topicId, variationName);
        return meta == null ? null : meta.get("value");
    }

    /**
     * Numbers go back as Double, booleans as Boolean, anything else as text; nothing when absent.
     */
    private static void putValue(Bundle result, String key, JsonElement value) {
        // An absent key and a JSON null both leave the result without an entry.
        if (value == null || value.isJsonNull()) {
            return;
        }
        JsonPrimitive primitive = value.isJsonPrimitive() ? value.getAsJsonPrimitive() : null;
        if (primitive != null && primitive.isNumber()) {
            result.putDouble(key, primitive.getAsDouble());
        } else if (primitive != null && primitive.isBoolean()) {
            result.putBoolean(key, primitive.getAsBoolean());
        } else {
            // Objects and arrays go back as JSON text; for example, [1,2] becomes "[1,2]".
            result.putString(key, primitive != null ? primitive.getAsString() : value.toString());
        }
    }

    /**
     * The resource named by the variation, its name set to the downloaded file ("" until it is
     * there).
     */
    private static Resource getResource(String topicId, String variationName) {
        JsonObject meta = getVariationMeta(topicId, variationName);
        Resource resource = meta == null ? null : Resource.fromJson(meta);
        if (resource != null) {
            resource.setName(ResourceCache.getInstance().getResourcePath(resource, topicId));
        }
        return resource;
    }

    private static void downloadResources(String topicId) {
        JsonObject topic;
        // The lock covers only the read; the download is started outside it.
        synchronized (AutopilotProvider.class) {
            topic = child(selectedCases, topicId);
        }
        final List<Resource> resources = new ArrayList<>();
        TopicVariations.matchTopic(topic, new TopicVariations.ResourceVisitor() {
            @Override
            public boolean accept(Resource resource) {
                // Collects every resource the visitor is handed, then downloads them together.
                resources.add(resource);
                return false;
            }
        });
        if (!resources.isEmpty()) {
            ResourceCache.getInstance().downloadAsync(resources, topicId, null);
        }
    }

    private static synchronized void fetchConfig(final Context context) {
        // A call while a fetch is in flight does nothing. The flag is cleared on both success and
        // failure.
        if (fetching) {
            return;
        }
        fetching = true;
        new HttpRequest(ServerConfig.getServerUrl()).setResponseListener(new HttpRequest.ResultListener() {
            @Override
            public void onFailed(HttpRequest request, AutopilotError error) {
                fetching = false;
                ErrorNotifier.report(context, "Autopilot config fetch failed: " + error);
            }

            @Override
            public void onFinish(HttpRequest request) {
                fetching = false;
                try {
                    // getAsJsonObject throws IllegalStateException when the response is valid JSON
                    // but not an object. Both cases leave the current config in place.
                    onConfigFetched(context, parse(request.getResponseString()));
                } catch (JsonParseException | IllegalStateException e) {
                    ErrorNotifier.report(context, "Autopilot config unreadable: " + e);
                }
            }
        }).executeWithHandler(MainThread.getHandler());
    }

    /**
     * Keeps the new config, picks cases again for the topics whose rules changed, fetches their
     * resources and tells the app which topics changed.
     */
    private static void onConfigFetched(Context context, JsonObject fetched) {
        JsonObject oldConfig;
        // The swap and the save happen under one lock, so readers see either the old config or the
        // new one.
        synchronized (AutopilotProvider.class) {
            oldConfig = config;
            config = fetched;
            LocalStore.save(context, "config", fetched.toString());
        }
        // Passing the old config lets unchanged topics keep their case.
        List<String> changed = selectCases(context, oldConfig);
        for (String topicId : changed) {
            downloadResources(topicId);
        }
        // Set before the broadcast, so a receiver that asks CALL_GET_HASE_CONFIG_FETCH_FINISHED
        // already gets true.
        fetchFinished = true;
        Intent intent = new Intent("net.vallara.autopilot.CONFIG_FETCH_FINISHED");
        // Always sent, even when the array of changed topics is empty.
        intent.putExtra("EXTRA_UPDATE_TOPICS", changed.toArray(new String[0]));
        AppUtils.sendBroadcastSafely(context, intent);
    }

    /**
     * A topic keeps its case while its rules stay as in oldConfig; otherwise (always when oldConfig
     * is null) RuleEvaluator picks again against the audience. Returns the topics whose case
     * changed.
     */
    private static synchronized List<String> selectCases(Context context, JsonObject oldConfig) {
        JsonObject attribute = getAudience(context);
        // Built fresh, so topics no longer in the config drop out of the picks.
        JsonObject selected = new JsonObject();
        List<String> changed = new ArrayList<>();
        for (Map.Entry<String, JsonElement> topic : config.entrySet()) {
            JsonObject previous = child(selectedCases, topic.getKey());
            JsonObject picked = previous;
            // JsonElement.equals compares deeply. Any change anywhere in the topic's value, not
            // only in its rules, makes it pick again.
            if (previous == null || oldConfig == null || !topic.getValue().equals(oldConfig.get(topic.getKey()))) {
                JsonObject rules = new JsonObject();
                for (Map.Entry<String, JsonElement> rule : topic.getValue().getAsJsonObject().entrySet()) {
                    // Only rule keys reach the evaluator.
                    if (AppUtils.isRuleKey(rule.getKey())) {
                        rules.add(rule.getKey(), rule.getValue());
                    }
                }
                picked = RuleEvaluator.selectCases(context, attribute, rules);
            }
            selected.add(topic.getKey(), picked);
            // A topic seen for the first time always counts as changed.
            if (!picked.equals(previous)) {
                changed.add(topic.getKey());
            }
        }
        selectedCases = selected;
        LocalStore.save(context, "selected_cases", selected.toString());
        return changed;
    }

    /**
     * The user as the rules see it; audience properties set by the app override the device's own.
     */
    private static JsonObject getAudience(Context context) {
        JsonObject attribute = new JsonObject();
        attribute.addProperty("ap_segment", LocalStore.getSegment(context));
        attribute.addProperty("bundle_id", context.getPackageName());
        attribute.addProperty("region", Locale.getDefault().getCountry());
        attribute.addProperty("platform", "android");
        // Large and xlarge screens count as "tablet"; everything smaller counts as "phone".
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        attribute.addProperty("device_type", screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet" : "phone");
        attribute.addProperty("device_brand", Build.BRAND);
        attribute.addProperty("device_model", Build.MODEL);
        try {
            attribute.addProperty("app_version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            // If the version cannot be read, "0" is used.
            attribute.addProperty("app_version", "0");
        }
        attribute.addProperty("os_version", Build.VERSION.RELEASE);
        // Raw offset in whole hours, with daylight saving ignored. The division truncates:
        // UTC+5:30 gives 19800000 / 3600000 = 5, and UTC-3:30 gives -3.
        attribute.addProperty("time_zone", TimeZone.getDefault().getRawOffset() / DateUtils.HOUR_IN_MILLIS);
        // Added last, so an app property with the same name replaces the device value.
        for (Map.Entry<String, JsonElement> property : parse(LocalStore.loadJson(context, "audience_properties")).entrySet()) {
            attribute.add(property.getKey(), property.getValue());
        }
        return attribute;
    }

    private static void logEvent(Context context, String name, Bundle args) {
        JsonObject event = new JsonObject();
        event.addProperty("name", name);
        // Without a value the event has no "value" field; when present it is read as a double.
        if (args.containsKey("EXTRA_KEY_EVENT_VALUE")) {
            event.addProperty("value", args.getDouble("EXTRA_KEY_EVENT_VALUE"));
        }
        String topicId = args.getString("EXTRA_KEY_TOPIC_ID");
        if (topicId != null) {
            event.addProperty("topic_id", topicId);
            // The case id comes from the current picks, read under the class lock.
            synchronized (AutopilotProvider.class) {
                event.addProperty("case_id", TopicUtils.getCaseId(child(selectedCases, topicId)));
            }
        }
        event.addProperty("ad_network", args.getString("EXTRA_KEY_AD_NETWORK"));
        event.addProperty("session_id", SessionManager.getInstance().getSessionId());
        event.addProperty("customer_user_id", LocalStore.loadCustomerUserId(context));
        event.addProperty("timestamp", System.currentTimeMillis());
        eventDB.insertEvent(event);
    }

    /**
     * Only call() serves clients; the table operations return nothing.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
