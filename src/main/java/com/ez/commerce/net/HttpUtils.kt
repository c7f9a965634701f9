/*
 * Wraps one shared OkHttpClient with sync and async GET, JSON POST and form POST helpers that
 * attach RequestOptions to each request and parse the body into a String, a ResponseBean or a
 * Gson-mapped type. Every request goes build, then a call through FirebasePerfOkHttpClient, then
 * handleResponse, which ends in handleSuccess or handleError. The async variants deliver the
 * outcome to an OkHttpCallback and return nothing, while the sync variants return the value or
 * throw. The object also owns one mutable RequestParam whose JSON form is encrypted and cached
 * against a version counter that the update setters and getRequestParam bump on change. URLs per
 * UrlType are joined with a base URL once and then served from a map.
 */
package com.ez.commerce.net

import android.annotation.SuppressLint
import app.commerce.CommercePrefs
import app.events.Event
import app.events.RecordMgrNew
import app.firebase.FirebaseUtil
import app.net.RetryHttpException
import app.net.RetryInterceptor
import app.net2.DeviceInfo
import app.net2.RequestParam
import app.net2.UserPropertiesTracker
import app.util.TextUtil
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.AppUtil
import com.ez.commerce.utils.DESUtil
import com.ez.commerce.utils.LogUtil
import com.ez.commerce.utils.Utilktx
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import java.io.IOException
import java.net.Proxy
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONException

/**
 * 简化的OkHttp工具类
 */
@Suppress("SameParameterValue")
internal object HttpUtils {
    const val TAG = "HttpUtils"

    /**
     * Business success code that a parsed ResponseBean must carry; any other code, including the
     * null code of a bean that failed to parse, is sent to handleError as a RetryHttpException
     * holding the HTTP status.
     */
    const val RSP_CODE_SUCCESS = 20000

    // 缓存相关字段
    private val paramVersion = AtomicLong(0)
    /**
     * paramVersion value at which lastEncryptedResult was computed. paramVersion starts at 0 and
     * only grows, so -1 never matches it and forces the next getUrlMoStr call to encrypt again.
     */
    @Volatile private var lastParamVersion = -1L
    /**
     * Same versioning as lastParamVersion, but for the result cached by
     * getUrlMoStrForServerPkgName.
     */
    @Volatile private var lastRealPkgNameParamVersion = -1L
    /**
     * A null or empty value counts as a cache miss even when the version matches.
     */
    @Volatile private var lastEncryptedResult: String? = null
    /**
     * invalidateCache resets only the matching version, not this value; the -1 version alone is
     * enough to make the next lookup a miss.
     */
    @Volatile private var lastRealPkgNameEncryptedResult: String? = null

    /**
     * 移动端参数类型枚举
     */
    enum class MobileType {
        None,
        QueryParam,
        Header
    }

    /**
     * OkHttp回调接口
     */
    interface OkHttpCallback<T> {
        /**
         * For async requests this runs inside the enqueue callback on OkHttp's dispatcher thread;
         * anything it throws is caught by handleResponse and passed to onFailure on the same
         * callback.
         */
        @Throws(JSONException::class)
        fun onSuccess(result: T)
        /**
         * Receives IOExceptions from the call, RetryHttpException for HTTP, empty-body and
         * business errors, parse errors, and errors from building the request; the last kind is
         * delivered on the caller's thread before anything is enqueued.
         */
        @Throws(JSONException::class)
        fun onFailure(e: Exception)
    }

