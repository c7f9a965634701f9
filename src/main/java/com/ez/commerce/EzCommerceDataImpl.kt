/*
 * Supplies an open, @Keep-annotated implementation of IEzCommerceData whose getters return fixed
 * values: empty strings or lists, a bare scheme for the two server URLs and two document links.
 * The one exception is the package name, which is read from the SDK context, and a subclass
 * overrides only the getters it needs.
 */
package com.ez.commerce

import androidx.annotation.Keep

import com.ez.commerce.api.BillingProductInfo

@Keep
open class EzCommerceDataImpl : IEzCommerceData {
    override fun getBaseUrl(): String {
        return "https://"
    }

    override fun getServerRecordUrl(): String {
        return "https://"
    }

    override fun getCfgProjectId(): String {
        return ""
    }

    override fun getApplovinSdkKey(): String {
        return ""
    }

    /**
     * 根据广告类型获取对应的 AppLovin 广告 ID。
     */
    override fun getApplovinAdId(adType: String): String {
        // Ignores adType and returns an empty string for every ad type.
        return ""
    }

    override fun getDefaultConfig(defaultType: String): String {
        return ""
    }

    override fun getBillingProductInfos(): List<BillingProductInfo> {
        return emptyList()
    }

    override fun getAdjustEventCfg(): String {
        return ""
    }

    override fun getAdjustAppToken(): String {
        return ""
    }
    override fun getSensorServerUrl(): String {
        return "" // 默认实现，不做任何处理
    }

    override fun getSensorABTestServerUrl(): String {
        return "" // 默认实现，不做任何处理
    }

    override fun getPkgName(): String {
        // Reads the name from the context EzCommerceSdk returns on each call rather than caching a
        // value here.
        return EzCommerceSdk.getContext().packageName
    }

    override fun getAdFreeProductIds(): List<String> {
        return emptyList() // 默认实现，不做任何处理
    }

    override fun getPrivacyPolicyUrl(): String {
        return "https://docs.google.com/document/d/EXAMPLE_PRIVACY_POLICY_DOCUMENT/edit?usp=sharing"
    }

    override fun getTermsOfServiceUrl(): String {
        return "https://docs.google.com/document/d/EXAMPLE_TERMS_OF_SERVICE_DOCUMENT/edit?usp=sharing"
    }
}
