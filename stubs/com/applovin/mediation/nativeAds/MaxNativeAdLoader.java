// Stand-in for AppLovin MAX's native ad loader: loads through StandInAds; render fills the view and pays revenue.
package com.applovin.mediation.nativeAds;

import com.applovin.impl.StandInAds;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

public class MaxNativeAdLoader {
    private final String adUnitId;
    private MaxNativeAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxNativeAdLoader(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { revenueListener = listener; }

    /**
     * This stub never calls onNativeAdExpired, unlike MAX, which tells the listener when a loaded
     * native ad expires.
     */
    public void loadAd() {
        StandInAds.load(adUnitId, "NATIVE", new StandInAds.LoadResult() {
            @Override public void loaded(MaxAd ad) {
                if (listener != null) listener.onNativeAdLoaded(null, ad);
            }

            @Override public void failed(MaxError error) {
                if (listener != null) listener.onNativeAdLoadFailed(adUnitId, error);
            }
        });
    }

    public boolean render(MaxNativeAdView view, MaxAd ad) {
        MaxNativeAd nativeAd = ad == null ? null : ad.getNativeAd();
        if (nativeAd == null || nativeAd.isExpired()) return false;
        view.fill(nativeAd, v -> {
            if (listener != null) listener.onNativeAdClicked(ad);
        });
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        return true;
    }

    public void destroy(MaxAd ad) {
        MaxNativeAd nativeAd = ad == null ? null : ad.getNativeAd();
        if (nativeAd != null) nativeAd.expire();
    }
}
