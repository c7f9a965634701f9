/*
 * Holds the interstitial-replacement switch and percentage, parsed from JSON with defaults of off
 * and 1.0.
 */
package app.adconfig

import org.json.JSONObject

/** 插屏替换激励配置 */
data class InterReplaceConfig(
    val switch: Int = 0,
    val replacePercentage: Double = 1.0
) {
    fun isSwitchOn(): Boolean = switch == 1

    object InterReplaceConfigParser {
        fun parse(json: JSONObject): InterReplaceConfig {
            return InterReplaceConfig(
                switch = json.optInt("switch", 0),
                replacePercentage = json.optDouble("replace_percentage", 1.0).coerceIn(0.0, 1.0)
            )
        }
    }
}
