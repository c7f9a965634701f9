/*
 * Holds country data that CountryInfoParser.fromJson parses from a JSON object string.
 */
package app.net2

import org.json.JSONObject

/**
 * 国家信息：状态、国家、国家代码与时区
 */
data class CountryInfo internal constructor(
    var status: String?,
    var country: String?,
    var countryCode: String?,
    var timeZone: String?
) {
    internal object CountryInfoParser {
        @JvmStatic
        fun fromJson(jsonString: String): CountryInfo {
            // Throws JSONException for text that is not a JSON object. optString turns missing
            // keys into "", so the parsed fields are never null.
            val jsonObject = JSONObject(jsonString)
            val status = jsonObject.optString("status")
            val country = jsonObject.optString("country")
            val countryCode = jsonObject.optString("countryCode")
            // The JSON key is "timezone" while the field is named timeZone.
            val timezone = jsonObject.optString("timezone")
            return CountryInfo(status, country, countryCode, timezone)
        }
    }
}