    private val jsonMediaType: MediaType by lazy {
        "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Single instance mutated in place by initRequestParam and the update methods, and read by
     * both mobile-string getters; every field change that should reach the encrypted string has to
     * call invalidateCache.
     */
    private val mRequestParam = RequestParam()
    /**
     * Passed to MobileParamInterceptor on the shared client, and updated alongside mRequestParam
     * by most setters below.
     */
    private val mCommonMobile = UserPropertiesTracker()
    // OkHttpClient实例
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true) // 允许自动重试
        .proxy(Proxy.NO_PROXY)
        .addInterceptor(MobileParamInterceptor(mCommonMobile))
        .addInterceptor(RetryInterceptor())
        .apply {
            // 只在调试模式下添加日志拦截器
            if (EzCommerceSdk.debug) {
                // Application interceptors run in the order they are added, so this one sees each
                // request after MobileParamInterceptor and RetryInterceptor have handled it; BODY
                // level logs full request and response bodies.
                val loggingInterceptor = HttpLoggingInterceptor()
                loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
                addInterceptor(loggingInterceptor)
            }
        }
        .also { builder ->
            val trustManager = SystemTrustManager()
            // If creating the factory fails and returns null, the builder keeps OkHttp's default
            // TLS setup instead of failing the client's construction.
            val sslSocketFactory = createSSLSocketFactory(trustManager)
            sslSocketFactory?.let {
                // OkHttp needs the trust manager together with the factory; passing the same
                // SystemTrustManager keeps both consistent.
                builder.sslSocketFactory(it, trustManager)
            }
        }
        .build()

    // region 公共方法
    /**
     * 设置请求选项
     */
    private fun build(requestBuilder: Request.Builder, options: RequestOptions): Request {
        // 设置自定义选项
        requestBuilder.tag(RequestOptions::class.java, options)
        // Stores options as a tag keyed by the RequestOptions class, read back with
        // request.tag(RequestOptions::class.java); every public request helper builds its Request
        // through here.
        return requestBuilder.build()
    }

    /**
     * 创建SSL Socket工厂
     */
    private fun createSSLSocketFactory(trustManager: X509TrustManager): SSLSocketFactory? {
        return try {
            // The context uses no key managers (so no client certificate), the given trust manager
            // as its only one, and a fresh SecureRandom; any exception yields null.
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
            sslContext.socketFactory
        } catch (_: Exception) {
            null
        }
    }



    /**
     * 异步GET请求
     */
    fun <T> getAsync(
        url: String,
        rspClazz: Class<T>,
        queryParams: Map<String, String>? = null,
        options: RequestOptions = RequestOptions.DEFAULT,
        callback: OkHttpCallback<T>
    ) {
        // toHttpUrl throws IllegalArgumentException on a malformed URL; the catch turns that into
        // callback.onFailure on the caller's thread instead of a throw.
        try {
            // 构建带参数的URL
            val httpUrlBuilder = url.toHttpUrl().newBuilder()
            queryParams?.forEach { (key, value) ->
                httpUrlBuilder.addQueryParameter(key, value)
            }
            val finalUrl = httpUrlBuilder.build()
            val requestBuilder = Request.Builder().url(finalUrl).get()
            val request = build(requestBuilder, options)
            // Returns as soon as the call is enqueued; the callback fires later.
            asyncRequest(request, rspClazz, callback)
        } catch (e: Exception) {
            // 调用handleError来处理异常，保持错误处理的一致性
            handleError(e, url, callback)
        }
    }

    /**
     * 同步GET请求
     */
    @Throws(IOException::class)
    fun <T> getSync(
        url: String,
        rspClazz: Class<T>,
        queryParams: Map<String, String>? = null,
        options: RequestOptions = RequestOptions.DEFAULT
    ): T {
        // 构建带参数的URL
        val httpUrlBuilder = url.toHttpUrl().newBuilder()
        queryParams?.forEach { (key, value) ->
            httpUrlBuilder.addQueryParameter(key, value)
        }
        val finalUrl = httpUrlBuilder.build()

        val requestBuilder = Request.Builder().url(finalUrl).get()
        val request = build(requestBuilder, options)
        // Blocks the calling thread until the response arrives; network IOExceptions propagate to
        // the caller.
        val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
        // Without a callback, handleResponse either returns the parsed value or rethrows the
        // original exception, which need not be an IOException. The null branch is reached when
        // parsing yields null, for example Gson on an empty body.
        return handleResponse(response, rspClazz) ?: throw IOException("Response is null")
    }

    /**
     * 获取上传AdId请求的查询参数
     */
    fun getUploadAdIdQueryParams(gaId: String, adId: String, appInstanceId: String): Map<String, String> {
        // Pairs each argument with its server parameter name, ready to pass as queryParams.
        return mapOf(
            "advertising_id" to gaId,
            "ad_id" to adId,
            "app_instance_id" to appInstanceId
        )
    }

