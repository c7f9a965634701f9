/*
 * Provider settings; debug-only constructor leaves apiUrl empty, extraJson null.
 */
package abtest2

import org.json.JSONObject

class ProviderConfig(val apiUrl: String, val debug: Boolean, val extraJson: JSONObject?) {

    constructor(debug: Boolean) : this("", debug, null)

}
