package com.ez.commerce.ad.config

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * banner广告配置
 */
@Keep
data class BannerUnitConfig(
    @SerializedName("max_unit")
    val maxUnit: String?,

    @SerializedName("refresh_cd")
    val refreshCD: Int
)
