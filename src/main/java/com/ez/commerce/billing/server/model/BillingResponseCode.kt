package com.ez.commerce.billing.server.model

/**
 * Billing 服务端响应代码常量
 */
object BillingResponseCode {

    /** Bad Request */
    const val BAD_REQUEST = 40001

    /** OK */
    const val OK = 20000

    /** Server Error */
    const val SERVER_ERROR = 50001

    /**
     * 判断响应代码是否表示成功
     * @param code 响应代码
     * @return true 表示成功（20000），false 表示失败
     */
    fun isSuccess(code: Int): Boolean = code == 20000

    /**
     * 获取响应代码的描述文本
     * @param code 响应代码
     * @return 描述文本
     */
    fun getDescription(code: Int): String {
        // Only the three known codes get names. Any other, e.g. 40400, yields "Unknown code:
        // 40400".
        return when (code) {
            // 20000 equals OK, the only code isSuccess accepts.
            OK -> "OK"
            SERVER_ERROR -> "Server Error"
            BAD_REQUEST -> "Bad Request"
            else -> "Unknown code: $code"
        }
    }
}
