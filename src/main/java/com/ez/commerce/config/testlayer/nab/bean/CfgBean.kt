/*
 * Gson-mapped record of one experiment setting: its experiment and variant, one key-value pair,
 * and whether it needs confirmation.
 */
package com.ez.commerce.config.testlayer.nab.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class CfgBean(
    @SerializedName("experimentId") val experimentId: String,
    @SerializedName("variantId") val variantId: String,
    @SerializedName("key") val key: String,
    @SerializedName("value") val value: String,
    @SerializedName("needConfirmation") val needConfirmation: Boolean,
)
