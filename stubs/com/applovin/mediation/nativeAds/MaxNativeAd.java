// Stand-in for AppLovin MAX's native ad assets.
package com.applovin.mediation.nativeAds;

/**
 * Holds only text, rating and aspect ratio, while AppLovin's native ad also carries icon and media
 * views.
 */
public class MaxNativeAd {
    private final String title;
    private final String body;
    private final String advertiser;
    private final String callToAction;
    private final Double starRating;
    private final float mediaContentAspectRatio;
    private boolean expired;

    public MaxNativeAd(String title, String body, String advertiser, String callToAction, Double starRating, float aspectRatio) {
        this.title = title;
        this.body = body;
        this.advertiser = advertiser;
        this.callToAction = callToAction;
        this.starRating = starRating;
        this.mediaContentAspectRatio = aspectRatio;
    }

    public String getTitle() { return title; }
    public String getBody() { return body; }
    public String getAdvertiser() { return advertiser; }
    public String getCallToAction() { return callToAction; }
    public Double getStarRating() { return starRating; }
    public float getMediaContentAspectRatio() { return mediaContentAspectRatio; }
    public boolean isExpired() { return expired; }

    void expire() { expired = true; }
}
