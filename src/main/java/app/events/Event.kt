/*
 * Defines a closed set of events that are turned into flat JSON strings and parsed back from them.
 * Each subclass's toJson starts from baseJson, which writes only the numeric type code, and then
 * adds its own fields. Event.Parser.parse reads that "type" field back and hands the whole string
 * to the matching nested Parser, so each toJson and its fromJson must use the same key names.
 * Nested JSON properties are stored as an encoded string inside the outer object, not as a child
 * object.
 */
package app.events

import org.json.JSONObject

/**
 * typeCode is what parse dispatches on, so each subclass needs a distinct value that matches its
 * branch in Event.Parser; variant is set separately and is never written into the JSON.
 */
sealed class Event(
    val typeCode: Int,
    val variant: Int
) {
    /**
     * Every subclass here overrides this with a non-null String, although the base signature
     * allows null.
     */
    abstract fun toJson(): String?

    fun baseJson(): JSONObject {
        // Gives every event the shared "type" key, so a serialized event carries enough to pick
        // its parser.
        return JSONObject().apply {
            put("type", typeCode)
        }
    }

    /**
     * Round trip example: UpdateUserId("a", "b") becomes {"type":0,"moId":"a","gaId":"b"}, and
     * parse sends type 0 back to this Parser.
     */
    data class UpdateUserId(val moId: String, val gaId: String) : Event(0, 0) {
        override fun toJson(): String = baseJson().apply {
            put("moId", moId)
            put("gaId", gaId)
        }.toString()

        object Parser {
            // getString throws if "moId" or "gaId" is missing; when called through
            // Event.Parser.parse that becomes a null result.
            fun fromJson(jsonString: String): UpdateUserId {
                val json = JSONObject(jsonString)
                return UpdateUserId(
                    moId = json.getString("moId"),
                    gaId = json.getString("gaId")
                )
            }
        }
    }

    data class UpdateCountry(val country: String) : Event(1, 1) {
        override fun toJson(): String = baseJson().apply {
            put("country", country)
        }.toString()

        object Parser {
            fun fromJson(jsonString: String): UpdateCountry {
                val json = JSONObject(jsonString)
                return UpdateCountry(country = json.getString("country"))
            }
        }
    }

    data class UpdateThirdPartyId(val thirdPartyId: String) : Event(2, 2) {
        override fun toJson(): String = baseJson().apply {
            put("thirdPartyId", thirdPartyId)
        }.toString()

        object Parser {
            fun fromJson(jsonString: String): UpdateThirdPartyId {
                val json = JSONObject(jsonString)
                return UpdateThirdPartyId(thirdPartyId = json.getString("thirdPartyId"))
            }
        }
    }

    data class UpdateFirstRewardAdRevenue(val revenue: Double) : Event(3, 3) {
        override fun toJson(): String = baseJson().apply {
            // org.json's put with a double throws JSONException for NaN or infinite values, so
            // toJson fails on such a revenue.
            put("revenue", revenue)
        }.toString()

        object Parser {
            fun fromJson(jsonString: String): UpdateFirstRewardAdRevenue {
                val json = JSONObject(jsonString)
                return UpdateFirstRewardAdRevenue(revenue = json.getDouble("revenue"))
            }
        }
    }

    data class UpdatePushPermission(val isGranted: Boolean) : Event(4, 4) {
        override fun toJson(): String = baseJson().apply {
            put("isGranted", isGranted)
        }.toString()

        object Parser {
            fun fromJson(jsonString: String): UpdatePushPermission {
                val json = JSONObject(jsonString)
                return UpdatePushPermission(isGranted = json.getBoolean("isGranted"))
            }
        }
    }

    data class ProfileSetOnce(val properties: JSONObject) : Event(5, 11) {
        override fun toJson(): String = baseJson().apply {
            // The properties object is written as its own string, e.g. "properties":"{\"k\":1}",
            // so the parser must re-parse it with a second JSONObject call.
            put("properties", properties.toString())
        }.toString()

        object Parser {
            fun fromJson(jsonString: String): ProfileSetOnce {
                val json = JSONObject(jsonString)
                return ProfileSetOnce(
                    properties = JSONObject(json.getString("properties"))
                )
            }
        }
    }

    data class ProfileSet(val properties: JSONObject) : Event(6, 12) {
        override fun toJson(): String = baseJson().apply {
            put("properties", properties.toString())
        }.toString()

        object Parser {
            fun fromJson(jsonString: String): ProfileSet {
                val json = JSONObject(jsonString)
                return ProfileSet(
                    properties = JSONObject(json.getString("properties"))
                )
            }
        }
    }

    data class Track(val eventName: String, val properties: JSONObject) : Event(7, 13) {
        override fun toJson(): String = baseJson().apply {
            put("eventName", eventName)
            put("properties", properties.toString())
        }.toString()

        object Parser {
            fun fromJson(jsonString: String): Track {
                val json = JSONObject(jsonString)
                val propertiesString = json.getString("properties")

                // A literal "{}" is mapped to a fresh empty object without parsing; any other
                // string is parsed and throws if it is not a JSON object.
                val properties = if (propertiesString == "{}") {
                    JSONObject()
                } else {
                    JSONObject(propertiesString)
                }

                return Track(
                    eventName = json.getString("eventName"),
                    properties = properties
                )
            }
        }
    }

    data class TrackWithEventType(val eventType: String, val eventName: String, val properties: JSONObject, val revenue: Double?) : Event(8, 14) {
        override fun toJson(): String = baseJson().apply {
            put("eventType", eventType)
            put("eventName", eventName)
            put("properties", properties.toString())
            // With a null revenue, org.json's put removes the key instead of storing a null, so
            // the output simply has no "revenue" field.
            put("revenue", revenue)
        }.toString()

        object Parser {
            fun fromJson(jsonString: String): TrackWithEventType {
                val json = JSONObject(jsonString)
                val propertiesString = json.getString("properties")

                val properties = if (propertiesString == "{}") {
                    JSONObject()
                } else {
                    JSONObject(propertiesString)
                }

                // isNull is true both for a missing key and for an explicit JSON null, so a null
                // revenue written by toJson comes back as null here.
                return TrackWithEventType(
                    eventType = json.getString("eventType"),
                    eventName = json.getString("eventName"),
                    properties = properties,
                    revenue = if (json.isNull("revenue")) null else json.getDouble("revenue")
                )
            }
        }
    }

    /**
     * From this class on, the variant is 0 while the type code keeps counting up, so variant
     * values are not unique across subclasses.
     */
    data class UpdateAdId(val adId: String) : Event(9, 0) {
        override fun toJson(): String = baseJson().apply {
            put("adId", adId)
        }.toString()

        object Parser {
            fun fromJson(jsonString: String): UpdateAdId {
                return UpdateAdId(adId = JSONObject(jsonString).getString("adId"))
            }
        }
    }

    data class UpdateUserLevel(val userLevel: Int) : Event(10, 0) {
        override fun toJson(): String = baseJson().apply {
            put("userLevel", userLevel)
        }.toString()

        object Parser {
            fun fromJson(jsonString: String): UpdateUserLevel {
                val json = JSONObject(jsonString)
                // getInt also accepts a numeric value written in another number form, so the
                // stored field need not be a literal integer.
                return UpdateUserLevel(userLevel = json.getInt("userLevel"))
            }
        }
    }

    data class UpdatePushTestTag(val pushTestTag: String) : Event(11, 0) {
        override fun toJson(): String = baseJson().apply {
            put("pushTestTag", pushTestTag)
        }.toString()

        object Parser {
            fun fromJson(jsonString: String): UpdatePushTestTag {
                return UpdatePushTestTag(pushTestTag = JSONObject(jsonString).getString("pushTestTag"))
            }
        }
    }

    data class UpdatePhoneTotalRam(val phoneTotalRam: Double) : Event(12, 0) {
        override fun toJson(): String = baseJson().apply {
            // Like revenue, a NaN or infinite phoneTotalRam makes toJson throw.
            put("phoneTotalRam", phoneTotalRam)
        }.toString()

        object Parser {
            fun fromJson(jsonString: String): UpdatePhoneTotalRam {
                val json = JSONObject(jsonString)
                return UpdatePhoneTotalRam(phoneTotalRam = json.getDouble("phoneTotalRam"))
            }
        }
    }

    object Parser {
        // Dispatches on the "type" field; unknown types and malformed input yield null.
        fun parse(jsonString: String): Event? {
            // The string is parsed twice: once here to read "type" and again inside the chosen
            // fromJson.
            return try {
                // Example: {"type":4,"isGranted":true} goes to UpdatePushPermission, while
                // {"type":13} falls to else and returns null.
                when (JSONObject(jsonString).getInt("type")) {
                    0 -> UpdateUserId.Parser.fromJson(jsonString)
                    1 -> UpdateCountry.Parser.fromJson(jsonString)
                    2 -> UpdateThirdPartyId.Parser.fromJson(jsonString)
                    3 -> UpdateFirstRewardAdRevenue.Parser.fromJson(jsonString)
                    4 -> UpdatePushPermission.Parser.fromJson(jsonString)
                    5 -> ProfileSetOnce.Parser.fromJson(jsonString)
                    6 -> ProfileSet.Parser.fromJson(jsonString)
                    7 -> Track.Parser.fromJson(jsonString)
                    8 -> TrackWithEventType.Parser.fromJson(jsonString)
                    9 -> UpdateAdId.Parser.fromJson(jsonString)
                    10 -> UpdateUserLevel.Parser.fromJson(jsonString)
                    11 -> UpdatePushTestTag.Parser.fromJson(jsonString)
                    12 -> UpdatePhoneTotalRam.Parser.fromJson(jsonString)
                    else -> null
                }
            } catch (e: Exception) {
                // Catching Exception covers bad JSON, a missing or non-integer "type", and missing
                // fields inside any fromJson, so callers see only a null and never the cause.
                null
            }
        }
    }
}
