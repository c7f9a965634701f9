/*
 * Room entity for a cached attribution event: its name, its parameters as JSON text, and when it
 * was created. Factory.create flattens a Bundle into that JSON, and toBundle rebuilds a Bundle
 * from it. Values only partly survive this round trip.
 */
package app.firebase

import android.os.Bundle
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.ez.commerce.utils.LogUtil
import org.json.JSONObject

@Entity(tableName = "google_attribution_event")
data class GoogleAttributionEvent constructor(
    @PrimaryKey(autoGenerate = true) @ColumnInfo val id: Long,
    @ColumnInfo val eventName: String,
    @ColumnInfo val paramsJson: String,
    @ColumnInfo val createTime: Long,
) {
    /**
     * Passing id 0 lets Room's autoGenerate assign the key on insert. The creation time is stamped
     * here.
     */
    constructor(eventName: String, paramsJson: String) : this(
        0,
        eventName,
        paramsJson,
        System.currentTimeMillis()
    )

    object Factory {
        fun create(eventName: String, params: Bundle): GoogleAttributionEvent {
            val jsonObject = JSONObject()
            try {
                jsonObject.apply {
                    params.keySet().forEach {
                        // A Float is stored as a double and comes back as a Double. A null value
                        // becomes the string "null". Any other type is stored as its toString, so
                        // it comes back as a String.
                        when (val value = params[it]) {
                            is String -> put(it, value)
                            is Int -> put(it, value)
                            is Long -> put(it, value)
                            is Double -> put(it, value)
                            is Float -> put(it, value.toDouble())
                            is Boolean -> put(it, value)
                            else -> put(it, value.toString())
                        }
                    }
                }
            } catch (e: Exception) {
                // If a put fails, the keys added before it are kept and the event is still
                // created.
                LogUtil.e("GoogleAttributionEventCache", "bundleToJson error", e)
            }
            return GoogleAttributionEvent(eventName, jsonObject.toString())
        }
    }

    fun toBundle(): Bundle {
        // This parse sits outside the try, so malformed paramsJson throws to the caller instead of
        // being logged.
        val jsonObject = JSONObject(paramsJson)
        return Bundle().apply {
            try {
                jsonObject.keys().forEach {
                    // org.json reads integral numbers back as Int when they fit in an int. A Long
                    // such as 5L therefore returns through putInt, not putLong.
                    when (val value = jsonObject[it]) {
                        is String -> putString(it, value)
                        is Int -> putInt(it, value)
                        is Long -> putLong(it, value)
                        is Double -> putDouble(it, value)
                        is Boolean -> putBoolean(it, value)
                        else -> putString(it, value.toString())
                    }
                }
            } catch (e: Exception) {
                LogUtil.e("GoogleAttributionEventCache", "jsonToBundle error", e)
            }
        }
    }

    override fun toString(): String =
        "GoogleAttributionEventCache(id=$id, eventName=$eventName, paramsJson=$paramsJson, createTime=$createTime)"
}
