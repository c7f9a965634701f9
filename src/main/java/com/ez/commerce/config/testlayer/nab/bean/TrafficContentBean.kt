/*
 * Gson-mapped traffic payload for one experiment variant; every field is nullable, so readers must
 * handle an absent ID, parameter map or confirmation flag.
 */
package com.ez.commerce.config.testlayer.nab.bean

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
internal data class TrafficContentBean(
    @SerializedName("experimentId") val experimentId: String?,
    @SerializedName("variantId") val variantId: String?,
    @SerializedName("parameters") val parameters: Map<String, String>?,
    @SerializedName("needConfirmation") val needConfirmation: Boolean?,
)
