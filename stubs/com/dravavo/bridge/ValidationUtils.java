// Stand-in for the ad SDK's validation helpers (not served).
package com.dravavo.bridge;

import org.json.JSONObject;

public final class ValidationUtils {
    private ValidationUtils() {
    }

    /** Two JSON objects are the same when both are null or their texts are equal. */
    public static boolean isSameJson(JSONObject a, JSONObject b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.toString().equals(b.toString());
    }
}