    /**
     * JSON POST请求
     */
    fun <T> postJsonAsync(
        url: String,
        rspClazz: Class<T>,
        json: String,
        headers: Map<String, String>? = null,
        options: RequestOptions = RequestOptions.DEFAULT,
        callback: OkHttpCallback<T>
    ) {
        try {
            // The media type declares UTF-8, so the JSON string is sent as UTF-8 bytes.
            val requestBody = json.toRequestBody(jsonMediaType)
            val requestBuilder = Request.Builder()
                .url(url)
                .post(requestBody)
            // addHeader keeps earlier values of the same name instead of replacing them.
            headers?.forEach { (key, value) ->
                requestBuilder.addHeader(key, value)
            }
            val request = build(requestBuilder, options)
            // Exceptions thrown while building, such as a malformed URL in url(), reach the catch
            // and then onFailure.
            asyncRequest(request, rspClazz, callback)
        } catch (e: Exception) {
            // 调用handleError来处理异常，保持错误处理的一致性
            handleError(e, url, callback)
        }
    }

    /**
     * 同步JSON POST请求
     */
    @Throws(IOException::class)
    fun <T> postJsonSync(
        url: String,
        rspClazz: Class<T>,
        json: String,
        headers: Map<String, String>? = null,
        options: RequestOptions = RequestOptions.DEFAULT
    ): T {
        val requestBody = json.toRequestBody(jsonMediaType)
        val requestBuilder = Request.Builder()
            .url(url)
            .post(requestBody)
        headers?.forEach { (key, value) ->
            requestBuilder.addHeader(key, value)
        }
        val request = build(requestBuilder, options)
        // Same blocking path and error behaviour as getSync.
        val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
        return handleResponse(response, rspClazz) ?: throw IOException("Response is null")
    }

    /**
     * URL编码表单POST请求
     */
    fun <T> postFormAsync(
        url: String,
        responseType: Class<T>,
        params: Map<String, String>,
        options: RequestOptions = RequestOptions.DEFAULT,
        callback: OkHttpCallback<T>
    ) {
        try {
            val formBodyBuilder = FormBody.Builder()
            // FormBody.Builder.add URL-encodes each key and value; an empty map posts an empty
            // form body.
            params.forEach { (key, value) ->
                formBodyBuilder.add(key, value)
            }
            val formBody = formBodyBuilder.build()
            val requestBuilder = Request.Builder()
                .url(url)
                .post(formBody)
            val request = build(requestBuilder, options)
            // 使用统一的异步请求方法
            asyncRequest(request, responseType, callback)
        } catch (e: Exception) {
            // 调用handleError来处理异常，保持错误处理的一致性
            handleError(e, url, callback)
        }
    }

    /**
     * 同步URL编码表单POST请求
     */
    @Throws(IOException::class)
    fun <T> postFormSync(
        url: String,
        responseType: Class<T>,
        params: Map<String, String>,
        options: RequestOptions = RequestOptions.DEFAULT
    ): T {
        val formBodyBuilder = FormBody.Builder()
        params.forEach { (key, value) ->
            formBodyBuilder.add(key, value)
        }
        val formBody = formBodyBuilder.build()
        val requestBuilder = Request.Builder()
            .url(url)
            .post(formBody)
        val request = build(requestBuilder, options)
        val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
        // A null parse result becomes an IOException; other failures surface as thrown by
        // handleError.
        return (handleResponse(response, responseType) ?: throw IOException("Response is null"))
    }

    /**
     * useNewBaseUrl selects the base in getUrl: true uses getServerRecordUrl, false uses
     * getBaseUrl. Entries without an argument take the default true.
     */
    enum class UrlType(val useNewBaseUrl: Boolean = true) {
        Record(false),                      //统计接口
        MultiRecord(false),                 //多统计接口
        UploadAdId(false),                  //上传AdId接口
        Config(false),                      //配置接口
        AdjustInfo(false),              //获取Adjust信息接口
        GoogleAttributionEventCheck(false),
        NewRecord,
        NewAb,
        NewAbConfirm,
        BillingOrderSubmit,
        BillingOrderStatus,
        BillingValidProducts,
    }

