// Stand-in for AppLovin MAX's rewarded ad: one instance per ad unit; the user is rewarded when the ad has shown.
package com.applovin.mediation.ads;

import android.app.Activity;
import com.applovin.impl.FullScreenAd;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends FullScreenAd {
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, "REWARDED");
    }

    /**
     * The activity is ignored here; each ad unit id maps to one instance.
     */
    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = INSTANCES.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            INSTANCES.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) { this.listener = listener; }

    @Override
    protected void onShown(MaxAd ad) {
        if (listener != null) ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() { });
    }
}
