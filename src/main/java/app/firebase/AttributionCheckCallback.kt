/*
 * Turns the server's reply to the Google attribution check into an integer flag and passes it to
 * the callback. The reply content is decrypted and parsed. A blank reply, empty decrypted text, a
 * parse error or a network failure all report 0.
 */
package app.firebase

import app.net2.ResponseBean
import util.LogFormat
import com.ez.commerce.net.HttpUtils
import com.ez.commerce.utils.DESUtil
import com.ez.commerce.utils.LogUtil

class AttributionCheckCallback(private val callback: (Int) -> Unit) :
    HttpUtils.OkHttpCallback<ResponseBean> {
    override fun onSuccess(result: ResponseBean) {
        val data = result.content
        if (data == null || data.isBlank()) {
            LogUtil.e(
                "FirebaseUtil",
                "checkGoogleAttributionEventEnabled onSuccess, but content is blank"
            )
            callback.invoke(0)
            return
        }
        // The content is decrypted with DESUtil before parsing. A null or empty result is treated
        // like blank content.
        val json: String? = DESUtil.decrypt(data)
        LogFormat.log("checkGoogleAttributionEventEnabled parse json = ", json, LogUtil, "FirebaseUtil")
        if (json.isNullOrEmpty()) {
            callback.invoke(0)
            return
        }
        try {
            // Decrypted "1" gives 1. Text such as "true" or " 1" makes toInt throw, so the
            // callback gets 0.
            callback.invoke(json.toInt())
        } catch (e: Exception) {
            LogUtil.e("FirebaseUtil", "checkGoogleAttributionEventEnabled parse error", e)
            callback.invoke(0)
        }
    }

    override fun onFailure(t: Exception) {
        LogUtil.e("FirebaseUtil", "checkGoogleAttributionEventEnabled onFailure", t)
        // Only the network-failure path resets FirebaseUtil's checking state before reporting 0;
        // the success-path fallbacks do not.
        FirebaseUtil.resetAttributionChecking()
        callback.invoke(0)
    }
}
