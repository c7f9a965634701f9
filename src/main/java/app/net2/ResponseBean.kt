/*
 * Parses a server reply of code, message and content into a mutable bean through the nested
 * JsonParser, which returns null when the text is not a JSON object.
 */
package app.net2

import com.ez.commerce.utils.LogUtil
import org.json.JSONObject

class ResponseBean {
    var code: Int = 0
    var message: String? = ""
    var content: String? = ""

    override fun toString(): String {
        return "ResponseBean(code=$code, message=$message, content=$content)"
    }

    object JsonParser {
        fun fromJson(jsonString: String): ResponseBean? {
            try {
                val jsonObject = JSONObject(jsonString)
                val bean = ResponseBean()
                bean.apply {
                    // A missing code reads as 0, so it cannot be told apart from a real 0; a
                    // nested content object is kept as its JSON text.
                    this.code = jsonObject.optInt("code", 0)
                    this.message = jsonObject.optString("message", "")
                    this.content = jsonObject.optString("content", "")
                }
                return bean
            } catch (e: Exception) {
                LogUtil.e("ResponseBean", "fromJson error", e)
                return null
            }
        }
    }
}
