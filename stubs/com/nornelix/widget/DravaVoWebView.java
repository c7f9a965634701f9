// Stand-in for the ad SDK's ad WebView (not served): its ad type, the close and the actions the MRAID bridge hands it.
package com.nornelix.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

public class DravaVoWebView extends WebView {
    /** 1 = inline (banner), 3 = interstitial. */
    private final int adType;

    public DravaVoWebView(Context context, int adType) {
        super(context);
        this.adType = adType;
    }

    public int getAdType() {
        return adType;
    }

    /** Takes the ad off the screen. */
    public void closeAd() {
        post(() -> {
            if (getParent() instanceof ViewGroup) {
                ((ViewGroup) getParent()).removeView(this);
            }
        });
    }

    /** Opens the URL an MRAID call carries in the app that handles it. */
    public void handleAction(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignore) {
            // No app handles it.
        }
    }
}
