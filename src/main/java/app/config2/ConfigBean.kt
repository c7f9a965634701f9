/*
 * Builds a ConfigBean from a JSON string, returning null on malformed JSON or a blank
 * function_module.
 */
package app.config2

import org.json.JSONObject

data class ConfigBean(
    val functionModule: String,
    val action: String?,
) {
    object Parser {
        fun parse(json: String): ConfigBean? {
            try {
                val jsonObj = JSONObject(json)
                val functionModule = jsonObj.optString("function_module")
                // optString gives "" for a missing key, so action is never null here despite its
                // nullable type.
                val action = jsonObj.optString("action")
                if (functionModule.isNotBlank()) {
                    return ConfigBean(functionModule, action)
                }
            } catch (e: Exception) {
                // ignore
            }
            return null
        }
    }
}
