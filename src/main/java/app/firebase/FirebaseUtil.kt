/*
 * Holds the Google attribution switch in attributionEnabled, unknown until the server check
 * answers. logAttributionEvent sends an event when the switch is on, drops it when off, and stores
 * it while unknown, asking for a check. The check runs once at a time under attributionChecking,
 * and onAttributionChecked then sets the switch and sends or discards the stored events under the
 * cache DAO lock. The app-instance id is stored in prefs on every upload attempt and sent until
 * the uploaded flag is set.
 */
package app.firebase

import android.content.Context
import android.os.Bundle
import app.commerce.CommercePrefs
import app.net2.ResponseBean
import com.applovin.mediation.MaxAd
import com.ez.commerce.EzCommerceDatabase
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.net.HttpUtils
import com.ez.commerce.utils.LogUtil
import com.google.firebase.analytics.FirebaseAnalytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Firebase Analytics: user properties, ad revenue as Google attribution events and the
 * app-instance id upload. Attribution events are sent only while the server switch
 * (/rest/fbe/code) answers 1; until it has answered they wait in google_attribution_event_cache.
 */
object FirebaseUtil {
    private const val TAG = "FirebaseUtil"
    private const val KEY_APP_INSTANCE_ID_UPLOADED = "commerce_key_bool_app_instance_id_uploaded"
    /**
     * Value of attributionEnabled before any check has answered; the other states are 1 (send) and
     * 0 (drop).
     */
    private const val UNKNOWN = -1

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Created on first use from the SDK context. Every use goes through ?., so a null instance
     * just skips the call.
     */
    private val analytics: FirebaseAnalytics? by lazy { FirebaseAnalytics.getInstance(EzCommerceSdk.getContext()) }

    /** Set while a check runs and after it has answered; a failed check clears it. */
    private val attributionChecking = AtomicBoolean(false)

    @Volatile
    private var attributionEnabled = UNKNOWN

    fun init(context: Context) {
        checkGoogleAttributionEventEnabled()
        uploadAppInstanceId()
    }

    fun setAnalyticsUserProperty(key: String, value: String?) {
        LogUtil.i(TAG, "setAnalyticsUserProperty $key = $value")
        analytics?.setUserProperty(key, value)
    }

    fun addAdRevenue(ad: MaxAd) {
        logAttributionEvent("ad_impression", Bundle().apply {
            putString("ad_platform", "appLovin")
            putString("ad_source", ad.networkName)
            putString("ad_unit_name", ad.adUnitId)
            putString("ad_placement", ad.placement)
            // Revenue is sent as value, with currency USD.
            putDouble("value", ad.revenue)
            putString("currency", "USD")
        })
    }

    fun logAttributionEvent(name: String, params: Bundle) {
        when (attributionEnabled) {
            1 -> analytics?.logEvent(name, params)
            0 -> LogUtil.i(TAG, "google attribution off, drop $name")
            else -> {
                scope.launch {
                    EzCommerceDatabase.withGoogleAttributionEventCacheDaoLock {
                        it.insert(GoogleAttributionEvent.Factory.create(name, params))
                    }
                }
                // The check only starts if none is running or has answered, so each event stored
                // while unknown asks again until one does.
                checkGoogleAttributionEventEnabled()
            }
        }
    }

    fun checkGoogleAttributionEventEnabled() {
        // Example: a second call while a request is out returns here without sending another
        // request.
        if (!attributionChecking.compareAndSet(false, true)) return
        HttpUtils.getAsync(
            HttpUtils.getUrl(HttpUtils.UrlType.GoogleAttributionEventCheck),
            ResponseBean::class.java,
            callback = AttributionCheckCallback { onAttributionChecked(it) }
        )
    }

    fun resetAttributionChecking() {
        attributionChecking.set(false)
    }

    /**
     * A failed check leaves the switch unknown and the cache in place for the next check.
     */
    private fun onAttributionChecked(code: Int) {
        // A result arriving after resetAttributionChecking cleared the flag is ignored. Any code
        // other than 1 turns the switch off, so 2 drops the stored events just as 0 does.
        if (!attributionChecking.get()) return
        attributionEnabled = if (code == 1) 1 else 0
        scope.launch {
            EzCommerceDatabase.withGoogleAttributionEventCacheDaoLock { dao ->
                if (code == 1) dao.getAll().forEach { analytics?.logEvent(it.eventName, it.toBundle()) }
                dao.clear()
            }
        }
    }

    fun uploadAppInstanceId() {
        // Without a Firebase instance or id, nothing is stored or sent.
        val id = analytics?.appInstanceId ?: return
        CommercePrefs.setAppInstanceId(id)
        // Without an adid the match upload is refused; Adjust's adid upload carries the id then.
        if (CommercePrefs.getBoolPref(KEY_APP_INSTANCE_ID_UPLOADED, false) || CommercePrefs.getAdId().isBlank()) return
        HttpUtils.getAsync(
            HttpUtils.getUrl(HttpUtils.UrlType.UploadAdId),
            ResponseBean::class.java,
            HttpUtils.getUploadAdIdQueryParams(CommercePrefs.getGaid(), CommercePrefs.getAdId(), id),
            callback = InstallationIdUploadCallback(id)
        )
    }

    fun markAppInstanceIdUploaded() {
        // Once set, uploadAppInstanceId stops sending the id, though it still stores it in prefs.
        CommercePrefs.setBoolPref(KEY_APP_INSTANCE_ID_UPLOADED, true)
    }
}
