/*
 * Handles the reply to the country lookup started by CountryManager.requestCountry, writing back
 * the shared retryCount, requestInFlight and fetchFailed fields before it notifies the optional
 * listener. A transport failure only bumps the retry count. A body that cannot be parsed sets
 * fetchFailed. A parsed reply with status "success" stores the lowercased country code in prefs
 * and passes it to the record and HTTP layers. It then confirms the country and reports the
 * country found by each local source. Both callbacks clear requestInFlight first and end by
 * calling onCountryResult.
 */
package com.ez.commerce.net

import app.cache.RecordMgr
import app.commerce.CommercePrefs
import app.events.RecordMgrNew
import app.net2.CountryInfo
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.AppUtil
import com.ez.commerce.utils.LogUtil
import org.json.JSONException

class CountryInfoCallback(
    private val httpListener: CountryManager.CountryListener?
) : HttpUtils.OkHttpCallback<String> {
    override fun onFailure(e: Exception) {
        // Clearing the flag first lets tryGetCountryInfo accept a new call even while the listener
        // runs.
        CountryManager.requestInFlight.set(false)
        // Counts toward the limit of 3 in tryGetCountryInfo; a call with isReTry true resets it to
        // 0.
        CountryManager.retryCount++
        CountryManager.fetchFailed.set(false)
        LogUtil.e("CountryMgr", "getCountryInfo error", e)
        httpListener?.onCountryResult()
    }

    @Throws(JSONException::class)
    override fun onSuccess(result: String) {
        CountryManager.requestInFlight.set(false)
        // Parse exceptions become null, so they take the same fetchFailed path as a null parse
        // result instead of escaping onSuccess.
        val countryInfo: CountryInfo? = try {
            CountryInfo.CountryInfoParser.fromJson(result)
        } catch (e: Exception) {
            LogUtil.e("CountryMgr", "getCountryInfo parse json error", e)
            null
        }
        if (countryInfo == null) {
            // With fetchFailed set, later tryGetCountryInfo calls answer at once instead of
            // requesting again.
            CountryManager.fetchFailed.set(true)
            httpListener?.onCountryResult()
        } else {
            CountryManager.fetchFailed.set(false)
            if (countryInfo.status == "success") {
                LogUtil.i("CountryMgr", "getCountryInfo result: $result")
                // Example: a code of "US" becomes "us"; a missing code leaves ipCountry null,
                // which skips the stores below but still confirms the country.
                val ipCountry = countryInfo.countryCode?.lowercase()
                if (!ipCountry.isNullOrBlank()) {
                    CommercePrefs.setCountry(ipCountry)
                    // A missing time zone is stored as an empty string.
                    CommercePrefs.setTimeZone(countryInfo.timeZone ?: "")
                    RecordMgr.updateCountry(ipCountry)
                    RecordMgrNew.reportCountry(ipCountry)
                    HttpUtils.updateCountry(ipCountry)
                }
                CountryManager.confirmCountry()

                val telephonyCountry =
                    AppUtil.getTelephonyCountryNoFallbackLocal(EzCommerceSdk.getContext())
                val localeCountry = AppUtil.getCountry()
                RecordMgr.recordEventWithDefaults(
                    "get_country_result", ipCountry,
                    location = telephonyCountry, remark = localeCountry
                )
                RecordMgrNew.reportCountryResult(
                    telephonyCountry,
                    ipCountry ?: "unknown_country", localeCountry, AppUtil.getCountryFromTimeZone(),
                    AppUtil.getCountryFromNetwork(EzCommerceSdk.getContext())
                )
                httpListener?.onCountryResult()
            } else {
                LogUtil.e("CountryMgr", "getCountryInfo result status error: $result")
                // On a non-success status the stored telephony country is reported instead and
                // nothing is confirmed, so a later call may request again.
                RecordMgrNew.reportCountry(CommercePrefs.getTelephonyCountry())
                httpListener?.onCountryResult()
            }
        }
    }
}