    /**
     * EzCommerce平台服务接口URL结构缓存池
     * Key 服务接口类型枚举类：[UrlType]
     * Value 服务接口全路径：String
     */
    private val urlMap by lazy { ConcurrentHashMap<UrlType,String>() }

    /**
     * 获取EzCommerce平台各类服务接口全路径
     * @param type 服务接口类型
     * @return 服务接口全路径
     */
    fun getUrl(type:UrlType):String{
        //优先查缓存池
        val cacheUrl = urlMap[type]
        // A cached URL is returned without reading the base URL again, so a base URL that changes
        // later does not reach types already cached.
        if(!cacheUrl.isNullOrEmpty()){
            return cacheUrl
        }
        // For example NewAb joins getServerRecordUrl() with "/api/app/ab/traffic", while Config
        // joins getBaseUrl() with "/sp/api/ez/config/server".
        val bUrl = if(type.useNewBaseUrl) EzCommerceSdk.data.getServerRecordUrl() else EzCommerceSdk.data.getBaseUrl()
        // The when has no else branch, so a new UrlType entry does not compile until it gets a
        // path here.
        val lastPath = when(type){
            UrlType.Record-> "/sp/api/ez/action/collect"
            UrlType.MultiRecord-> "/sp/api/ez/action/collect/batch"
            UrlType.UploadAdId-> "/sp/api/ez/v1/adjust/match"
            UrlType.Config-> "/sp/api/ez/config/server"
            UrlType.AdjustInfo->"/sp/api/ez/attribution/info"
            UrlType.GoogleAttributionEventCheck->"/rest/fbe/code"
            UrlType.NewRecord -> "/api/app/log/upload"
            UrlType.NewAb -> "/api/app/ab/traffic"
            UrlType.NewAbConfirm -> "/api/app/ab/variant/confirm"
            UrlType.BillingOrderSubmit-> "/api/app/gp/purchase/order/submit"
            UrlType.BillingOrderStatus-> "/api/app/gp/purchase/order/status"
            UrlType.BillingValidProducts-> "/api/app/gp/purchase/order/valid/query"
        }
        //拼接，并存入缓存池
        val url = TextUtil.joinUrl(bUrl,lastPath)
        // Two threads may both miss and compute the same URL; the second write simply stores an
        // equal string.
        urlMap[type] = url
        return url
    }

    /**
     * 获取Mobile参数字符串（带缓存优化）
     */
    fun getUrlMoStr():String{
        // Install days and net type first: a change bumps the version.
        val param = getRequestParam()
        // 快速路径：如果缓存有效，直接返回
        val currentVersion = paramVersion.get()
        // Hits only when the stored version equals the current one. Example: invalidateCache moves
        // the version from 3 to 4 and sets lastParamVersion to -1, so the next call encrypts and
        // stores 4, and later calls reuse the result until another bump.
        if (lastParamVersion == currentVersion) {
            val cachedResult = lastEncryptedResult
            if (!cachedResult.isNullOrEmpty()) {
                return cachedResult
            }
        }

        // 缓存失效，进行加密计算
        val mobileStr = param.toJSONObject().toString()
        // An encryption result of null is stored as "", which the fast path treats as a miss, so
        // every later call encrypts again.
        val result = DESUtil.encrypt(mobileStr) ?: ""

        // 更新缓存
        lastEncryptedResult = result
        lastParamVersion = currentVersion

        LogUtil.i(TAG, "getUrlMoStr 重新计算mobile参数 (版本号: $currentVersion), mobile = $mobileStr, result = $result")
        return result
    }
    /**
     * Same versioned cache as getUrlMoStr, but the encrypted JSON carries
     * EzCommerceSdk.serverPkgName as packageName. When the two names already match, it delegates
     * so both getters share one cache entry.
     */
    fun getUrlMoStrForServerPkgName():String{
        val serverPkgName = EzCommerceSdk.serverPkgName
        if (mRequestParam.packageName == serverPkgName){
            return getUrlMoStr()
        }
        // Called before reading the version so that a change in install days or network type bumps
        // it first.
        val param = getRequestParam()
        // 快速路径：如果缓存有效，直接返回
        val currentVersion = paramVersion.get()
        if (lastRealPkgNameParamVersion == currentVersion) {
            val cachedResult = lastRealPkgNameEncryptedResult
            if (!cachedResult.isNullOrEmpty()) {
                LogUtil.d(TAG, "getUrlMoStrForServerPkgName 使用缓存的加密结果 (版本号: $currentVersion)")
                return cachedResult
            }
        }

        // 缓存失效，进行加密计算
        val requestParams = param.copy()
        // packageName is changed on the copy() result rather than on param, which getUrlMoStr also
        // encrypts.
        requestParams.packageName = serverPkgName
        val mobileStr = requestParams.toJSONObject().toString()
        val result = DESUtil.encrypt(mobileStr) ?: ""

        // 更新缓存
        lastRealPkgNameEncryptedResult = result
        lastRealPkgNameParamVersion = currentVersion

        LogUtil.i(TAG, "getUrlMoStrForServerPkgName 重新计算mobile参数 (版本号: $currentVersion), mobile = $mobileStr, result = $result")
        return result
    }

