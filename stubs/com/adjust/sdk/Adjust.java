// Stand-in for the Adjust SDK: starts at once, gives this install a random adid, logs each event and ad revenue.
package com.adjust.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import java.util.UUID;

public final class Adjust {
    private static AdjustConfig config;
    private static String adid;

    private Adjust() { }

    public static synchronized void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        // Made locally as a random dashless UUID, unlike Adjust, whose adid its backend assigns.
        if (adid == null) adid = UUID.randomUUID().toString().replace("-", "");
        Log.i("Adjust", "initSdk appToken=" + adjustConfig.appToken + " environment=" + adjustConfig.environment);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.i("Adjust", "trackEvent " + event);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        Log.i("Adjust", "trackAdRevenue " + adRevenue);
    }

    public static void getAdid(OnAdidReadListener listener) {
        String id;
        synchronized (Adjust.class) {
            id = config == null ? null : adid;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onAdidRead(id));
    }
}
