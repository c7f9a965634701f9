// Stand-in for AppLovin MAX's banner view: a loaded banner pays its revenue (its impression) while auto-refresh runs.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.FrameLayout;
import com.applovin.impl.StandInAds;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final Map<String, String> extras = new HashMap<>();
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd ad;
    private boolean impressed;
    private boolean autoRefresh = true;
    private String placement;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) { this.listener = listener; }
    public void setRevenueListener(MaxAdRevenueListener listener) { revenueListener = listener; }
    public void setExtraParameter(String key, String value) { extras.put(key, value); }
    public void setPlacement(String placement) { this.placement = placement; }

    public void stopAutoRefresh() { autoRefresh = false; }

    /**
     * Pays revenue only if this ad has not paid yet, and no timer ever reloads the banner, unlike
     * MAX, whose banners refresh on a timer while auto-refresh is on.
     */
    public void startAutoRefresh() {
        autoRefresh = true;
        impress();
    }

    public void loadAd() {
        StandInAds.load(adUnitId, "BANNER", new StandInAds.LoadResult() {
            @Override public void loaded(MaxAd loaded) {
                ad = loaded;
                impressed = false;
                if (listener != null) listener.onAdLoaded(loaded);
                impress();
            }

            @Override public void failed(MaxError error) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
            }
        });
    }

    private void impress() {
        if (ad == null || impressed || !autoRefresh || getParent() == null) return;
        impressed = true;
        if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
    }
}
