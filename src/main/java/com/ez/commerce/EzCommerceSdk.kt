/*
 * Holds the process-wide state the SDK's parts read: the Application, the host's IEzCommerceData,
 * the start time, and the billing and record services. attachBaseContext must come first, because
 * the context, package name and interval all read the lateinit app. init then stores
 * IEzCommerceData before anything reads data or serverPkgName, and starts prefs, activity
 * tracking, networking, records, Firebase, HTTP parameters, billing, config, ads and attribution
 * in a fixed order. initFirstLogicActivity later asks for the notification permission, and the
 * host routes the answer into onNotificationPermissionResult. Each value is exposed both as a
 * Kotlin property and as a static Java getter.
 */
package com.ez.commerce

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import abtest2.ABTestManager2
import ad.AdMgr
import adjust.AdjustManager
import app.adconfig.AdConfigManager
import app.config2.ConfigManager
import app.analytics.SensorsRecordManager
import app.cache.db.ServerRecordMgr
import app.events.RecordMgrNew
import app.firebase.FirebaseUtil
import com.ez.commerce.api.IAdFreeProvider
import com.ez.commerce.billing.core.BillingManager
import com.ez.commerce.data.DefaultBillingDataService
import com.ez.commerce.record.refactor.DefaultBillingStatisticsRecordService
import com.ez.commerce.record.refactor.DefaultIapRecordService
import com.ez.commerce.api.IBillingDataService
import com.ez.commerce.api.IBillingService
import com.ez.commerce.api.IBillingStatisticsRecordService
import com.ez.commerce.inter.IRequestAppReviewListener
import com.ez.commerce.net.HttpUtils
import app.cache.RecordMgr
import app.commerce.CommercePrefs
import com.ez.commerce.record.IIapRecordService
import com.ez.commerce.utils.ActivityMgr
import com.ez.commerce.utils.AppUtil
import com.ez.commerce.utils.LogUtil
import com.ez.commerce.utils.NetworkUtil
import java.util.UUID

/**
 * The SDK's entry: [attachBaseContext] and [init] from the Application, [initFirstLogicActivity]
 * from the Unity activity; it keeps the context, the host's data and the services the parts share.
 */
object EzCommerceSdk {
    private const val TAG = "EzCommerceSdk"
    /**
     * Being const, it compiles to a static field that Java can read directly and use as a switch
     * case.
     */
    const val REQUEST_CODE_NOTIFICATION = 1001

    /**
     * Reading app before attachBaseContext or init throws UninitializedPropertyAccessException;
     * reading ezData before init throws the same.
     */
    private lateinit var app: Application
    private lateinit var ezData: IEzCommerceData
    /**
     * Stays 0 until attachBaseContext runs, so before that getIntervalFromAppStart returns the
     * whole elapsedRealtime since boot.
     */
    private var appStartTime = 0L

    @JvmStatic
    var debug = false
        private set

    @get:JvmName("context") val context: Context get() = getContext()
    @JvmStatic fun getContext(): Context = app

    @get:JvmName("data") val data: IEzCommerceData get() = getData()
    @JvmStatic fun getData(): IEzCommerceData = ezData

    /** The package the app runs under. */
    @get:JvmName("pkgName") val pkgName: String get() = getPkgName()
    @JvmStatic fun getPkgName(): String = app.packageName

    /** The package the server and Play know the app by. */
    @get:JvmName("serverPkgName") val serverPkgName: String get() = getServerPkgName()
    /**
     * Comes from the host's data, so it can differ from getPkgName, and it works only after init
     * has stored ezData.
     */
    @JvmStatic fun getServerPkgName(): String = ezData.getPkgName()

    @get:JvmName("intervalFromAppStart") val intervalFromAppStart: Long get() = getIntervalFromAppStart()
    /**
     * elapsedRealtime counts milliseconds, deep sleep included. For example, an attach at 12,000
     * ms and a call at 12,450 ms give 450.
     */
    @JvmStatic fun getIntervalFromAppStart(): Long = SystemClock.elapsedRealtime() - appStartTime

    private var adFree: IAdFreeProvider? = null
    @get:JvmName("adFreeProvider") val adFreeProvider: IAdFreeProvider? get() = adFree
    @JvmStatic fun getAdFreeProvider(): IAdFreeProvider? = adFree
    /**
     * Only the host sets this, at any time; init never touches it, so it stays null until set.
     */
    @JvmStatic fun setAdFreeProvider(provider: IAdFreeProvider?) { adFree = provider }

    private var billingData: IBillingDataService? = null
    @get:JvmName("billingDataService") val billingDataService: IBillingDataService? get() = billingData
    /**
     * This getter and getIapRecordService return null until init assigns the default services.
     */
    @JvmStatic fun getBillingDataService(): IBillingDataService? = billingData

    private var iapRecord: IIapRecordService? = null
    @get:JvmName("iapRecordService") val iapRecordService: IIapRecordService? get() = iapRecord
    @JvmStatic fun getIapRecordService(): IIapRecordService? = iapRecord

    private var billingService: IBillingService? = null
    /** The billing module's service; null until it is started in [init]. */
    @JvmStatic fun getBillingService(): IBillingService? = billingService

