// Stand-in for AppLovin MAX's loaded ad.
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;

public interface MaxAd {
    double getRevenue();
    String getNetworkName();
    String getAdUnitId();
    String getPlacement();
    MaxNativeAd getNativeAd();
}
