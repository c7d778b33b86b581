/*
 * Visits the resources declared in a topic's variations, handing each one to a caller's
 * ResourceVisitor until the visitor returns true. matchTopic filters by topic type, then
 * dispatches each variation by its "type": "url" variations go to matchUrlVariation and "struct"
 * variations go to matchStructVariation, while other types are passed over. Resources are built
 * with Resource.fromJson, and null results are skipped rather than visited. JSON shape errors are
 * caught in matchTopic and reported through ErrorNotifier, which ends the walk at the variation
 * that failed.
 */
package net.vallara.autopilot.utils;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.vallara.autopilot.core.AppContextHolder;
import net.vallara.autopilot.core.JsonFieldReader;
import net.vallara.autopilot.core.resource.Resource;

public class TopicVariations {
    /**
     * A true return ends the whole walk in matchTopic, not only the current variation.
     */
    public interface ResourceVisitor {
        /**
         * @param resource possible target resources
         * @return true to break, return false to continue to visit
         */
        boolean accept(Resource resource);
    }

    /**
     * Visits the resources of each variation of a life_time, one_day or local_life_time topic,
     * until the visitor accepts one
     */
    public static void matchTopic(JsonObject topic, ResourceVisitor resourceVisitor) {
        if (topic == null) {
            return;
        }

        String topicType = TopicUtils.getTopicType(topic);
        // Topics of any other type, or without a topic_type, produce no visits.
        if (!TextUtils.equals(topicType, "life_time")
                && !TextUtils.equals(topicType, "one_day")
                && !TextUtils.equals(topicType, "local_life_time")) {
            return;
        }
        try {
            JsonObject variations = topic.getAsJsonObject("variations");
            if (variations == null) {
                // No variation, ignore this topic
                return;
            }
            for (Map.Entry<String, JsonElement> entry : variations.entrySet()) {
                String variationName = entry.getKey();
                JsonObject variationMeta = entry.getValue().getAsJsonObject();
                JsonElement type = variationMeta.get("type");
                // A variation without "type" is reported with its topic id and name, then skipped
                // so that later variations are still visited.
                if (type == null) {
                    ErrorNotifier.report(AppContextHolder.getContext(), "No \"type\" defined in topicId(" +
                            TopicUtils.getTopicId(topic) + "), variationName(" + variationName + ")");
                    continue;
                }

                if (TextUtils.equals(type.getAsString(), "url")) {
                    // Url type variation
                    if (matchUrlVariation(variationMeta, resourceVisitor)) {
                        return;
                    }
                } else if (TextUtils.equals(type.getAsString(), "struct")) {
                    // Struct users has to specify how to extract url
                    if (matchStructVariation(variationMeta, resourceVisitor)) {
                        return;
                    }
                }
            }
        } catch (final ClassCastException | IllegalStateException | JsonParseException e) {
            ErrorNotifier.report(AppContextHolder.getContext(), e.toString());
        }
    }

    /**
     * members_type maps field names to type names, and the fields typed "url" are the ones read as
     * resources. Each entry of values, or the single value, is probed for those fields.
     */
    private static boolean matchStructVariation(JsonObject variationMeta, ResourceVisitor resourceVisitor) {
        JsonObject membersType = variationMeta.getAsJsonObject("members_type");
        if (membersType == null) {
            // Fall back to parsing the member_type string field
            try {
                // When members_type is absent, the member_type string is parsed as JSON; if
                // parsing fails, the error is reported and the method returns false.
                membersType = new JsonParser()
                        .parse(JsonFieldReader.getString(variationMeta, "member_type"))
                        .getAsJsonObject();
            } catch (final JsonParseException | ClassCastException | IllegalStateException e) {
                ErrorNotifier.report(AppContextHolder.getContext(), e.toString());
            }
        }
        if (membersType == null) {
            return false;
        }

        List<String> urlFields = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : membersType.entrySet()) {
            // Each members_type entry must be a JSON primitive, or getAsString throws and the
            // exception reaches the catch in matchTopic.
            if (TextUtils.equals(entry.getValue().getAsString(), "url")) {
                urlFields.add(entry.getKey());
            }
        }

        JsonArray valuesList = variationMeta.getAsJsonArray("values");
        if (valuesList != null) {
            for (int i = 0; i < valuesList.size(); ++i) {
                JsonObject valueObject = valuesList.get(i).getAsJsonObject();
                // All url fields of one entry are visited before the next entry, in the order of
                // the members_type keys.
                for (String field : urlFields) {
                    Resource resource = Resource.fromJson(valueObject.getAsJsonObject(field));
                    if (resource != null && resourceVisitor.accept(resource)) {
                        return true;
                    }
                }
            }
        } else {
            // Without a "values" array, "value" must hold a single struct object, as JSON text or
            // as the object itself.
            JsonObject memberObject = new JsonParser().parse(JsonFieldReader.getString(variationMeta, "value")).getAsJsonObject();
            for (String field : urlFields) {
                Resource resource = Resource.fromJson(memberObject.getAsJsonObject(field));
                if (resource != null && resourceVisitor.accept(resource)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Either each element of values is a resource object, or, when values is absent, the variation
     * object itself is read as one resource.
     */
    private static boolean matchUrlVariation(JsonObject variationMeta, ResourceVisitor resourceVisitor) {
        JsonArray valuesList = variationMeta.getAsJsonArray("values");
        if (valuesList != null) {
            for (int i = 0; i < valuesList.size(); ++i) {
                JsonObject valueObject = valuesList.get(i).getAsJsonObject();
                Resource resource = Resource.fromJson(valueObject);
                if (resource != null && resourceVisitor.accept(resource)) {
                    return true;
                }
            }
        } else {
            Resource resource = Resource.fromJson(variationMeta);
            if (resource != null && resourceVisitor.accept(resource)) {
                return true;
            }
        }
        return false;
    }
}