    /**
     * Returns the shared instance itself, not a snapshot, so callers see later updates. Install
     * days and network type are read fresh on each call, and the version is bumped only when
     * either differs from the stored value.
     */
    fun getRequestParam(): RequestParam {
        // 每次请求都获取最新的安装天数和网络连接类型
        val installDays = CommercePrefs.getInstallDays()
        // 动态获取当前网络连接类型
        val netType = AppUtil.getNetworkConnectionType()
        if (installDays != mRequestParam.installDays || netType != mRequestParam.netType) {
            mRequestParam.installDays = installDays
            mRequestParam.netType = netType
            invalidateCache()
        }
        return mRequestParam
    }


    
    /**
     * Fills the shared RequestParam from a new DeviceInfo and prefs, then invalidates the cache
     * and hands the same info to the tracker; the encrypted mobile strings reflect device data
     * only after this has run.
     */
    fun initRequestParam(){
        val info = DeviceInfo()
        FirebaseUtil.setAnalyticsUserProperty("first_date", info.firstOpenTime.toString())
        
        mRequestParam.appVersionName = info.versionName
        mRequestParam.appVersion = info.versionCode
        mRequestParam.appRawVersion = info.firstInstallVersionCode
        mRequestParam.packageName = info.packageName
        mRequestParam.mobileId =  info.userId
        mRequestParam.gaid = info.osAdId
        mRequestParam.osVersion = info.osVersion
        mRequestParam.phoneModel = info.phoneModel
        mRequestParam.screenInch = info.screenInch
        mRequestParam.screenWH = info.screenWH
        mRequestParam.dpi = info.dpi
        mRequestParam.upgradeUser = info.isAppUpdated
        mRequestParam.country = CommercePrefs.getTelephonyCountry()
        mRequestParam.lang = info.language
        mRequestParam.firstDate = info.firstOpenTime
        mRequestParam.installDays = info.installDays
        // imeiMd5 receives the total RAM as text, and macMd5 the stored string that
        // updateFirstRewardAdRe later keeps in six-decimal form.
        mRequestParam.imeiMd5 = info.totalRam.toString()
        mRequestParam.macMd5 = CommercePrefs.getFirstLoadRewardVideoEcpmString()
        mRequestParam.userPushTestTag = info.pushTestTag
        mRequestParam.userLevel = info.userLevel.toString()

        // 清除缓存，确保下次getUrlMoStr和getUrlMoStrForServerPkgName调用时重新计算
        invalidateCache()

        // The total RAM also goes to the event queue as UpdatePhoneTotalRam.
        RecordMgrNew.enqueueOperation(Event.UpdatePhoneTotalRam(info.totalRam))

        mCommonMobile.setDeviceProperties(info)
    }
    
    /**
     * True once the tracker holds a non-null "user_id" property.
     */
    val isUserIdReady: Boolean
        get() = mCommonMobile.properties["user_id"] != null

