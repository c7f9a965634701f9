package com.ez.commerce.billing.server.model

import com.ez.commerce.utils.LogUtil
import org.json.JSONObject

/**
 * 支付请求参数数据类
 * 
 * 包含所有必需和可选字段，可以直接转换为 JSONObject。
 * 
 * @property user_id 用户 ID（必填）
 * @property os_adid 广告ID（可选，默认为 null，传入 null 时不包含在 JSON 中）
 * @property ad_id 广告ID（可选，默认为 null，传入 null 时不包含在 JSON 中）
 * @property other_os_id 其他OS ID（可选，默认为 null，传入 null 时不包含在 JSON 中）
 * @property app_version 应用版本号（必填）
 * @property package_name 应用包名（必填）
 * @property country 国家代码，例如 "US"（可选，默认为 null，传入 null 时不包含在 JSON 中）
 * @property session_id 会话 ID（必填）
 * @property lang 系统默认ui语言（必填）
 * @property dpi 屏幕密度（可选，默认为 null，传入 null 时不包含在 JSON 中）
 * @property screen_inch 屏幕尺寸（英寸，可选，默认为 null，传入 null 时不包含在 JSON 中）
 * @property screen_wh 屏幕宽高（像素，可选，默认为 null，传入 null 时不包含在 JSON 中）
 * @property phone_model 设备型号（可选，默认为 null，传入 null 时不包含在 JSON 中）
 * @property os 操作系统（可选，默认为 null，传入 null 时不包含在 JSON 中）
 * @property sys_version Android 系统版本（必填）
 * @property push_permission 通知权限，默认为 null，表示未设置（可选，传入 null 时不包含在 JSON 中）
 * @property user_level 用户等级（可选，默认为 null，传入 null 时不包含在 JSON 中）
 * @property push_test_tag 推送配置标签（可选，默认为 null，传入 null 时不包含在 JSON 中）
 * @property first_revenue 首次收入（可选，默认为 null，传入 null 时不包含在 JSON 中）
 * @property phone_total_ram 设备总内存（可选，默认为 null，传入 null 时不包含在 JSON 中）
 */
data class BillingRequestParam(
    var user_id: String,
    var os_adid: String? = null,
    var ad_id: String? = null,
    var other_os_id: String? = null,
    var app_version: Int,
    var package_name: String,
    var country: String? = null,
    var session_id: String,
    var lang: String,
    var dpi: String? = null,
    var screen_inch: String? = null,
    var screen_wh: String? = null,
    var phone_model: String? = null,
    var os: String? = null,
    var sys_version: String,
    var push_permission: Boolean? = null, // 默认为null，表示未设置
    var user_level: String? = null, // 默认为null
    var push_test_tag: String? = null, // 默认为null
    var first_revenue: Double? = null, // 默认为null
    var phone_total_ram: Double? = null // 默认为null
) {
    /**
     * 转换为 JSON 对象
     * @return JSONObject 包含所有非空参数
     */
    fun toJSONObject(): JSONObject {
        val json = JSONObject()
        // Any exception is logged and swallowed. Keys written before it stay, later ones are
        // skipped, and the partial object is still returned, never null.
        try {
            json.put("user_id", user_id)
            // Null optional fields are left out entirely rather than written as JSON null, while
            // required fields are always written.
            os_adid?.let { json.put("os_adid", it) }
            ad_id?.let { json.put("ad_id", it) }
            other_os_id?.let { json.put("other_os_id", it) }
            // Written as a JSON number, not a string.
            json.put("app_version", app_version)
            json.put("package_name", package_name)
            country?.let { json.put("country", it) }
            json.put("session_id", session_id)
            json.put("lang", lang)
            dpi?.let { json.put("dpi", it) }
            screen_inch?.let { json.put("screen_inch", it) }
            screen_wh?.let { json.put("screen_wh", it) }
            phone_model?.let { json.put("phone_model", it) }
            os?.let { json.put("os", it) }
            json.put("sys_version", sys_version)
            // A missing key means not set, while false is still written explicitly.
            push_permission?.let { json.put("push_permission", it) }
            user_level?.let { json.put("user_level", it) }
            push_test_tag?.let { json.put("push_test_tag", it) }
            // org.json rejects NaN and infinite doubles, so such a value throws here and both
            // first_revenue and phone_total_ram are dropped.
            first_revenue?.let { json.put("first_revenue", it) }
            phone_total_ram?.let { json.put("phone_total_ram", it) }
        } catch (e: Exception) {
            LogUtil.e("BillingRequestParam", "toJSONObject error", e)
        }
        return json
    }
}
