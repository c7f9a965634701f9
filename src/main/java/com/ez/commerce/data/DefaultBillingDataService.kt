/*
 * Supplies the billing data service by reading the stored advertising ID and first-launch flag
 * directly from CommercePrefs on each call.
 */
package com.ez.commerce.data

import androidx.annotation.Keep
import app.commerce.CommercePrefs
import com.ez.commerce.api.IBillingDataService

@Keep
internal class DefaultBillingDataService: IBillingDataService {
    override fun getGaId(): String {
        return CommercePrefs.getGaid()
    }

    override fun getRecordRemark2FirstStart(): String {
        return CommercePrefs.getFirstLaunchFlag()
    }

}