    /**
     * Delegates to the tracker's isReady.
     */
    fun checkPropertiesReadyForCfg(): Boolean = mCommonMobile.isReady()

    /**
     * Only the event queue and the tracker receive the flag; mRequestParam and the encrypted cache
     * are left as they are.
     */
    fun updatePushPermission(enable: Boolean) {
        RecordMgrNew.enqueueOperation(Event.UpdatePushPermission(enable))
        mCommonMobile.setProperty("push_permission", enable)
    }
    
    /**
     * 更新gyqd参数
     */
    fun updateGyqd(gyqd: String?) {
        // A null value leaves the tracker property untouched but still passes null to
        // setStringPref, whereas updateJhmc stores "" for null.
        gyqd?.let { mCommonMobile.setProperty("gyqd", it) }
        CommercePrefs.setStringPref("str_gyqd", gyqd?.let { DESUtil.encrypt(it) })
        LogUtil.d(TAG, "updateGyqd: gyqd = $gyqd")
    }
    
    /**
     * 更新jhmc参数
     */
    fun updateJhmc(jhmc: String?) {
        jhmc?.let { mCommonMobile.setProperty("jhmc", it) }
        // The plain value goes to the tracker and the encrypted value to prefs; a failed
        // encryption is also stored as "".
        val encryptedJhmc = jhmc?.let { DESUtil.encrypt(it) } ?: ""
        CommercePrefs.setStringPref("str_jhmc", encryptedJhmc)
        LogUtil.d(TAG, "updateJhmc: jhmc = $jhmc")
    }
    
    /**
     * 更新NoAds状态
     */
    fun updateNoAds(noAds: Boolean) {
        // Updates only the tracker and the pref, so the encrypted mobile strings stay unchanged.
        mCommonMobile.setProperty("no_ads", noAds)
        CommercePrefs.setBoolPref("no_ads_flag", noAds)
        LogUtil.d(TAG, "updateNoAds: noAds = $noAds")
    }

    /**
     * 更新AdId
     */
    fun updateAdId(adId: String) {
        // Only the tracker is updated; mRequestParam has no field set here.
        mCommonMobile.setAdId(adId)
    }

    // endregion

    // region 私有方法

    /**
     * 清除缓存，标记参数已修改
     */
    private fun invalidateCache() {
        // The increment makes every cached version stale, and the -1 resets keep both getters
        // missing even if a version were read before the increment.
        paramVersion.incrementAndGet()
        // 清空版本缓存，强制下次重新计算
        lastParamVersion = -1L
        lastRealPkgNameParamVersion = -1L
        // 清除加密结果缓存
        lastEncryptedResult = null
    }


    
    /**
     * 更新国家信息
     */
    fun updateCountry(country: String) {
        // An unchanged country returns before mCommonMobile.setCountry, so the tracker hears only
        // about changes; the other update methods below call the tracker in both branches.
        if (country == mRequestParam.country) {
            LogUtil.i(TAG, "updateCountry: country = $country, country已存在")
            return
        }else {
            LogUtil.i(TAG, "updateCountry: country = $country")
            mRequestParam.country = country
            // 清除缓存，确保下次获取时重新计算
            invalidateCache()
        }
        mCommonMobile.setCountry(country)
    }
    
    /**
     * 更新初始广告报价
     */
    fun updateFirstRewardAdRe(ecpm: Double) {
        // Locale.ENGLISH keeps "." as the decimal separator on every device, for example 0.0123
        // becomes "0.012300".
        val formattedEcpm = String.format(Locale.ENGLISH, "%.6f", ecpm)
        // Comparison is on the formatted text, so 0.0000001 and 0.0 both give "0.000000" and count
        // as unchanged.
        if (mRequestParam.macMd5 != formattedEcpm) {
            LogUtil.i(TAG, "updateMacMd5: ecpm = $formattedEcpm")
            mRequestParam.macMd5 = formattedEcpm
            // 清除缓存，确保下次获取时重新计算
            invalidateCache()
        }else {
            LogUtil.i(TAG, "updateMacMd5: ecpm = $formattedEcpm, macMd5已存在")
        }
        // The tracker receives the raw Double, not the formatted string.
        mCommonMobile.setFirstRevenue(ecpm)
    }

