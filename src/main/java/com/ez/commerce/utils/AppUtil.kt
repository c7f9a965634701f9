/*
 * Gathers app and device facts from Android system services, the package manager, system
 * properties and locale settings, and opens store or settings screens. Most helpers catch failures
 * and return a neutral value such as 0, an empty string, false or null, so callers must read those
 * as unknown. The only mutable state is the timestamp used by isFastDoubleInvoke. Country lookups
 * come from separate sources: getTelephonyCountry tries the SIM country and then the default
 * locale, while the network and time-zone lookups are separate entry points that callers combine
 * themselves.
 */
package com.ez.commerce.utils

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.icu.util.TimeZone
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.text.format.Time
import androidx.annotation.StringDef
import java.security.MessageDigest
import java.time.ZoneId
import java.util.Locale

internal object AppUtil {
    const val MD5 = "MD5"
    const val SHA1 = "SHA1"
    const val SHA256 = "SHA256"
    /**
     * Get property.
     */
    private fun getProperties(property: String?): String? {
        property ?: return null
        var value: String? = null
        try {
            // Reaches the system-properties class through reflection, so any failure, including a
            // missing class or method, leaves value null.
            val cls = Class.forName("android.os.SystemProperties")
            val get = cls.getMethod("get", String::class.java, String::class.java)
            // The method is static, so the receiver passed to invoke does not matter, and the
            // result is cast to a nullable String.
            value = get.invoke(cls, property, null) as String?
        } catch (e: Throwable) {
        }
        return value
    }

    /**
     * The last invoke time.
     */
    private var sLastInvokeTime: Long = 0

    /**
     * Return True is the double invoke is fast.
     *
     * @param diff the time difference between two invokes.
     */
    fun isFastDoubleInvoke(diff: Long = 500L): Boolean {
        val time = System.currentTimeMillis()
        val timeD = time - sLastInvokeTime
        // A gap of 1 to diff-1 ms counts as fast: with diff 500, calls at 1000 and 1300 ms give a
        // gap of 300 and return true without moving the timestamp. A gap of zero, or a negative
        // gap from a clock change, returns false and resets the timestamp.
        if (timeD in 1 until diff) {
            return true
        }
        // Only accepted calls update the timestamp, so a run of rejected calls is measured from
        // the last accepted one. The first call passes because the stored time starts at 0.
        sLastInvokeTime = time
        return false
    }

    /**
     * Returns the version code from the application.
     */
    fun getVersionCode(context: Context): Int {
        try {
            // Reads the deprecated int versionCode, so callers get an Int rather than the long
            // version code.
            return context.packageManager
                .getPackageInfo(context.packageName, 0)
                .versionCode
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        // A result of 0 means the package lookup failed.
        return 0
    }

    /**
     * Returns the version name from the application.
     */
    fun getVersionName(context: Context): String {
        try {
            // versionName may be null, and that case returns the same empty string as a failed
            // lookup.
            return context.packageManager
                .getPackageInfo(context.packageName, 0)
                .versionName ?: ""
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        return ""
    }

    /**
     * Returns the application signature string.
     *
     * @param context the app context
     * @param type sign algorithms, one of [SHA1] [SHA256] [MD5]
     * @return The signature string with uppercase letters, or an empty string if error occurs.
     */
    @Suppress("DEPRECATION")
    fun getAppSignature(context: Context, @SignType type: String): String {
        var signature = ""
        try {
            // From P on, GET_SIGNING_CERTIFICATES fills signingInfo, and earlier releases fill
            // only the legacy signatures array. The flag requested here and the field read below
            // must therefore match within each branch.
            val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                context.packageManager
                    .getPackageInfo(
                        context.packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES
                    )
            } else {
                context.packageManager
                    .getPackageInfo(
                        context.packageName,
                        PackageManager.GET_SIGNATURES
                    )
            }
            val signatures: Array<Signature>?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                signatures = packageInfo.signingInfo?.apkContentsSigners
            } else {
                signatures = packageInfo.signatures
            }
            // Only the first signer is hashed. A null or empty array leaves the result empty.
            val sig = signatures?.firstOrNull()
            if (sig != null) {
                signature = signatureDigest(sig.toByteArray(), type)
            }
        } catch (e: Exception) {
            LogUtil.e("AppUtil", "getAppSignature error", e)
        }
        return signature
    }

