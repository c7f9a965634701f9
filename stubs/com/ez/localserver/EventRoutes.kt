// Local server replacement: the new event records (RECORD_URL), the Sensors data server and the Google attribution switch.
package com.ez.localserver

import org.json.JSONObject

object EventRoutes : RouteSet {
    override fun register() {
        // {"properties": {...}, "events": [...]}: takes a batch only with a user id and at least one event.
        LocalServer.route("/api/app/log/upload") { request ->
            val body = request.json()
            val events = body.optJSONArray("events")
            when {
                events == null || events.length() == 0 -> Reply.bean(40000, "no events")
                body.optJSONObject("properties")?.optString("user_id").isNullOrEmpty() -> Reply.bean(40001, "no user_id")
                else -> Reply.ok(JSONObject().put("count", events.length()))
            }
        }
        // Sensors: {"data_list": [...]}.
        LocalServer.route("/sa") { request ->
            val count = request.json().optJSONArray("data_list")?.length() ?: 0
            if (count == 0) Reply.text("no data", 400) else Reply.json(JSONObject().put("code", 0).put("count", count))
        }
        // 1 when Google attribution events are to be sent, from the data file.
        LocalServer.route("/rest/fbe/code") {
            Reply.ok(LocalServer.data("google_attribution").optInt("enabled", 0))
        }
    }
}
