package com.ez.commerce

import androidx.annotation.Keep

import com.ez.commerce.api.BillingProductInfo

/**
 * EZ Commerce SDK 配置数据提供接口
 * 提供 IAP、广告、数据上报等相关配置
 */
@Keep
interface IEzCommerceData {

    /**
     * 基础 URL 配置
     * @return 基础服务器 URL
     */
    fun getBaseUrl(): String

    /**
     * 服务端记录上传 URL
     * @return 服务端记录上传接口 URL
     */
    fun getServerRecordUrl(): String

    /**
     * 项目配置 ID
     * @return 配置服务的项目 ID
     */
    fun getCfgProjectId(): String

    /**
     * 应用的包名。
     *
     * @return 返回应用程序的包名字符串。
     */
    fun getPkgName(): String

    /**
     * AppLovin SDK 密钥配置
     * @return AppLovin SDK key
     */
    fun getApplovinSdkKey(): String

    /**
     * 根据广告类型获取对应的 AppLovin 广告 ID
     *
     * @param adType 广告类型
     * @return 返回对应类型的广告 ID
     */
    fun getApplovinAdId(adType: String): String

    /**
     * 获取指定默认配置类型的值。
     *
     * @param defaultType 默认配置的类型标识符。
     * @return 返回与指定类型对应的默认配置字符串值。
     */
    fun getDefaultConfig(defaultType: String): String

    /**
     * 获取结算商品列表
     *
     * @return 商品列表
     */
    fun getBillingProductInfos(): List<BillingProductInfo>

    /**
     * 获取 Adjust 事件的配置信息。
     *
     * @return 返回 Adjust 事件的配置字符串。
     */
    fun getAdjustEventCfg(): String

    /**
     * Adjust 应用令牌。
     *
     * @return 返回应用的令牌字符串。
     */
    fun getAdjustAppToken(): String

    /**
     * 获取神策收集数据的服务器地址。
     *
     * @return 神策data的服务器地址
     */
    fun getSensorServerUrl(): String

    /**
     * 获取神策AB测试的服务器地址。
     *
     * @return 神策ab的服务器地址
     */
    fun getSensorABTestServerUrl(): String

    /**
     * 获取不显示广告的商品ID列表。
     *
     * @return 不显示广告的商品ID列表
     */
    fun getAdFreeProductIds(): List<String>

    /**
     * 隐私政策链接
     * @return 隐私政策 URL
     */
    fun getPrivacyPolicyUrl(): String

    /**
     * 服务条款链接
     * @return 服务条款 URL
     */
    fun getTermsOfServiceUrl(): String
}
