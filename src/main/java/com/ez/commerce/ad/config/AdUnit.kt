package com.ez.commerce.ad.config

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * max广告配置
 */
@Keep
data class AdUnit(@SerializedName("max_unit") val maxUnit: String?)
