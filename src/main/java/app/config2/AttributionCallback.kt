/*
 * Turns the HTTP response into one Boolean for the callback. A blank content, an empty
 * DESUtil.decrypt result, unparsable JSON or a request failure all report false. Only a parsed
 * object's success_attribution value can report true.
 */
package app.config2

import app.net2.ResponseBean
import com.ez.commerce.net.HttpUtils
import com.ez.commerce.utils.DESUtil
import com.ez.commerce.utils.LogUtil
import org.json.JSONObject

class AttributionCallback(private val callback: (Boolean) -> Unit) : HttpUtils.OkHttpCallback<ResponseBean> {
    override fun onSuccess(result: ResponseBean) {
        val content = result.content
        if (content.isNullOrBlank()) {
            LogUtil.e("ConfigManager", "checkAttributionCallback onSuccess, but content is blank")
            callback.invoke(false) // 接口调用成功，直接返回结果
            return
        }
        val decrypt = DESUtil.decrypt(content)
        LogUtil.i("ConfigManager", "parse json = $decrypt")
        if (decrypt.isNullOrEmpty()) {
            callback.invoke(false)
            return
        }
        try {
            val jsonObject = JSONObject(decrypt)
            // optBoolean yields false when the key is missing or cannot be converted to a boolean,
            // so an absent flag is reported as failure.
            callback.invoke(jsonObject.optBoolean("success_attribution"))
        } catch (e: Exception) {
            LogUtil.e("ConfigManager", "parse error", e)
            callback.invoke(false)
        }
    }

    override fun onFailure(e: Exception) {
        LogUtil.e("ConfigManager", "checkAttributionCallback onFailure", e)
        callback.invoke(false) // 接口调用失败，直接返回结果
    }
}
