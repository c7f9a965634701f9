/*
 * Parses text into org.json objects without throwing, logging each failed parse, and holds one
 * shared Gson instance.
 */
package com.ez.commerce.utils

import com.google.gson.Gson
import org.json.JSONObject

object Utilktx {
    @JvmStatic
    val gson: Gson = Gson()

    /** The JSONObject of this text, or null when it is null or not a JSON object. */
    @JvmName("toJSONObjectOrNull")
    fun String?.toJSONObject(): JSONObject? =
        if (this == null) null else try {
            JSONObject(this)
        } catch (e: Exception) {
            LogUtil.e("Utilktx", "toJSONObject error:$this", e)
            null
        }

    /**
     * The extension's JvmName gives it a different JVM name from this method, so Java code can
     * call both.
     */
    @JvmStatic
    fun toJSONObject(json: String): JSONObject? = json.toJSONObject()

    /** [json] as a JSONObject, else [defJson] as one. */
    @JvmStatic
    fun safeCallForJSONObject(json: String?, defJson: String?): JSONObject? =
        json.toJSONObject() ?: defJson.toJSONObject()
}
