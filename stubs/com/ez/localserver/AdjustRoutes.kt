// Local server replacement: the Adjust adid upload (/sp/api/ez/v1/adjust/match), answered with the adid and its device ids.
package com.ez.localserver

import org.json.JSONObject

object AdjustRoutes : RouteSet {
    override fun register() {
        LocalServer.route("/sp/api/ez/v1/adjust/match") { request ->
            val adId = request.query["ad_id"].orEmpty()
            if (adId.isEmpty()) return@route Reply.bean(40000, "ad_id missing")
            val match = JSONObject()
                .put("ad_id", adId)
                .put("advertising_id", request.query["advertising_id"].orEmpty())
                .put("app_instance_id", request.query["app_instance_id"].orEmpty())
            Reply.ok(match)
        }
    }
}
