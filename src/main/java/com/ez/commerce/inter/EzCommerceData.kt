/*
 * Supplies the commerce SDK with app-specific settings, each read from an AppConfig constant:
 * billing products tagged by type, ad-free product IDs, server URLs, tracking tokens, AppLovin ad
 * unit IDs and default experiment config strings. EzApp passes an instance to EzCommerceSdk.init.
 */
package com.ez.commerce.inter

import androidx.annotation.Keep
import app.config.AppConfig
import com.ez.commerce.EzCommerceDataImpl
import com.ez.commerce.api.BillingProductInfo

@Keep
class EzCommerceData : EzCommerceDataImpl() {

    /**
     * Builds a new list on each call: consumables first, then non-consumables, then subscriptions.
     * A product ID listed in two groups appears twice, once per type.
     */
    override fun getBillingProductInfos(): MutableList<BillingProductInfo> {
        val billingProductInfos = mutableListOf<BillingProductInfo>()
        AppConfig.BILLING_CONSUMABLE_PRODUCT_IDS.forEach {
            billingProductInfos.add(BillingProductInfo(it, BillingProductInfo.ProductType.CONSUMABLE))
        }
        AppConfig.BILLING_NON_CONSUMABLE_PRODUCT_IDS.forEach {
            billingProductInfos.add(BillingProductInfo(it, BillingProductInfo.ProductType.NON_CONSUMABLE))
        }
        AppConfig.BILLING_SUBSCRIPTION_PRODUCT_IDS.forEach {
            billingProductInfos.add(BillingProductInfo(it, BillingProductInfo.ProductType.SUBSCRIPTION))
        }

        return billingProductInfos
    }

    override fun getAdFreeProductIds(): MutableList<String> {
        // Copied into a new mutable list, so callers that change it leave the AppConfig collection
        // untouched.
        return AppConfig.BILLING_AD_FREE_PRODUCT_IDS.toMutableList()
    }

    override fun getServerRecordUrl(): String {
        return AppConfig.RECORD_URL
    }

    override fun getBaseUrl(): String {
        return AppConfig.BASE_URL
    }

    override fun getPkgName(): String {
        return AppConfig.PKG_NAME

    }

    override fun getPrivacyPolicyUrl(): String {
        return AppConfig.PRIVACY_POLICY_URL
    }

    override fun getTermsOfServiceUrl(): String {
        return AppConfig.TERMS_OF_SERVICE_URL
    }

    override fun getSensorServerUrl(): String {
        return AppConfig.SENSOR_SERVER_URL
    }

    override fun getCfgProjectId(): String {
        return AppConfig.CFG_PROJECT_ID
    }

    override fun getSensorABTestServerUrl(): String {
        return AppConfig.SENSOR_AB_SERVER_URL
    }

    override fun getAdjustAppToken(): String {
        return AppConfig.ADJUST_APP_TOKEN
    }

    override fun getAdjustEventCfg(): String {
        return AppConfig.ADJUST_EVENT_CFG_JSON
    }

    /**
     * Maps an ad type name to its AppLovin unit ID, e.g. "reward" gives APPLOVIN_REWARD_ID.
     * Matching is exact and case-sensitive, and an unknown type gives an empty string.
     */
    override fun getApplovinAdId(adType: String): String {
        return when (adType) {
            "inter" -> AppConfig.APPLOVIN_INTER_ID
            "reward" -> AppConfig.APPLOVIN_REWARD_ID
            "native" -> AppConfig.APPLOVIN_NATIVE_ID
            "open" -> AppConfig.APPLOVIN_OPEN_ID
            "banner" -> AppConfig.APPLOVIN_BANNER_ID
            else -> ""
        }
    }

    override fun getApplovinSdkKey(): String {
       return  AppConfig.APPLOVIN_SDK_KEY
    }

    /**
     * Same kind of lookup for default experiment configs by config name; an unknown name yields an
     * empty string rather than null.
     */
    override fun getDefaultConfig(defaultType: String): String {
       return when(defaultType){
           "ad_unit_config" -> AppConfig.DEFAULT_EXPERIMENT_AD_UNIT_CONFIG
           "ad_config" -> AppConfig.DEFAULT_EXPERIMENT_AD_CONFIG
           "inter_replace_config" -> AppConfig.DEFAULT_EXPERIMENT_INTER_REPLACE_CONFIG
           "axonevent_config" -> AppConfig.DEFAULT_AXON_EVENT_CONFIG
           "banner_config" -> AppConfig.DEFAULT_EXPERIMENT_BANNER_CONFIG
           else -> ""
       }
    }
}
