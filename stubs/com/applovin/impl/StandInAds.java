// Stand-in ad network behind the AppLovin MAX stand-ins: loads answer on the main thread, filled unless the SDK
// settings' extra parameter "fail_loads" still counts failures; "revenue" sets each ad's revenue.
package com.applovin.impl;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.nativeAds.MaxNativeAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

public final class StandInAds {
    public interface LoadResult {
        void loaded(MaxAd ad);
        void failed(MaxError error);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandInAds() { }

    public static void post(Runnable r) {
        MAIN.post(r);
    }

    public static void load(String adUnitId, String format, LoadResult result) {
        Log.i("StandInAds", "load " + format + " " + adUnitId);
        MAIN.post(() -> {
            AppLovinSdk sdk = AppLovinSdk.peekInstance();
            AppLovinSdkSettings settings = sdk == null ? null : sdk.getSettings();
            if (settings == null) {
                result.failed(new Error(-1, "SDK not initialized"));
                return;
            }
            synchronized (settings) {
                int fails = parseInt(settings.getExtraParameter("fail_loads"));
                if (fails > 0) {
                    settings.setExtraParameter("fail_loads", String.valueOf(fails - 1));
                    result.failed(new Error(204, "No Fill"));
                    return;
                }
            }
            String revenue = settings.getExtraParameter("revenue");
            result.loaded(new Ad(adUnitId, format, revenue == null ? 0.01 : Double.parseDouble(revenue)));
        });
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static final class Ad implements MaxAd {
        private final String adUnitId;
        private final String format;
        private final double revenue;
        private final MaxNativeAd nativeAd;

        Ad(String adUnitId, String format, double revenue) {
            this.adUnitId = adUnitId;
            this.format = format;
            this.revenue = revenue;
            // Native ads carry fixed texts and a 16:9 ratio here, while MAX fills them from the
            // winning network's creative.
            this.nativeAd = "NATIVE".equals(format) ? new MaxNativeAd("Stand-in ad", "Stand-in ad body", "Stand-in", "Open", 4.5, 16f / 9f) : null;
        }

        @Override public double getRevenue() { return revenue; }
        /**
         * Always "AppLovin" here, whereas a MAX ad names the mediated network that filled it.
         */
        @Override public String getNetworkName() { return "AppLovin"; }
        @Override public String getAdUnitId() { return adUnitId; }
        /**
         * Always null here, while MAX returns the placement given to the ad when it is shown.
         */
        @Override public String getPlacement() { return null; }
        @Override public MaxNativeAd getNativeAd() { return nativeAd; }

        @Override
        public String toString() {
            return "MaxAd{adUnitId=" + adUnitId + ", format=" + format + ", networkName=AppLovin, thirdPartyAdPlacementId=" + adUnitId + "_" + format.toLowerCase() + ", revenue=" + revenue + "}";
        }
    }

    public static final class Error implements MaxError {
        private final int code;
        private final String message;

        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override public int getCode() { return code; }
        @Override public String getMessage() { return message; }
        @Override public MaxAdWaterfallInfo getWaterfall() { return null; }
        @Override public int getMediatedNetworkErrorCode() { return 0; }
        @Override public String getMediatedNetworkErrorMessage() { return ""; }
    }
}
