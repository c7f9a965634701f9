// Stand-in for the ad SDK's feature helper (not served): the MRAID features the bridge handles.
package com.dravavo.bridge;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public final class AdUtils {
    private static final List<String> FEATURES = Arrays.asList("calendar", "storePicture", "inlineVideo");

    private AdUtils() {
    }

    public static JSONObject getSupportedFeatures() {
        JSONObject features = new JSONObject();
        try {
            for (String feature : FEATURES) {
                features.put(feature, true);
            }
        } catch (Exception ignore) {
        }
        return features;
    }

    public static boolean isSupported(Context context, String type) {
        return context != null && FEATURES.contains(type);
    }
}
