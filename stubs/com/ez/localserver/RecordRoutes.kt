// Local server replacement: the backend's event records (BASE_URL /sp/api/ez/action/collect and .../batch).
package com.ez.localserver

import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

object RecordRoutes : RouteSet {
    /** Every record taken, oldest first, each with the device fields of its batch. */
    val records = CopyOnWriteArrayList<JSONObject>()

    override fun register() {
        // One record: {"event": ..., device and event fields}.
        LocalServer.route("/sp/api/ez/action/collect") { request ->
            val record = request.json()
            if (record.optString("event").isEmpty()) return@route Reply.bean(40000, "no event")
            records.add(record)
            Reply.ok(JSONObject().put("count", 1))
        }
        // A batch: the device fields once and "log_detail_list" with the event fields of each record.
        LocalServer.route("/sp/api/ez/action/collect/batch") { request ->
            val body = request.json()
            val list = body.optJSONArray("log_detail_list")
            body.remove("log_detail_list")
            when {
                list == null || list.length() == 0 -> Reply.bean(40000, "no records")
                (0 until list.length()).any { list.getJSONObject(it).optString("event").isEmpty() } -> Reply.bean(40001, "record without event")
                else -> {
                    for (i in 0 until list.length()) {
                        val record = JSONObject(body.toString())
                        val detail = list.getJSONObject(i)
                        detail.keys().forEach { record.put(it, detail.get(it)) }
                        records.add(record)
                    }
                    Reply.ok(JSONObject().put("count", list.length()))
                }
            }
        }
    }
}