    /**
     * 更新GAID
     */
    fun updateGaid(gaid: String) {
        // Only a different GAID bumps the version; the tracker is told in either case.
        if (mRequestParam.gaid != gaid) {
            LogUtil.i(TAG, "updateGaid: gaid = $gaid")
            mRequestParam.gaid = gaid
            // 清除缓存，确保下次获取时重新计算
            invalidateCache()
        }else {
            LogUtil.i(TAG, "updateGaid: gaid = $gaid, gaid已存在")
        }
        mCommonMobile.setOsAdId(gaid)
    }
    
    /**
     * 更新MoId
     */
    fun updateMoId(moId: String) {
        // Only a different value bumps the version; the tracker's user id is set in either case.
        if (mRequestParam.mobileId != moId) {
            LogUtil.i(TAG, "updateMoId: moId = $moId")
            mRequestParam.mobileId = moId
            // 清除缓存，确保下次获取时重新计算
            invalidateCache()
        } else {
            LogUtil.i(TAG, "updateMoId: moId = $moId, moId已存在")
        }
        mCommonMobile.setUserId(moId)
    }
    
    /**
     * 更新用户测试标签
     */
    fun updateUserTestTag(tag: String) {
        // Same pattern as updateMoId, for userPushTestTag.
        if (mRequestParam.userPushTestTag != tag) {
            LogUtil.i(TAG, "updateUserTestTag: tag = $tag")
            mRequestParam.userPushTestTag = tag
            invalidateCache()
        } else {
            LogUtil.i(TAG, "updateUserTestTag: tag = $tag, tag已存在")
        }
        mCommonMobile.setPushTestTag(tag)
    }
    
    /**
     * 更新用户等级
     */
    fun updateUserLevel(level: Int) {
        val formattedLevel = level.toString()
        // Compared as decimal text, so level 3 matches a stored "3".
        if (mRequestParam.userLevel != formattedLevel) {
            LogUtil.i(TAG, "updateUserLevel: level = $level")
            mRequestParam.userLevel = formattedLevel
            invalidateCache()
        }else {
            LogUtil.i(TAG, "updateUserLevel: level = $level, level已存在")
        }
        mCommonMobile.setUserLevel(level)
    }

    /**
     * 统一的异步请求方法
     */
    @Throws(IllegalStateException::class)
    private fun <T> asyncRequest(request: Request, responseType: Class<T>, callback: OkHttpCallback<T>) {
        // Each request gets a new Call from newCall; enqueue runs it on OkHttp's dispatcher, and
        // both callback methods below run on that thread.
        FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Network-level failures such as timeouts or refused connections arrive here with
                // the request URL for the log.
                handleError(e, call.request().url.toString(), callback)
            }
            
