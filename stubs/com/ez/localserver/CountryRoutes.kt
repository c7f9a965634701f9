// Local server replacement: the country look-up (the HTTP layer's COUNTRY_URL), answered from the data file by the caller's IP.
package com.ez.localserver

import org.json.JSONObject

object CountryRoutes : RouteSet {
    override fun register() {
        LocalServer.route("/json") { request ->
            val ip = request.remoteAddress
            val entry = LocalServer.data("country").optJSONObject(ip)
            val answer = if (entry == null) {
                JSONObject().put("status", "fail").put("message", "reserved range")
            } else {
                entry.put("status", "success")
            }
            Reply.json(answer.put("query", ip))
        }
    }
}
