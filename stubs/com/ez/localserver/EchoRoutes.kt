// Local server replacement: "/echo" answers, in the backend's protocol, with what it received (for the HTTP layer's tests).
package com.ez.localserver

import org.json.JSONObject

object EchoRoutes : RouteSet {
    override fun register() {
        LocalServer.route("/echo") { request ->
            Reply.ok(
                JSONObject().put("method", request.method).put("query", JSONObject(request.query))
                    .put("form", JSONObject(request.form)).put("body", request.body).put("mobile", request.mobile)
            )
        }
    }
}
