// Stand-in for AppLovin MAX's native ad view: inflates the binder's layout; render fills its text views.
package com.applovin.mediation.nativeAds;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MaxNativeAdView extends FrameLayout {
    final MaxNativeAdViewBinder binder;

    public MaxNativeAdView(MaxNativeAdViewBinder binder, Activity activity) {
        super(activity);
        this.binder = binder;
        LayoutInflater.from(activity).inflate(binder.layoutResourceId, this, true);
    }

    /**
     * Binds only the four text assets and the call-to-action click, while MAX also fills the icon,
     * media, options and star-rating views.
     */
    void fill(MaxNativeAd ad, View.OnClickListener onClick) {
        setText(binder.titleTextViewId, ad.getTitle());
        setText(binder.bodyTextViewId, ad.getBody());
        setText(binder.advertiserTextViewId, ad.getAdvertiser());
        setText(binder.callToActionButtonId, ad.getCallToAction());
        View cta = findViewById(binder.callToActionButtonId);
        if (cta != null) cta.setOnClickListener(onClick);
    }

    private void setText(int id, String text) {
        View v = id == 0 ? null : findViewById(id);
        if (v instanceof TextView) ((TextView) v).setText(text);
    }
}