            override fun onResponse(call: Call, response: Response) {
                // With a callback, handleResponse reports through it and returns null, so its
                // return value is dropped here.
                handleResponse(response, responseType, callback)
            }
        })
    }
    
    /**
     * 处理响应结果
     */
    @Throws(IOException::class)
    private fun <T> handleResponse(response: Response, responseType: Class<T>, callback: OkHttpCallback<T>? = null): T? {
        val url = response.request.url.toString()
        // Non-2xx codes close the unread body to release the connection, then report, for example
        // 503, as RetryHttpException(503, ...).
        if (!response.isSuccessful) {
            response.close()
            val httpException = RetryHttpException(response.code, "Unexpected code $response")
            return handleError(httpException, url, callback)
        }
        // A missing body is reported with the response's HTTP code.
        if (response.body == null) {
            val httpException = RetryHttpException(response.code, "empty body!")
            return handleError(httpException, url, callback)
        }
        try {
            // string() reads the whole body and closes it; the body cannot be read a second time.
            val bodyStr = response.body!!.string()
            // 检查泛型类型是否为String
            val result = if (responseType == String::class.java) {
                // 直接返回字符串，不进行JSON解析
                bodyStr as T
            } else if (responseType == app.net2.ResponseBean::class.java) {
                // 特殊处理ResponseBean
                val parsed = app.net2.ResponseBean.JsonParser.fromJson(bodyStr)
                // 检查ResponseBean的业务错误码（只有ResponseBean需要检查code）
                if (parsed?.code != RSP_CODE_SUCCESS) {
                    // The exception carries the HTTP status, often 200 here, while the business
                    // code and message appear only in its text.
                    val businessError = "业务错误码: ${parsed?.code}, ${parsed?.message}"
                    val httpException = RetryHttpException(response.code, businessError)
                    return handleError(httpException, url, callback)
                }
                // Unchecked cast; the branch condition guarantees T is ResponseBean.
                parsed as T
            } else {
                // 使用统一的Gson实例
                Utilktx.gson.fromJson(bodyStr, responseType)
            }
            // handleSuccess runs inside the try, so an exception from callback.onSuccess is caught
            // below and passed to callback.onFailure.
            return handleSuccess(result, url, bodyStr, callback)
        } catch (e: Exception) {
            // Without a callback, handleError rethrows e, so sync callers see parse errors as
            // thrown by Gson or the parser.
            return handleError(e, url, callback)
        }
    }
    
    /**
     * 处理成功响应
     */
    @Throws(JSONException::class)
    private fun <T> handleSuccess(result: T, url: String, bodyStr: String, callback: OkHttpCallback<T>? = null): T? {
        // Full bodies are logged only in debug builds of the SDK.
        if (EzCommerceSdk.debug) {
            LogUtil.i(TAG, "请求成功 - URL: $url, bodyStr = $bodyStr")
        }

        // With a callback the result goes to onSuccess and null is returned; without one the value
        // goes back to the sync caller.
        return if (callback != null) {
            callback.onSuccess(result)
            null
        } else {
            result
        }
    }
    
    /**
     * 处理异常
     */
    private fun <T> handleError(e: Exception, url: String? = null, callback: OkHttpCallback<T>? = null): T? {
        // Null is logged as a fixed placeholder label.
        val requestUrl = url ?: "未知URL"
        val errorMsg = if (e is RetryHttpException) {
            "请求失败 - URL: $requestUrl, HTTP状态码: ${e.code}, 错误: ${e.message}"
        } else {
            "请求失败 - URL: $requestUrl, 异常: ${e.message}"
        }
        if (EzCommerceSdk.debug) {
            LogUtil.e(TAG, errorMsg, e)
        }
        // Without a callback the original exception is rethrown unchanged rather than wrapped, so
        // the sync helpers can throw types other than IOException.
        return if (callback != null) {
            callback.onFailure(e)
            null
        } else {
            throw e
        }
    }
    
    /**
     * 校验证书的TrustManager，委托给系统默认的TrustManager
     */
    @SuppressLint("CustomX509TrustManager")
    class SystemTrustManager : X509TrustManager {
        /**
         * Built from the platform default TrustManagerFactory initialised with a null KeyStore,
         * which loads the system trust store; first() throws if no X509TrustManager is present,
         * which fails the client's construction.
         */
        private val defaultTrustManager: X509TrustManager = TrustManagerFactory
            .getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .let { factory ->
                factory.init(null as KeyStore?)
                factory.trustManagers.filterIsInstance<X509TrustManager>().first()
            }

        @Throws(CertificateException::class)
        override fun checkClientTrusted(x509Certificates: Array<X509Certificate>, s: String) {
            // 使用系统默认校验客户端证书
            defaultTrustManager.checkClientTrusted(x509Certificates, s)
        }
        
        /**
         * A CertificateException here fails the TLS handshake, which OkHttp reports as an
         * IOException to onFailure or the sync caller.
         */
        @Throws(CertificateException::class)
        override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
            // 使用系统默认校验服务器证书
            defaultTrustManager.checkServerTrusted(chain, authType)
        }
        
        override fun getAcceptedIssuers(): Array<X509Certificate> {
            // Reports the issuers accepted by the system trust store.
            return defaultTrustManager.acceptedIssuers
        }
    }



}
