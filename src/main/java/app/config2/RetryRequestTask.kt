/*
 * On a country result, calls ConfigManager.requestConfigFromServer with the stored entrance and
 * retry flag.
 */
package app.config2

import com.ez.commerce.net.CountryManager

class RetryRequestTask(
    private val entrance: String,
    private val retry: Boolean
) : CountryManager.CountryListener {
    override fun onCountryResult() {
        ConfigManager.requestConfigFromServer(entrance, retry)
    }
}
