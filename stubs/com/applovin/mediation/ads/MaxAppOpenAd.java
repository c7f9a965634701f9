// Stand-in for AppLovin MAX's app open ad.
package com.applovin.mediation.ads;

import com.applovin.impl.FullScreenAd;
import com.applovin.mediation.MaxAdListener;

public class MaxAppOpenAd extends FullScreenAd {
    public MaxAppOpenAd(String adUnitId) {
        super(adUnitId, "APP_OPEN");
    }

    public void setListener(MaxAdListener listener) { this.listener = listener; }

    public void showAd() { showAd(null); }
}
