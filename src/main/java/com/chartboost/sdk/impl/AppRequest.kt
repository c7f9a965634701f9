/*
 * Holds one ad request's id and location, plus mutable bid response, banner, ad unit and tracking
 * flags.
 */
package com.chartboost.sdk.impl

data class AppRequest(
    val id: Int,
    val location: String,
    var bidResponse: String?,
    var bannerData: BannerData? = null,
    var adUnit: AdUnit? = null,
    var isTrackedCache: Boolean = false,
    var isTrackedShow: Boolean = false,
)
