// Stand-in for the Sensors AB test SDK's start options: the AB server URL and the custom properties.
package com.sensorsdata.abtest

import org.json.JSONObject

class SensorsABTestConfigOptions(val url: String) {
    internal var properties: JSONObject? = null

    fun setCustomProperties(customProperties: JSONObject?): SensorsABTestConfigOptions {
        properties = customProperties
        return this
    }
}
