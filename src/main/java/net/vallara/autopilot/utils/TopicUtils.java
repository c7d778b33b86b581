/*
 * Reads a topic's type, id and case id through JsonFieldReader, and checks whether ResourceCache
 * holds a path for every resource in the topic's variations. allResourcesPresent walks those
 * resources with TopicVariations.matchTopic and stops at the first one that has no cached path.
 */
package net.vallara.autopilot.utils;

import android.text.TextUtils;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import net.vallara.autopilot.core.JsonFieldReader;
import net.vallara.autopilot.core.resource.Resource;
import net.vallara.autopilot.core.resource.ResourceCache;

public class TopicUtils {
    public static String getTopicType(JsonObject topicData) {
        return JsonFieldReader.read(topicData, "topic_type");
    }

    public static String getTopicId(JsonObject topicData) {
        return JsonFieldReader.read(topicData, "topic_id");
    }

    public static String getCaseId(JsonObject topicData) {
        return JsonFieldReader.read(topicData, "case_id");
    }

    public static boolean allResourcesPresent(final JsonObject topicData) {
        // A one-element list serves as a flag the anonymous visitor can change; it stays true when
        // nothing is visited, for example for a topic of another type or one without variations.
        final List<Boolean> present = Arrays.asList(true);
        TopicVariations.matchTopic(topicData, new TopicVariations.ResourceVisitor() {
            @Override
            public boolean accept(Resource resource) {
                String path = ResourceCache.getInstance().getResourcePath(resource, getTopicId(topicData));
                if (TextUtils.isEmpty(path)) {
                    present.set(0, false);
                    return true;
                }
                return false;
            }
        });

        return present.get(0);
    }
}
