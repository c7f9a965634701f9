package com.ez.commerce.ad.config

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * 广告单元体
 */
@Keep
data class AdUnitConfig(
    @SerializedName("reward") val reward: AdUnit?,

    @SerializedName("inter") val inter: AdUnit?,

    @SerializedName("banner") val banner: BannerUnitConfig?,

    @SerializedName("native") val native: AdUnit?,

    @SerializedName("open") val open: AdUnit?,

    @SerializedName("servicetest_group") val testGroup: String?,
)