    /**
     * @return the specify app signature digest string with uppercase letters, or an empty string
     * if error occurs.
     */
    private fun signatureDigest(signature: ByteArray, signAlg: String): String {
        try {
            // Names that no installed provider recognises make getInstance throw, and the method
            // then returns an empty string.
            val messageDigest = MessageDigest.getInstance(signAlg)
            val digestBytes: ByteArray = messageDigest.digest(signature)
            // Each byte becomes two uppercase hex digits, joined by colons. For example, bytes
            // 0x0A and 0xFF give 0A:FF, and Locale.US keeps the digits ASCII.
            return digestBytes.joinToString(":") {
                String.format(Locale.US, "%02X", it)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Returns the application process name.
     */
    fun getProcessName(context: Context): String {
        // From P on, the platform reports the current process name directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName()
        }
        val pid = Process.myPid()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (activityManager != null) {
            // Older releases scan the running processes for this pid. A null list is treated as
            // empty.
            for (info in activityManager.runningAppProcesses.orEmpty()) {
                if (info.pid == pid) {
                    return info.processName
                }
            }
        }
        // When nothing matches, the package name is returned, so isMainProcess reports true in
        // that case.
        return context.packageName
    }

    /**
     * according to meta-data get value
     *
     * @param context context
     * @param metaName meta name
     * @return value
     */
    fun getMetaString(context: Context, metaName: String?): String? {
        try {
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName,
                PackageManager.GET_META_DATA
            )
            // A missing metaData bundle or an absent key returns null. getString also returns null
            // when the stored value is not a string.
            if (appInfo.metaData?.containsKey(metaName) == true) {
                return appInfo.metaData.getString(metaName)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtil.i("AppUtil", "getMetaString error: $e")
            return null
        }
        return null
    }

    /**
     * Determine whether the current host process is a main one or a sub one in the multiple-processes
     * mode.
     */
    fun isMainProcess(context: Context): Boolean {
        // Only a process named exactly like the package counts as main, and any other name counts
        // as a sub process.
        return getProcessName(context) == context.packageName
    }

    fun getNetworkConnectionType(): String {
        return when (NetworkUtil.getNetworkType()) {
            NetworkUtil.NETWORK_TYPE_WIFI -> "1"
            NetworkUtil.NETWORK_TYPE_MOBILE -> "2"
            else -> "-1"
        }
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context): String {
        return try {
            // A null setting and any thrown exception both give an empty string.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    fun isDebug(context: Context): Boolean {
        try {
            val applicationInfo = context.packageManager.getApplicationInfo(context.packageName, 0)
            // Tests the FLAG_DEBUGGABLE bit of the installed package. A failed lookup gives false.
            return applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        } catch (ignored: PackageManager.NameNotFoundException) {
        }
        return false
    }

    fun getTelephonyCountry(context: Context): String {
        // A blank SIM country falls back to the default locale's country, never to the network or
        // time zone.
        val country = getTelephonyCountryNoFallbackLocal(context)
        if (country.isNotBlank()) {
            return country
        } else {
            return getCountry()
        }
    }

    /**
     * Takes the first configured locale. An empty list gives null, which the elvis operator
     * replaces with the JVM default, so in practice the result is non-null.
     */
    fun getLocale(context: Context): Locale? =
        context.resources.configuration.locales.let {
            if (it.size() > 0) it[0] else null
        } ?: Locale.getDefault()

    fun getLanguage(context: Context): String {
        val languageLowerCase = getLocale(context)?.language
        // Only Chinese gets a region suffix, and it comes from the default locale rather than the
        // configuration locale. For example, zh with default country tw gives zh-TW.
        return if (languageLowerCase == "zh") {
            languageLowerCase + "-" + Locale.getDefault().country.uppercase()
        } else {
            languageLowerCase ?: ""
        }
    }

    fun getTelephonyCountryNoFallbackLocal(context: Context): String {

        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        var country = tm?.simCountryIso
        // A missing telephony service, a null SIM ISO and a blank SIM ISO all lead to the empty
        // result below.
        if (null == tm || country == null || country.isBlank()) {
            country = null
        }
        if (country == null || country.isBlank()) {
            return ""
        }
        var localeCountry: String?
        if (country.contains(",")) {
            localeCountry =
                country.split(",")
                    .firstOrNull { !it.isBlank() }
        } else {
            localeCountry = country
        }
        // If every part is blank, as with ",", the method falls through to the empty string.
        localeCountry?.let {
            return it.lowercase()
        }
        return ""
    }

    fun getCountryFromNetwork(context: Context): String? {
        // Returns null when there is no telephony service, when the call throws, or when the
        // network ISO is empty. Otherwise the ISO is lowercased.
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return null

        return runCatching {
            tm.networkCountryIso?.takeIf { it.isNotEmpty() }?.lowercase()
        }.onFailure {
            it.printStackTrace()
        }.getOrNull()
    }

    @Suppress("DEPRECATION")
    fun getCountryFromTimeZone(): String? {
        // Before O it reads the ICU default zone id, and later the java.time system zone. An empty
        // id falls back to the legacy Time zone name, and any exception makes timeID null.
        val timeID = runCatching {
            (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                TimeZone.getDefault().id
            } else {
                ZoneId.systemDefault().id
            }).takeIf { !TextUtils.isEmpty(it) } ?: Time.getCurrentTimezone()
        }.onFailure {
            it.printStackTrace()
        }.getOrNull()
        // If the first id cannot be mapped to a country, the persist.sys.timezone system property
        // is tried as a second id.
        val country = TimeZoneUtils.zoneIdToCountryCode(timeID)
            ?: TimeZoneUtils.zoneIdToCountryCode(getProperties("persist.sys.timezone"))
        return country?.lowercase()
    }

    fun getCountry(): String {
        // Can be empty when the default locale has no region.
        return Locale.getDefault().country.lowercase()
    }

    @SuppressLint("QueryPermissionsNeeded")
    fun goToGooglePlayStore(
        context: Context,
        packageName: String,
        storePkgName: String = "com.android.vending"
    ) {
        try {
            // setPackage limits the market URI to the store app. If that app cannot handle it,
            // startActivity throws and the web page is tried instead.
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("market://details?id=$packageName")
                // NEW_TASK lets a non-activity context start the screen.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                setPackage(storePkgName)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            openPlayStoreWebPage(context, packageName)
        }
    }

    private fun openPlayStoreWebPage(context: Context, packageName: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Failures here are swallowed, so the call can end with nothing shown.
            context.startActivity(intent)
        } catch (e: Exception) {
        }
    }
    fun goToStorageManagement(context: Context): Boolean {
        return try {
            // Tries the internal storage screen first and only then the app list. Returns false
            // only if both attempts fail.
            if (goToStorageSettings(context)) return true
            Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(this)
            }
            true
        } catch (e: Exception) {
            LogUtil.e("AppUtil", "Failed to open storage management: ${e.message}")
            false
        }
    }

    private fun goToStorageSettings(context: Context):Boolean{
        return try {
            // The action is a raw string, and a failure is logged and reported as false so the
            // caller can fall back.
            Intent("android.settings.INTERNAL_STORAGE_SETTINGS").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(this)
            }
            true
        } catch (e: Exception) {
            LogUtil.e("AppUtil", "Failed to open storage settings: ${e.message}")
            false
        }
    }

    /**
     * A source-only marker that lets lint check getAppSignature's type argument against MD5, SHA1
     * and SHA256.
     */
    @Retention(AnnotationRetention.SOURCE)
    @StringDef(value = [MD5, SHA1, SHA256])
    annotation class SignType
}
