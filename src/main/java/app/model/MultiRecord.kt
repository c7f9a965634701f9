/*
 * Bundles the device details once with a list of event records and turns them into a single JSON
 * object. toJSONObject writes the device fields at the top level and puts each record's
 * toBatchJSONObject output into log_detail_list, so device fields are not repeated per event.
 */
package app.model

import com.ez.commerce.utils.LogUtil
import org.json.JSONArray
import org.json.JSONObject

class MultiRecord {
    var packageName = ""
    var appVersion = -1
    var appRawVersion = -1
    var appVersionName = ""
    var mobileId = ""
    var os = 1
    var osVersion = ""
    var phoneModel = ""
    var screenInch = -1.0
    var screenWh = ""
    var dpi = -1
    var country = ""
    var lang = ""
    var upgradeUser = false
    var firstInstall = true
    var firstDate = 0L

    /**
     * Each record adds only its event fields, and the device fields of those records are not read
     * here.
     */
    var logDetailList: List<LogRecordBean>? = null

    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        try {
            json.apply {
                put("package_name", packageName)
                put("app_version", appVersion)
                put("app_raw_version", appRawVersion)
                put("app_version_name", appVersionName)
                put("mobile_id", mobileId)
                put("os", os)
                put("os_version", osVersion)
                put("phone_model", phoneModel)
                put("screen_inch", screenInch)
                put("screen_wh", screenWh)
                put("dpi", dpi)
                // The key here is is_upgrade_user, while LogRecordBean's full JSON uses
                // upgrade_user; likewise is_first_install below.
                put("is_upgrade_user", upgradeUser)
                put("country", country)
                put("lang", lang)
                put("is_first_install", firstInstall)
                put("first_date", firstDate)
                logDetailList?.let {
                    val arr = JSONArray()
                    it.forEach { record ->
                        arr.put(record.toBatchJSONObject())
                    }
                    put("log_detail_list", arr)
                } ?: put("log_detail_list", null as JSONObject?)
            }
        } catch (e: Exception) {
            // The partly filled object is still returned on failure, so a NaN screenInch stops it
            // before screen_wh.
            LogUtil.e(TAG, "toJSONObject error", e)
        }
        return json
    }

    companion object {
        private val TAG = "MultiRecordBean"
    }
}
