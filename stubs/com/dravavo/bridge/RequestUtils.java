// Stand-in for the ad SDK's request helpers (not served): request ids, network type and the request URL.
package com.dravavo.bridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.util.UUID;

public final class RequestUtils {
    private static final String AD_REQUEST_URL = "http://127.0.0.1/ad/request";

    private RequestUtils() {
    }

    public static String generateRequestId() {
        return UUID.randomUUID().toString();
    }

    /** The ConnectivityManager type of the active network, or -1 when there is none. */
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info == null || !info.isConnected() ? -1 : info.getType();
    }

    public static String buildSignedUrl(Context context, String unitId, String requestId, int adType, int netType) {
        return Uri.parse(AD_REQUEST_URL).buildUpon()
                .appendQueryParameter("app", context.getPackageName())
                .appendQueryParameter("unit", unitId)
                .appendQueryParameter("request_id", requestId)
                .appendQueryParameter("ad_type", String.valueOf(adType))
                .appendQueryParameter("net", String.valueOf(netType))
                .build().toString();
    }
}
