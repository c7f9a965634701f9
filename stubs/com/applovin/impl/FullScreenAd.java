// Stand-in full-screen MAX ad: loads through StandInAds; a show displays, pays revenue, rewards (rewarded) and closes.
package com.applovin.impl;

import android.app.Activity;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

public abstract class FullScreenAd {
    private final String adUnitId;
    private final String format;
    protected MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ad;

    protected FullScreenAd(String adUnitId, String format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) { revenueListener = listener; }

    public boolean isReady() { return ad != null; }

    public void loadAd() {
        StandInAds.load(adUnitId, format, new StandInAds.LoadResult() {
            @Override public void loaded(MaxAd loaded) {
                ad = loaded;
                if (listener != null) listener.onAdLoaded(loaded);
            }

            @Override public void failed(MaxError error) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
            }
        });
    }

    public void showAd(Activity activity) {
        MaxAd shown = ad;
        if (shown == null) return;
        ad = null;
        // Display, revenue and hide all follow at once with no user action, while MAX hides the ad
        // only when the user closes it.
        StandInAds.post(() -> {
            if (listener != null) listener.onAdDisplayed(shown);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(shown);
            onShown(shown);
            if (listener != null) listener.onAdHidden(shown);
        });
    }

    protected void onShown(MaxAd ad) { }
}
