// Local server replacement: the request as the server stored it, and its replies in the backend's protocol.
package com.ez.localserver

import com.ez.commerce.utils.DESUtil
import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject
import java.net.URLDecoder

class Request(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    /** Header names in lower case. */
    val headers: Map<String, String>,
    val body: String,
    val remoteAddress: String,
) {
    /** The fields of a form body, else of the query. */
    val form: Map<String, String>
        get() = if (headers["content-type"].orEmpty().startsWith("application/x-www-form-urlencoded")) parse(body) else query

    /** The decrypted "mobile" value of the query parameter or the header, or null when absent or not DES text. */
    val mobile: JSONObject?
        get() = (query["mobile"] ?: headers["mobile"])?.let { DESUtil.decrypt(it) }?.let { runCatching { JSONObject(it) }.getOrNull() }

    fun json(): JSONObject = JSONObject(body)

    companion object {
        fun of(exchange: HttpExchange) = Request(
            exchange.requestMethod,
            exchange.requestURI.path,
            parse(exchange.requestURI.rawQuery.orEmpty()),
            exchange.requestHeaders.mapNotNull { (k, v) -> v.firstOrNull()?.let { k.lowercase() to it } }.toMap(),
            exchange.requestBody.use { String(it.readBytes(), Charsets.UTF_8) },
            exchange.remoteAddress.address.hostAddress,
        )

        private fun parse(text: String): Map<String, String> = text.split('&').filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            val key = if (i < 0) it else it.substring(0, i)
            val value = if (i < 0) "" else it.substring(i + 1)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
    }
}

class Reply(val status: Int, val body: String, val contentType: String = "application/json; charset=utf-8") {
    companion object {
        fun text(body: String, status: Int = 200) = Reply(status, body, "text/plain; charset=utf-8")

        fun json(json: JSONObject, status: Int = 200) = Reply(status, json.toString())

        /** The backend's answer: {code, message, content}, the content DES-encrypted as the client expects. */
        fun bean(code: Int, message: String, content: Any? = null) = json(
            JSONObject().put("code", code).put("message", message)
                .put("content", content?.let { DESUtil.encrypt(it.toString()) } ?: "")
        )

        /** A successful backend answer (code 20000). */
        fun ok(content: Any? = null) = bean(20000, "success", content)
    }
}
