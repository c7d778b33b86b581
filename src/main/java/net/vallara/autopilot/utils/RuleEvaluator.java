/*
 * Chooses a case object from JSON rule data, either by audience targeting or by a fixed segment
 * index. selectCases walks every rule and drops those whose max_test_user_ratio is not above the
 * user's ap_segment. It then checks each key registered in operatorMap against the rule's audience
 * through matchCondition, which hands each condition item to the integer, string or version
 * matcher. Cases from all passing rules are pooled and one is drawn at random, while pickCase
 * instead concatenates the cases of the listed ids and indexes them by segment. Both public
 * pickers report caught exceptions through ErrorNotifier and return an empty JsonObject when
 * nothing can be chosen.
 */
package net.vallara.autopilot.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Compare user info to case's condition. If matched return cases object else return empty object
 */
public class RuleEvaluator {

    /**
     * Attribute keys whose values are read as integers and tested by matchInteger.
     */
    private static final List<String> timeZoneKeys = Collections.singletonList("time_zone");
    /**
     * Attribute keys tested by matchString, which compares strings without regard to case.
     */
    private static final List<String> deviceKeys = Arrays.asList(
            "bundle_id",
            "region",
            "platform",
            "device_type",
            "device_brand",
            "device_model"
    );
    /**
     * Attribute keys tested by matchVersion as dot-separated numeric versions.
     */
    private static final List<String> versionKeys = Arrays.asList(
            "app_version",
            "os_version"
    );

    /**
     * Pairs how an attribute value is read from JSON with how that value is tested against one
     * condition item, so matchCondition can treat all three value kinds through one generic path.
     */
    private interface ConditionOperator<T> {
        T extractValue(JsonElement jsonValue);
        boolean matches(T value, JsonObject conditionItem);
    }

    /**
     * LinkedHashMap keeps insertion order, so selectCases checks time_zone first, then the device
     * keys, then the version keys, and malformed data surfaces at the first key in that order.
     * Keys not registered here are never checked, even when an audience names them.
     */
    private static final Map<String, ConditionOperator> operatorMap = new LinkedHashMap<>();

    static {
        ConditionOperator<Integer> integerOperator = new ConditionOperator<Integer>() {
            @Override
            public Integer extractValue(final JsonElement jsonValue) {
                return jsonValue.getAsInt();
            }

            @Override
            public boolean matches(final Integer value, final JsonObject conditionItem) {
                return RuleEvaluator.matchInteger(value, conditionItem);
            }
        };
        ConditionOperator<String> stringOperator = new ConditionOperator<String>() {
            @Override
            public String extractValue(final JsonElement jsonValue) {
                return jsonValue.getAsString();
            }

            @Override
            public boolean matches(final String value, final JsonObject conditionItem) {
                return RuleEvaluator.matchString(value, conditionItem);
            }
        };
        ConditionOperator<String> versionOperator = new ConditionOperator<String>() {
            @Override
            public String extractValue(JsonElement jsonValue) {
                return jsonValue.getAsString();
            }

            @Override
            public boolean matches(String value, JsonObject conditionItem) {
                return RuleEvaluator.matchVersion(value, conditionItem);
            }
        };

        // The three operator instances are shared; each key only selects which one applies.
        for (String timeZoneKey : timeZoneKeys) {
            operatorMap.put(timeZoneKey, integerOperator);
        }
        for (String deviceKey : deviceKeys) {
            operatorMap.put(deviceKey, stringOperator);
        }
        for (String versionKey : versionKeys) {
            operatorMap.put(versionKey, versionOperator);
        }
    }

    /**
     * Return <0 if version <other, ==0 if ==, >0 if >
     */
    public static int compareVersions(String version, String other) {
        // Splitting is on literal dots and the shorter list is padded with 0, so "1.2" equals
        // "1.2.0". Segments compare as numbers, so "1.10" is greater than "1.9" (10 - 9 = 1). A
        // non-numeric segment makes Integer.valueOf throw NumberFormatException.
        String[] versionItems = version.split("\\.");
        String[] otherItems = other.split("\\.");
        int maxCount = Math.max(versionItems.length, otherItems.length);
        for (int i = 0; i < maxCount; ++i) {
            int versionItem = i < versionItems.length ? Integer.valueOf(versionItems[i]) : 0;
            int otherItem = i < otherItems.length ? Integer.valueOf(otherItems[i]) : 0;
            if (versionItem != otherItem) {
                // Callers use only the sign; the magnitude is just the difference of the first
                // unequal segments.
                return versionItem - otherItem;
            }
        }
        return 0;
    }

