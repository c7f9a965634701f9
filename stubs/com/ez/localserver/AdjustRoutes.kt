// Local server replacement: the Adjust adid upload (/sp/api/ez/v1/adjust/match), kept per adid with its device ids.
package com.ez.localserver

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object AdjustRoutes : RouteSet {
    private val matches = ConcurrentHashMap<String, JSONObject>()

    override fun register() {
        LocalServer.route("/sp/api/ez/v1/adjust/match") { request ->
            val adId = request.query["ad_id"].orEmpty()
            if (adId.isEmpty()) return@route Reply.bean(40000, "ad_id missing")
            val match = JSONObject()
                .put("ad_id", adId)
                .put("advertising_id", request.query["advertising_id"].orEmpty())
                .put("app_instance_id", request.query["app_instance_id"].orEmpty())
            matches[adId] = match
            Reply.ok(match)
        }
    }
}
