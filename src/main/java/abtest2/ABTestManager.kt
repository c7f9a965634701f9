/*
 * Keeps one process-wide JSON object of A/B test custom properties, which is changed in place and
 * returned by reference, so every caller sees the same instance. buildCustomProperties first fills
 * static facts (package, first-open date, versions, country, language) and then the dynamic ones.
 * getDynamicProperties refreshes only the install days and the first reward-video eCPM. A value
 * that is non-positive or blank is skipped, which leaves any earlier value for that key in place.
 */
package abtest2

import android.content.Context
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.AppUtil
import com.ez.commerce.utils.LogUtil
import app.commerce.CommercePrefs
import org.json.JSONObject
import kotlin.math.roundToInt

object ABTestManager {
    /**
     * Nothing here clears this object, so keys build up across calls.
     */
    val customProperties = JSONObject()
    var firstEcpmReported = false

    fun buildCustomProperties(context: Context): JSONObject {
        try {
            fillStaticProperties(context)
            val installDays = CommercePrefs.getInstallDays()
            if (installDays > 0) {
                customProperties.put("c_install_day", installDays)
            }

            if (!firstEcpmReported) {
                val ecpmStr = CommercePrefs.getFirstLoadRewardVideoEcpmString()
                val ecpm = ecpmStr.toFloatOrNull()
                if (ecpm != null) {
                    // The eCPM is stored in thousandths and rounded, so a stored "0.5" becomes
                    // 500. An empty or unparsable string leaves the key unset and the flag false,
                    // so the next call tries again.
                    customProperties.put("c_first_ecpm", (ecpm * 1000).roundToInt())
                    firstEcpmReported = true
                }
            }
        } catch (e: Exception) {
            // Failures are logged, including any thrown out of fillStaticProperties, and the
            // partly filled object is still returned.
            LogUtil.e("ABTestManager.CP", "创建ABTest全局自定义属性失败", e)
        }
        return customProperties
    }

    fun fillStaticProperties(context: Context) {
        val localPkgName = EzCommerceSdk.getServerPkgName()
        if (localPkgName.isNotBlank()) {
            customProperties.put("c_package_name", localPkgName)
        }

        val firstOpenTime = CommercePrefs.getFirstOpenTime()
        if (firstOpenTime > 0) {
            // The date is formatted in the default time zone. If formatting fails, an empty string
            // is still stored under c_first_date.
            val formattedDate = try {
                val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.ENGLISH)
                sdf.format(java.util.Date(firstOpenTime))
            } catch (e: Exception) {
                LogUtil.e("ABTestManager.CP", "格式化日期失败: $firstOpenTime", e)
                ""
            }
            customProperties.put("c_first_date", formattedDate)
        }

        val firstInstallVersion = CommercePrefs.getFirstInstallVersionCode()
        if (firstInstallVersion > 0) {
            customProperties.put("c_app_first_version", firstInstallVersion)
        }

        val currentAppVersion = AppUtil.getVersionCode(context)
        if (currentAppVersion > 0) {
            customProperties.put("c_app_version", currentAppVersion)
        }

        val telephonyCountry = CommercePrefs.getTelephonyCountry()
        if (telephonyCountry.isNotBlank()) {
            customProperties.put("c_country", telephonyCountry)
        }

        val language = AppUtil.getLanguage(context)
        if (language.isNotBlank()) {
            customProperties.put("c_lang", language)
        }
    }

    fun getDynamicProperties(): JSONObject {
        try {
            val installDays = CommercePrefs.getInstallDays()
            if (installDays > 0) {
                customProperties.put("c_install_day", installDays)
            }

            if (!firstEcpmReported) {
                val ecpmStr = CommercePrefs.getFirstLoadRewardVideoEcpmString()
                val ecpm = ecpmStr.toFloatOrNull()
                if (ecpm != null) {
                    customProperties.put("c_first_ecpm", (ecpm * 1000).roundToInt())
                    firstEcpmReported = true
                }
            }
        } catch (e: Exception) {
            LogUtil.e("ABTestManager.CP", "创建ABTest动态自定义属性失败", e)
        }
        return customProperties
    }
}
