/*
 * Holds the app and device attributes sent with a request and turns them into a flat JSON object
 * with snake_case keys. toString goes through toJSONObject, so logging an instance or
 * concatenating it into a string yields that JSON rather than the usual data-class text.
 */
package app.net2

import com.ez.commerce.utils.LogUtil
import org.json.JSONObject

data class RequestParam (
    var packageName : String,
    var appVersion : Int,
    var appVersionName : String,//应用版本
    var mobileId : String,
    var gaid : String,//谷歌ID
    var androidId : String,
    var os : Int,
    var osVersion : String,
    var appRawVersion:Int,//原始版本号
    var phoneModel:String,//系统型号
    var screenInch:Double,//屏幕尺寸
    var screenWH:String,//屏幕宽高
    var dpi:Int,//屏幕像素密度
    var upgradeUser:Boolean,//是否升级用户
    var country:String,//国家
    var lang:String,//用户语言
    var installDays:Int,
    var firstDate:Long,
    var netType:String,
    var macMd5:String,
    var imeiMd5:String,
    var userPushTestTag:String,
    var userLevel:String
) {


    /**
     * No-arg constructor fills placeholders so callers can set real values one field at a time: -1
     * for unknown numbers, empty strings, false for upgradeUser and 0 for firstDate, while os
     * starts at 1 and userLevel at "0".
     */
    constructor() : this(
        "",
        -1,
        "",
        "",
        "",
        "",
        1,
        "",
        -1,
        "",
        -1.0,
        "",
        -1,
        false,
        "",
        "",
        -1,
        0,
        "",
        "",
        "",
        "",
        "0"
    )

    /**
     * Replaces the data-class toString only; equals, hashCode and copy still use every field.
     */
    override fun toString(): String {
        return toJSONObject().toString()
    }

    fun toJSONObject(): JSONObject {
        val jsonObject = JSONObject()
        // put throws for a NaN or infinite screenInch; the catch then logs it and returns only the
        // keys put before the failure, so screen_wh, dpi and every later key would be missing.
        try {
            jsonObject.put("package_name", packageName)
            jsonObject.put("app_version", appVersion)
            jsonObject.put("app_version_name", appVersionName)
            jsonObject.put("mobile_id", mobileId)
            jsonObject.put("gaid", gaid)
            jsonObject.put("android_id", androidId)
            jsonObject.put("os", os)
            jsonObject.put("os_version", osVersion)
            jsonObject.put("app_raw_version", appRawVersion)
            jsonObject.put("phone_model", phoneModel)
            jsonObject.put("screen_inch", screenInch)
            jsonObject.put("screen_wh", screenWH)
            jsonObject.put("dpi", dpi)
            jsonObject.put("upgrade_user", upgradeUser)
            jsonObject.put("country", country)
            jsonObject.put("lang", lang)
            jsonObject.put("install_days", installDays)
            jsonObject.put("first_date", firstDate)
            jsonObject.put("net_type", netType)
            jsonObject.put("mac_md5", macMd5)
            jsonObject.put("imei_md5", imeiMd5)
            // The key is pushtest_tag, not a snake_case form of the field name.
            jsonObject.put("pushtest_tag", userPushTestTag)
            jsonObject.put("user_level", userLevel)
        } catch (e: Exception) {
            LogUtil.e("RequestParam", "toJSONObject error", e)
        }
        return jsonObject
    }


}
