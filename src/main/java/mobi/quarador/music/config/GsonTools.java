package mobi.quarador.music.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Deep merge of Gson JSON objects.
 */
public final class GsonTools {

    public enum MergeStrategy {
        /** A non-null value of the second object replaces the first one's; nested objects merge. */
        PREFER_SECOND_NON_NULL
    }

    private GsonTools() {
    }

    /**
     * Merges right into left in place. Objects on both sides are merged member by member; any
     * other non-null value of right replaces left's.
     */
    public static void merge(JsonObject left, MergeStrategy strategy, JsonObject right) {
        for (Map.Entry<String, JsonElement> entry : right.entrySet()) {
            String key = entry.getKey();
            JsonElement rightValue = entry.getValue();
            if (rightValue == null || rightValue.isJsonNull()) {
                continue;
            }
            JsonElement leftValue = left.get(key);
            if (leftValue != null && leftValue.isJsonObject() && rightValue.isJsonObject()) {
                merge(leftValue.getAsJsonObject(), strategy, rightValue.getAsJsonObject());
            } else {
                left.add(key, rightValue);
            }
        }
    }
}