    @JvmStatic
    var billingStatisticsRecordService: IBillingStatisticsRecordService? = null

    @JvmStatic
    var billingTestActivityClass: Class<out Activity>? = null
        /**
         * Only registerBillingTestActivity writes it, and it stays null until then.
         */
        private set

    @JvmStatic
    fun registerBillingTestActivity(cls: Class<out Activity>) {
        billingTestActivityClass = cls
    }

    /** Called from Application.attachBaseContext: keeps the app and the start time, decides debug. */
    @JvmStatic
    fun attachBaseContext(application: Application) {
        // Stored first, so every getter that reads the context works from here on.
        app = application
        appStartTime = SystemClock.elapsedRealtime()
        // Debug is decided here, before init, so logging follows it from the very start.
        debug = AppUtil.isDebug(application)
        LogUtil.loggable = debug
    }

    /** Called from Application.onCreate: starts every part. */
    @JvmStatic
    fun init(application: Application, data: IEzCommerceData) {
        // A host that skips attachBaseContext still gets the context, start time and debug flag.
        // When attachBaseContext already ran, its earlier start time is kept.
        if (!::app.isInitialized) attachBaseContext(application)
        // Must be set before the log line below, which reads serverPkgName from it.
        ezData = data
        LogUtil.i(TAG, "init debug:$debug pkg:${getPkgName()} serverPkg:${getServerPkgName()}")
        // Prefs start before anything that reads them: the launch counter here and the mobile-id
        // flag below.
        CommercePrefs.init(application)
        CommercePrefs.incrementLaunchCount()
        ActivityMgr.init(application)
        NetworkUtil.init(application)
        RecordMgr.initCacheLogic()
        // Pairs each platform key with the manager that records for it, the server and Sensors.
        RecordMgrNew.init(
            application,
            RecordMgrNew.PLATFORM_SERVER to ServerRecordMgr(),
            RecordMgrNew.PLATFORM_SENSOR to SensorsRecordManager()
        )
        FirebaseUtil.init(application)
        HttpUtils.initRequestParam()
        // The mobile id is made once per install (the parts read a stored one at their start) and handed on.
        if (CommercePrefs.shouldCreateMoId()) {
            val moId = UUID.randomUUID().toString()
            CommercePrefs.setMoId(moId)
            // The flag is cleared only after the id is stored, so later launches skip this block
            // and keep that id.
            CommercePrefs.clearCreateMoId()
            HttpUtils.updateMoId(moId)
            RecordMgr.updateMoId(moId)
            // The record platforms get the gaid currently stored in prefs, together with the new
            // id.
            RecordMgrNew.updateUserId(moId, CommercePrefs.getGaid())
        }
        // The services are assigned before BillingManager starts, so their getters already return
        // them while initialize runs.
        billingData = DefaultBillingDataService()
        iapRecord = DefaultIapRecordService()
        billingStatisticsRecordService = DefaultBillingStatisticsRecordService()
        billingService = BillingManager
        // Starts billing with the host's product list from IEzCommerceData. getBillingService
        // returns BillingManager from the line above.
        BillingManager.initialize(application, data.getBillingProductInfos(), null)
        // The config request starts the country look-up itself and waits for it.
        ConfigManager.init()
        AdConfigManager.startLoadAdConfig()
        AdjustManager.init(application)
        // Whatever the value of success, once this callback runs it tells ABTestManager2 that the
        // privacy flow is over.
        AdMgr.init(application) { success ->
            LogUtil.i(TAG, "AdMgr init $success")
            ABTestManager2.notifyPrivacyFlowFinished()
        }
        // Milliseconds since attachBaseContext; for example, an attach at 5,000 ms and this line
        // at 5,800 ms log "800 ms".
        LogUtil.i(TAG, "init done in ${getIntervalFromAppStart()} ms")
    }

    /** Called from the first (Unity) activity's onCreate. */
    @JvmStatic
    fun initFirstLogicActivity(activity: Activity, savedInstanceState: Bundle?) {
        LogUtil.i(TAG, "initFirstLogicActivity ${activity.javaClass.simpleName}")
        // The answer comes back to the activity's onRequestPermissionsResult with this code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hadNotificationPermission()) {
            activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE_NOTIFICATION)
        }
        AdMgr.markColdStartOpen()
    }

    @JvmStatic
    fun onNotificationPermissionResult(activity: Activity, granted: Boolean) {
        LogUtil.i(TAG, "onNotificationPermissionResult granted:$granted")
        HttpUtils.updatePushPermission(granted)
    }

    @JvmStatic
    fun hadNotificationPermission(): Boolean {
        // Below API 33 there is no runtime permission, so only the app-wide notification switch
        // decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return false
        // A missing NotificationManager counts as false, since null == true is false.
        return app.getSystemService(NotificationManager::class.java)?.areNotificationsEnabled() == true
    }

    @JvmStatic
    fun requestAppReview(listener: IRequestAppReviewListener?) {
        // Without Play's in-app review flow the review is left on the app's store page.
        LogUtil.i(TAG, "requestAppReview")
        AppUtil.goToGooglePlayStore(app, getServerPkgName())
        // The listener, when present, always hears true, right after the store page has been asked
        // for.
        listener?.onReviewFlowComplete(true)
    }
}