    /**
     * Concatenates the "cases" arrays of the rules named in caseIds, in caseIds order, and picks
     * one by segment modulo the total, so a given segment always gets the same case: with 5 pooled
     * cases and segment 12 the result is index 2. A null caseIds or an empty pool gives an empty
     * object.
     */
    public static JsonObject pickCase(Context context, JsonObject data, JsonArray caseIds, int segment) {
        if (caseIds == null) {
            return new JsonObject();
        }
        try {
            JsonArray pickedCases = new JsonArray();

            for (JsonElement caseId : caseIds) {
                // An id absent from data yields null here, and the resulting NullPointerException
                // is caught below, so one unknown id makes the whole call return an empty object
                // instead of skipping that id.
                pickedCases.addAll(data.getAsJsonObject(caseId.getAsString()).getAsJsonArray("cases"));
            }
            if (pickedCases.size() == 0) {
                return new JsonObject();
            }
            return pickedCases.get(segment % pickedCases.size()).getAsJsonObject();
        } catch (final IllegalStateException | ClassCastException | NullPointerException e) {
            if (AutopilotLog.isEnabled()) {
                e.printStackTrace();
            }
            ErrorNotifier.report(context, e.toString());
            return new JsonObject();
        }
    }

    /**
     * Select one case from all rules matched, ignore case if max_test_user_ratio is not satisfied
     */
    public static JsonObject selectCases(Context context, JsonObject attribute, JsonObject data) {
        try {
            JsonArray pickedCases = new JsonArray();

            for (Map.Entry<String, JsonElement> ruleEntry : data.entrySet()) {
                JsonObject rule = ruleEntry.getValue().getAsJsonObject();
                // Every rule must carry max_test_user_ratio; if it is missing, get returns null
                // and the NullPointerException ends the whole selection.
                int maxTestUserRatio = rule.get("max_test_user_ratio").getAsInt();
                // A rule applies only to users whose ap_segment is below its ratio: with a ratio
                // of 30, segment 10 goes on to the audience check and segment 45 skips the rule.
                if (attribute.get("ap_segment").getAsInt() >= maxTestUserRatio) {
                    continue;
                }
                JsonObject audience = rule.getAsJsonObject("audience");
                boolean valid = true;
                Iterator<Map.Entry<String, ConditionOperator>> itr = operatorMap.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<String, ConditionOperator> conditionEntry = itr.next();
                    // Once valid turns false the && short-circuits, so the remaining keys are
                    // still iterated but no longer evaluated; a rule passes only if every
                    // registered key matches.
                    if (valid && matchCondition(conditionEntry.getKey(), attribute, audience, conditionEntry.getValue())) {
                        continue;
                    }
                    valid = false;
                }
                if (valid) {
                    JsonArray cases = rule.getAsJsonArray("cases");
                    // A passing rule without a cases array adds nothing instead of failing.
                    if (cases != null) {
                        pickedCases.addAll(cases);
                    }
                }
            }

            // Each pooled case has an equal chance, so a rule with more cases is more likely to
            // supply the result.
            return pickRandomCase(pickedCases);
        } catch (final NullPointerException | IllegalStateException | ClassCastException | AssertionError
                | NumberFormatException e) {
            // The caught set includes AssertionError from an unknown op and NumberFormatException
            // from a non-numeric version segment, so malformed rule data yields an empty object
            // rather than an exception to the caller.
            if (AutopilotLog.isEnabled()) {
                e.printStackTrace();
            }
            ErrorNotifier.report(context, e.toString());
            return new JsonObject();
        }
    }

    private static JsonObject pickRandomCase(JsonArray casesList) {
        if (casesList == null || casesList.size() == 0) {
            return new JsonObject();
        }
        // Math.random() lies in [0, 1), so the index runs from 0 to size - 1; with 4 cases, 0.6
        // gives index 2.
        int index = (int) (Math.random() * casesList.size());
        return casesList.get(index).getAsJsonObject();
    }

    /**
     * Returns true when the audience is empty or has no entry for key, so an attribute the
     * audience does not mention never excludes a rule. Otherwise the attribute must contain key,
     * because extractValue is called on what attribute.get returns, and the condition item must
     * hold a values array.
     */
    private static <T> boolean matchCondition(String key, JsonObject attribute, JsonObject audience, ConditionOperator<T> operator) {
        // If condition or audience missing, just ignore it
        if (audience != null) {
            if (audience.isEmpty()) {
                return true;
            }

            JsonObject conditionItem = audience.getAsJsonObject(key);
            if (conditionItem == null) {
                return true;
            }

            T value = operator.extractValue(attribute.get(key));
            JsonArray conditionValues = conditionItem.getAsJsonArray("values");
            JsonElement operation = conditionItem.get("operation");
            String operationText;
            // A missing operation means "and"; any other text, whether "or" or an unknown word, is
            // treated as any-of.
            if (operation == null) {
                operationText = "and";
            } else {
                operationText = operation.getAsString();
            }


            // The loop stops early: "and" at the first item that fails, any-of at the first item
            // that matches.
            for (int i = 0; i < conditionValues.size(); ++i) {
                boolean matches = operator.matches(value, conditionValues.get(i).getAsJsonObject());
                if (TextUtils.equals(operationText, "and")) {
                    if (!matches) {
                        return false;
                    }
                } else {
                    if (matches) {
                        return true;
                    }
                }
            }
            // Reached only when no item forced an early return: true for "and" (all matched, or
            // the values array was empty), false for any-of (none matched, or the array was
            // empty).
            return TextUtils.equals(operationText, "and");
        }
        return true;
    }

    /**
     * Compares against the integer in "value" with compareTo and accepts only the six ordering
     * ops, so "in" or "ni" on time_zone throws AssertionError.
     */
    private static boolean matchInteger(Integer attributeValue, JsonObject conditionItem) {
        String op = conditionItem.get("op").getAsString();
        Integer value = conditionItem.get("value").getAsInt();

        switch (op) {
            case "eq":
                return attributeValue.compareTo(value) == 0;
            case "ne":
                return attributeValue.compareTo(value) != 0;
            case "gt":
                return attributeValue.compareTo(value) > 0;
            case "ge":
                return attributeValue.compareTo(value) >= 0;
            case "lt":
                return attributeValue.compareTo(value) < 0;
            case "le":
                return attributeValue.compareTo(value) <= 0;
            default:
                throw new AssertionError("Invalid op : " + op);
        }
    }

    private static boolean matchString(String attributeValue, JsonObject conditionItem) {
        // Both sides are lowercased, so attribute "Android" equals a value of "android".
        attributeValue = attributeValue.toLowerCase();

        String op = conditionItem.get("op").getAsString();
        JsonElement value = conditionItem.get("value");

        switch (op) {
            case "eq":
                return TextUtils.equals(value.getAsString().toLowerCase(), attributeValue);
            case "ne":
                return !TextUtils.equals(value.getAsString().toLowerCase(), attributeValue);
            // For "in" and "ni", value must be a JSON array of strings; "ni" returns exactly the
            // negation of "in".
            case "in": {
                JsonArray valueList = value.getAsJsonArray();
                for (int i = 0; i < valueList.size(); ++i) {
                    if (TextUtils.equals(attributeValue, valueList.get(i).getAsString().toLowerCase())) {
                        return true;
                    }
                }
                return false;
            }
            case "ni": {
                JsonArray valueList = value.getAsJsonArray();
                for (int i = 0; i < valueList.size(); ++i) {
                    if (TextUtils.equals(attributeValue, valueList.get(i).getAsString().toLowerCase())) {
                        return false;
                    }
                }
                return true;
            }
            default:
                throw new AssertionError("Invalid op : " + op);
        }
    }

    /**
     * Works like matchString but routes every comparison through compareVersions, so "eq" treats
     * "2.0" and "2" as equal and "in" matches by numeric equality as well.
     */
    private static boolean matchVersion(String attributeValue, JsonObject conditionItem) {
        String op = conditionItem.get("op").getAsString();
        JsonElement value = conditionItem.get("value");

        switch (op) {
            case "gt":
                return compareVersions(attributeValue, value.getAsString()) > 0;
            case "ge":
                return compareVersions(attributeValue, value.getAsString()) >= 0;
            case "lt":
                return compareVersions(attributeValue, value.getAsString()) < 0;
            case "le":
                return compareVersions(attributeValue, value.getAsString()) <= 0;
            case "eq":
                return compareVersions(attributeValue, value.getAsString()) == 0;
            case "ne":
                return compareVersions(attributeValue, value.getAsString()) != 0;
            case "in": {
                JsonArray versionList = value.getAsJsonArray();
                for (int i = 0; i < versionList.size(); ++i) {
                    if (compareVersions(attributeValue, versionList.get(i).getAsString()) == 0) {
                        return true;
                    }
                }
                return false;
            }
            case "ni": {
                JsonArray versionList = value.getAsJsonArray();
                for (int i = 0; i < versionList.size(); ++i) {
                    if (compareVersions(attributeValue, versionList.get(i).getAsString()) == 0) {
                        return false;
                    }
                }
                return true;
            }
            default:
                throw new AssertionError("Invalid op : " + op);
        }
    }
}
