/*
 * Process-wide gate for the country lookup. tryGetCountryInfo either answers the listener at once
 * or calls requestCountry, which starts an asynchronous GET whose CountryInfoCallback updates the
 * fields here. Confirmation is kept both in a boolean preference and in memory, and
 * isCountryConfirmed copies the preference into memory, so a country confirmed in an earlier run
 * is honoured.
 */
package com.ez.commerce.net

import app.commerce.CommercePrefs
import app.config.AppConfig
import com.ez.commerce.utils.LogUtil
import java.util.concurrent.atomic.AtomicBoolean

object CountryManager {

    /**
     * Plain var, not atomic; incremented by CountryInfoCallback on failure and compared with 3 in
     * tryGetCountryInfo.
     */
    var retryCount = 0
    var requestInFlight = AtomicBoolean(false)
    val fetchFailed = AtomicBoolean(false)
    private val countryConfirmed = AtomicBoolean(false)

    interface CountryListener {
        fun onCountryResult()
    }

    /**
     * 请求国家信息，结束后回调监听
     */
    fun requestCountry(httpListener: CountryListener?) {
        // Reading the preference here also refreshes countryConfirmed before any request is made.
        if (isCountryConfirmed()) {
            requestInFlight.set(false)
            httpListener?.onCountryResult()
        } else {
            requestInFlight.set(true)
            // MobileType.None makes MobileParamInterceptor pass this request through unchanged.
            HttpUtils.getAsync(AppConfig.COUNTRY_URL, String::class.java, null, RequestOptions(HttpUtils.MobileType.None),
                CountryInfoCallback(httpListener)
            )
        }
    }

    /**
     * @param isReTry 是否重试（重置重试次数）
     */
    fun tryGetCountryInfo(isReTry: Boolean, listener: CountryListener): Boolean {
        // While a request is outstanding this returns false and the listener is not called at all.
        if (requestInFlight.get()) {
            LogUtil.e("CountryMgr", "国家信息正在请求中...")
            return false
        }
        if (isReTry) {
            retryCount = 0
        }
        LogUtil.i("CountryMgr", "tryGetCountryInfo force = " + isReTry)
        val countryInfoConfirm = countryConfirmed.get()
        // Example: after three failures retryCount is 3, so the listener is called directly; with
        // isReTry true the count is first reset to 0 and a request goes out if neither flag is
        // set.
        if (countryInfoConfirm || fetchFailed.get() || retryCount >= 3) {
            LogUtil.i("CountryMgr", "直接返回 countryConfirmed = " + countryInfoConfirm + ", retryCount = " + retryCount)
            listener.onCountryResult()
        } else {
            LogUtil.i("CountryMgr", "国家信息还没确定，发起请求")
            requestCountry(listener)
        }
        return true
    }


    fun confirmCountry() {
        CommercePrefs.setBoolPref("commerce_key_bool_country_confirm", true)
        countryConfirmed.set(true)
    }

    fun isCountryConfirmed(): Boolean {
        val confirmed = CommercePrefs.getBoolPref("commerce_key_bool_country_confirm", false)
        countryConfirmed.set(confirmed)
        return confirmed
    }
}
