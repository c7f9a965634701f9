/*
 * Holds one cached event in two places: the reporting fields sit inside a JSONObject and are read
 * and written through typed properties, while id, cacheFlag, priority and uploadDone are plain
 * fields outside it. ServerCacheRecordItem converts between this object and a Room row.
 */
package app.cache.db

import org.json.JSONObject

/**
 * 使用 JSON 承载字段，提供强类型访问器。
 */
class RecordBean() {
    /**
     * Backing store for every JSON-backed property; toString serializes only this object, so the
     * plain fields never appear in that output.
     */
    val json: JSONObject = JSONObject()

    //有值，说明在数据库里
    var id = -1L
    var cacheFlag = false

    //优先级
    var priority = 1

    //是否上传完成
    var uploadDone = false

    /**
     * optString returns "" when the key is absent. Under org.json, putting null removes the key.
     */
    var attributeValue: String?
        get() = json.optString("attribute_value")
        set(value) {
            json.put("attribute_value", value)
        }

    var phoneRemainingRam: Double
        get() = json.optDouble("phone_remaining_ram", 0.0)
        set(value) {
            json.put("phone_remaining_ram", value)
        }

    var clientLogTime: Long
        get() = json.optLong("client_log_time")
        set(value) {
            json.put("client_log_time", value)
        }

    var clientCache: Boolean
        get() = json.optBoolean("client_cache")
        set(value) {
            json.put("client_cache", value)
        }

    var clientCacheReason: String
        get() = json.optString("cache_reason")
        set(value) {
            json.put("cache_reason", value)
        }

    var event: String
        get() = json.optString("event")
        set(value) {
            json.put("event", value)
        }

    var eventType: String
        get() = json.optString("event_type")
        set(value) {
            json.put("event_type", value)
        }

    var netType: String
        get() = json.optString("net_type")
        set(value) {
            json.put("net_type", value)
        }

    /**
     * -1 is the unsaved marker from the id initializer, so a bean read back from the table reports
     * true.
     */
    fun hasId(): Boolean = id != -1L
    fun markUploaded() {
        this.uploadDone = true
    }

    override fun toString(): String = json.toString()

    companion object {
        // Presets cache_reason to "", so the key is present in the JSON even if the caller never
        // sets a reason.
        fun newRecordBean(): RecordBean = RecordBean().apply {
            clientCacheReason = ""
        }
    }

}
