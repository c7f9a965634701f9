// Stand-in for AppLovin's (Axon) event service: each event is logged under the tag "AppLovinEvents".
package com.applovin.sdk;

import android.util.Log;
import java.util.Map;

public class AppLovinEventService {
    public void trackEvent(String eventName) {
        // Only logs, whereas AppLovin sends the event to its servers.
        Log.i("AppLovinEvents", eventName);
    }

    public void trackEvent(String eventName, Map<String, ?> parameters) {
        Log.i("AppLovinEvents", eventName + " " + parameters);
    }
}
