/*
 * Loads an AppLovin MAX native ad into memory and renders it on demand into a container the caller
 * supplies. prepareLoader creates the loader once and routes its load, fail, click and expiry
 * callbacks into the BaseAdLogic hooks. showAd builds a view from a custom layout, renders the
 * held ad into it and reports the display itself. The view is kept only through a weak reference,
 * and needNotifyLoaded decides whether a finished load messages Unity.
 */
package ad

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.ad.IAdShowCallback
import com.ez.commerce.inter.BridgeManager
import com.ez.commerce.utils.ActivityMgr
import com.ez.commerce.utils.LogUtil
import java.lang.ref.WeakReference
import res.LayoutIds
import res.ViewIds

/**
 * 原生广告展示
 */
class NativeAd(adId: String) : BaseAdLogic(AdMgr.TYPE_NATIVE, adId) {

    private var nativeAdLoader: MaxNativeAdLoader? = null

    /**
     * Weak, so this object does not keep a detached view alive; a live referent means a view is
     * still treated as on screen.
     */
    private var adView: WeakReference<MaxNativeAdView>? = null

    private var needNotifyLoaded = false

    init {
        entrance = "entrance_default_native"
    }
    override fun doLoad() {
        nativeAdLoader?.loadAd()
    }

    override fun showAd(
        entrance: String,
        callback: IAdShowCallback?,
        container: ViewGroup?,
        activity: Activity?,
        params: Map<String, Any?>?
    ) {
        super.showAd(entrance, callback, container, activity, params)
        // After the base showAd has run, a missing container or loader ends the call with only a
        // log line.
        if (container == null) {
            LogUtil.e(logTag, "container is null")
            return
        }
        val nativeAdLoader = this.nativeAdLoader
        if (nativeAdLoader == null) {
            LogUtil.e(logTag, "nativeAdLoader is null")
            return
        }
        val currentAd = this.currentAd
        if (isReady() && currentAd != null) {
            // Falls back to the Unity activity when the caller passes none; with neither, the call
            // ends here.
            val realActivity = activity ?: ActivityMgr.getUnityActivity() ?: run {
                LogUtil.e(logTag, "activity is null")
                return
            }
            // Only one native view is shown at a time; hideAdView or expiry must clear the
            // reference, or the view be collected, before another show.
            if (adView?.get() != null) {
                LogUtil.e(logTag, "nativeAdView is showing")
                return
            }

            // Cleared before rendering, so a load that finishes after this show does not message
            // Unity until the next onAdTriggered sets it again.
            needNotifyLoaded = false

            super.startShowTimer()
            val binder = MaxNativeAdViewBinder.Builder(LayoutIds.commerce_layout_native_custom_ad_view)
                .setTitleTextViewId(ViewIds.title_text_view)
                .setBodyTextViewId(ViewIds.body_text_view)
                .setAdvertiserTextViewId(ViewIds.advertiser_textView)
                .setIconImageViewId(ViewIds.icon_image_view)
                .setMediaContentViewGroupId(ViewIds.media_view_container)
                .setOptionsContentViewGroupId(ViewIds.ad_options_view)
                .setStarRatingContentViewGroupId(ViewIds.star_rating_view)
                .setCallToActionButtonId(ViewIds.cta_button)
                .build()
            val adView = MaxNativeAdView(binder, realActivity)
            val starRating = currentAd.nativeAd?.starRating
            val starRatingContentView = adView.findViewById<View>(ViewIds.star_rating_view)
            // The rating slot is shown only for a rating of at least 3.0: 4.5 shows it, while 2.9
            // or a missing rating hides it.
            starRatingContentView?.let { ratingView ->
                if (starRating == null || starRating < 3.0) {
                    ratingView.visibility = View.GONE
                } else {
                    ratingView.visibility = View.VISIBLE
                }
            }
            this.adView = WeakReference(adView)

            // The ad is rendered before the view is attached; removeAllViews drops whatever the
            // container held, including an earlier ad view.
            nativeAdLoader.render(adView, currentAd)
            container.removeAllViews()
            // The view fills the container's width and wraps its own height.
            container.addView(adView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Display is reported here directly, since the listener set in prepareLoader has no
            // display callback.
            onAdDisplayed(currentAd)
        } else {
            // Not ready means there is no ad or it has expired; an expired ad is destroyed and
            // dropped together with any shown view.
            val nativeAd = currentAd?.nativeAd
            if (nativeAd != null && nativeAd.isExpired) {
                nativeAdLoader.destroy(this.currentAd)
                clearCurrentAd()
                this.removeAdView()
            }
            LogUtil.e(logTag, "ad is not ready")
        }
    }

    /**
     * Detaches the current view, then reports the held ad as hidden; with no held ad, only the
     * view is removed.
     */
    fun hideAdView() {
        this.removeAdView()
        currentAd?.let {
            this.onAdHidden(it)
        }
    }

    override fun prepareLoader() {
        if (nativeAdLoader == null) {
            nativeAdLoader = MaxNativeAdLoader(adId)
            nativeAdLoader?.apply {
                setRevenueListener(this@NativeAd)
                setNativeAdListener(object : MaxNativeAdListener() {
                    override fun onNativeAdLoaded(nativeAdView: MaxNativeAdView?, ad: MaxAd) {
                        super.onNativeAdLoaded(nativeAdView, ad)
                        // The ad held before this load is destroyed first, and onAdLoaded below
                        // then receives the new one.
                        val previousAd = currentAd
                        if (previousAd != null) {
                            nativeAdLoader?.destroy(previousAd)
                        }
                        LogUtil.d(logTag, "onNativeAdLoaded needNotifyLoaded = $needNotifyLoaded")
                        ad.nativeAd?.let {
                            if (EzCommerceSdk.debug) {
                                val title = it.title
                                val body = it.body
                                val advertiser = it.advertiser
                                val starRating = it.starRating
                                val mediaContentAspectRatio = it.mediaContentAspectRatio
                                val callToAction = it.callToAction
                                LogUtil.d(
                                    logTag,
                                    "nativeAd title = $title, body = $body, advertiser = $advertiser, " +
                                            "starRating = $starRating, mediaContentAspectRatio = $mediaContentAspectRatio, " +
                                            "getCallToAction = $callToAction"
                                )
                            }
                        }
                        onAdLoaded(ad)
                    }

                    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
                        super.onNativeAdLoadFailed(adUnitId, error)
                        onAdLoadFailed(adUnitId, error)
                    }

                    override fun onNativeAdClicked(ad: MaxAd) {
                        super.onNativeAdClicked(ad)
                        onAdClicked(ad)
                    }

                    // Expiry destroys the held ad, clears it and detaches any shown view, the same
                    // cleanup showAd does for an expired ad.
                    override fun onNativeAdExpired(ad: MaxAd) {
                        super.onNativeAdExpired(ad)
                        nativeAdLoader?.destroy(currentAd)
                        clearCurrentAd()
                        removeAdView()
                    }
                })
            }
        }
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        super.onAdLoaded(maxAd)
        if (needNotifyLoaded) {
            BridgeManager.sendMessageToUnity("123")
        }
    }

    override val platformName: String
        get() = "mobpub_media_native"

    override val isLoaderCreated: Boolean
        get() = nativeAdLoader != null

    /**
     * True only for a held ad that has not expired: with no ad, nativeAd?.isExpired is null, and
     * null == false is false.
     */
    override fun isReady(): Boolean {
        val nativeAd = currentAd?.nativeAd
        return nativeAd?.isExpired == false
    }

    /**
     * The reference is cleared only while its view is alive; if the view was already collected,
     * the empty reference stays and get() still returns null.
     */
    private fun removeAdView() {
        adView?.get()?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            adView = null
        }
    }

    override fun onAdTriggered(entrance: String) {
        super.onAdTriggered(entrance)
        // A trigger arms the Unity message for the next completed load.
        needNotifyLoaded = true
    }

}
