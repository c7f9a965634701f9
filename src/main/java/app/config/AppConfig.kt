/*
 * Loads the host app's settings once, on first access to the object, and exposes them as trimmed
 * strings or comma-split lists. A key that is not present reads as an empty string or an empty
 * list, and so does every key when the resource file is absent.
 */
package app.config

import java.util.Properties

/**
 * The host app's settings, read from app_config.properties shipped with the app (lists comma-separated).
 */
object AppConfig {
    /**
     * A missing resource yields empty Properties rather than an error. The stream is closed by
     * use.
     */
    private val props = Properties().apply {
        AppConfig::class.java.getResourceAsStream("/app_config.properties")?.use { load(it.reader(Charsets.UTF_8)) }
    }

    /**
     * Absent keys read as "" and values are trimmed.
     */
    private fun str(key: String): String = props.getProperty(key, "").trim()
    /**
     * "a, b,,c" becomes [a, b, c]; an empty value splits to [""], which the filter turns into an
     * empty list.
     */
    private fun list(key: String): List<String> = str(key).split(',').map { it.trim() }.filter { it.isNotEmpty() }

    val BILLING_CONSUMABLE_PRODUCT_IDS = list("BILLING_CONSUMABLE_PRODUCT_IDS")
    val BILLING_NON_CONSUMABLE_PRODUCT_IDS = list("BILLING_NON_CONSUMABLE_PRODUCT_IDS")
    val BILLING_SUBSCRIPTION_PRODUCT_IDS = list("BILLING_SUBSCRIPTION_PRODUCT_IDS")
    val BILLING_AD_FREE_PRODUCT_IDS = list("BILLING_AD_FREE_PRODUCT_IDS")

    val RECORD_URL = str("RECORD_URL")
    val BASE_URL = str("BASE_URL")
    val PKG_NAME = str("PKG_NAME")
    val PRIVACY_POLICY_URL = str("PRIVACY_POLICY_URL")
    val TERMS_OF_SERVICE_URL = str("TERMS_OF_SERVICE_URL")
    val SENSOR_SERVER_URL = str("SENSOR_SERVER_URL")
    val CFG_PROJECT_ID = str("CFG_PROJECT_ID")
    val SENSOR_AB_SERVER_URL = str("SENSOR_AB_SERVER_URL")
    val ADJUST_APP_TOKEN = str("ADJUST_APP_TOKEN")
    val ADJUST_EVENT_CFG_JSON = str("ADJUST_EVENT_CFG_JSON")
    /** Where the country of the device's IP is looked up. */
    val COUNTRY_URL = str("COUNTRY_URL")

    val APPLOVIN_INTER_ID = str("APPLOVIN_INTER_ID")
    val APPLOVIN_REWARD_ID = str("APPLOVIN_REWARD_ID")
    val APPLOVIN_NATIVE_ID = str("APPLOVIN_NATIVE_ID")
    val APPLOVIN_OPEN_ID = str("APPLOVIN_OPEN_ID")
    val APPLOVIN_BANNER_ID = str("APPLOVIN_BANNER_ID")
    val APPLOVIN_SDK_KEY = str("APPLOVIN_SDK_KEY")

    val DEFAULT_EXPERIMENT_AD_UNIT_CONFIG = str("DEFAULT_EXPERIMENT_AD_UNIT_CONFIG")
    val DEFAULT_EXPERIMENT_AD_CONFIG = str("DEFAULT_EXPERIMENT_AD_CONFIG")
    val DEFAULT_EXPERIMENT_INTER_REPLACE_CONFIG = str("DEFAULT_EXPERIMENT_INTER_REPLACE_CONFIG")
    val DEFAULT_AXON_EVENT_CONFIG = str("DEFAULT_AXON_EVENT_CONFIG")
    val DEFAULT_EXPERIMENT_BANNER_CONFIG = str("DEFAULT_EXPERIMENT_BANNER_CONFIG")
}
