// Stand-in for AppLovin's SDK settings; extra parameters "fail_loads" (count) and "revenue" steer the stand-in's ads.
package com.applovin.sdk;

import android.net.Uri;
import java.util.HashMap;
import java.util.Map;

public class AppLovinSdkSettings {
    private final Map<String, String> extras = new HashMap<>();
    private final TermsAndPrivacyPolicyFlowSettings flowSettings = new TermsAndPrivacyPolicyFlowSettings();
    private String userIdentifier;
    private boolean verbose;

    public void setUserIdentifier(String id) { userIdentifier = id; }
    /**
     * Only stored, since nothing here reads it, whereas AppLovin then logs verbosely.
     */
    public void setVerboseLogging(boolean enabled) { verbose = enabled; }
    /**
     * Does nothing, whereas AppLovin turns on its creative debugger.
     */
    public void setCreativeDebuggerEnabled(boolean enabled) { }
    public TermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() { return flowSettings; }

    public synchronized void setExtraParameter(String key, String value) { extras.put(key, value); }
    public synchronized String getExtraParameter(String key) { return extras.get(key); }

    public static class TermsAndPrivacyPolicyFlowSettings {
        private boolean enabled;
        private Uri privacyPolicyUri;
        private Uri termsOfServiceUri;

        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public void setPrivacyPolicyUri(Uri uri) { privacyPolicyUri = uri; }
        public void setTermsOfServiceUri(Uri uri) { termsOfServiceUri = uri; }
    }
}
