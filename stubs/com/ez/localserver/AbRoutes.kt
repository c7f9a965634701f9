// Local server replacement: remote config, attribution, the new AB traffic and confirm, and the Sensors AB server, from the data file.
package com.ez.localserver

import org.json.JSONArray
import org.json.JSONObject

object AbRoutes : RouteSet {
    /** The experiments the AB traffic hands out, from the data file (a fresh array each call). */
    fun experiments(): JSONArray = LocalServer.data("ab_traffic").optJSONArray("experiments") ?: JSONArray()

    override fun register() {
        // The project's config: a list of {function_module, action}.
        LocalServer.route("/sp/api/ez/config/server") { request ->
            val config = LocalServer.data("config").optJSONArray(request.query["project_id"].orEmpty())
            if (config == null) Reply.bean(40400, "unknown project") else Reply.ok(config)
        }
        LocalServer.route("/sp/api/ez/attribution/info") {
            Reply.ok(JSONObject().put("success_attribution", LocalServer.data("attribution").optBoolean("success_attribution")))
        }
        LocalServer.route("/api/app/ab/traffic") {
            Reply.ok(experiments())
        }
        // Takes a confirmation only for a variant the traffic hands out.
        LocalServer.route("/api/app/ab/variant/confirm") { request ->
            val body = request.json()
            val experiments = experiments()
            val known = (0 until experiments.length()).map { experiments.getJSONObject(it) }.any {
                it.optString("experimentId") == body.optString("experimentId") &&
                    it.optString("variantId") == body.optString("variantId")
            }
            if (known) Reply.ok() else Reply.bean(40401, "unknown variant")
        }
        // Sensors AB: {"custom_properties": {...}} in, {"results": {name: value}} out.
        LocalServer.route("/abtest") { request ->
            request.json()
            Reply.json(JSONObject().put("results", LocalServer.data("sensors_ab")))
        }
    }
}
