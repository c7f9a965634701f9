/*
 * Captures a one-time snapshot of app, OS, screen, memory and stored user values when it is
 * constructed. The init block reads them from Build, the SDK utilities and CommercePrefs.
 * UserPropertiesTracker.setDeviceProperties then copies the fields into its property map, so a
 * snapshot taken before prefs change still carries the old values.
 */
package app.net2

import app.commerce.CommercePrefs
import app.events.BYTES_PER_GB
import app.utils.roundDecimal
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.AppUtil
import com.ez.commerce.utils.DisplayUtil
import com.ez.commerce.utils.MemoryUtil
import android.os.Build

class DeviceInfo {
    // App package name.
    val packageName: String
    // The device model string for the current build.
    val phoneModel: String
    // OS name ("Android").
    val osName: String

    // The user-visible version string for the current build.
    val osVersion: String

    val firstInstallVersionCode: Int
    // The version name.
    val versionName: String
    // The version code.
    val versionCode: Int

    /**
     * Read once from hadNotificationPermission, so a permission granted later does not show here.
     */
    val pushPermission: Boolean

    val userId: String
    val osAdId: String
    val adId: String
    val isAppUpdated: Boolean

    // 系统语言
    val language: String

    val firstOpenTime: Long
    val installDays: Int

    /**
     * UserPropertiesTracker stores this as first_revenue only when it is zero or more.
     */
    val firstRewardVideoEcpm: Float

    val pushTestTag: String

    val userLevel: Int
    val dpi: Int
    // 屏幕尺寸
    val screenInch: Double
    // 屏幕高宽
    val screenWH: String

    val totalRam: Double
    init {
        packageName = EzCommerceSdk.getPkgName()
        // Build fields are Java statics, so the Elvis fallbacks guard against a null value.
        phoneModel = Build.MODEL ?: "unknown_phone_model"
        osName = "Android"
        // 仅读取，结果未使用
        CommercePrefs.getFirstInstallOsVersion()
        osVersion = Build.VERSION.RELEASE ?: "unknown_os_version"
        firstInstallVersionCode = CommercePrefs.getFirstInstallVersionCode()
        versionName = AppUtil.getVersionName(EzCommerceSdk.getContext())
        versionCode = AppUtil.getVersionCode(EzCommerceSdk.getContext())
        pushPermission = EzCommerceSdk.hadNotificationPermission()
        userId = CommercePrefs.getMoId()
        osAdId = CommercePrefs.getGaid()
        adId = CommercePrefs.getAdId()
        isAppUpdated = CommercePrefs.isAppUpdated()
        language = AppUtil.getLanguage(EzCommerceSdk.getContext())
        // 仅读取，结果未使用
        CommercePrefs.getTelephonyCountry()
        firstOpenTime = CommercePrefs.getFirstOpenTime()
        installDays = CommercePrefs.getInstallDays()
        firstRewardVideoEcpm = CommercePrefs.getFirstLoadRewardVideoEcpm()
        pushTestTag = CommercePrefs.getHadCreatedPushTestTag()
        userLevel = CommercePrefs.getUserLevel()
        // Fetched once and reused for the three display calls and the memory read.
        val context = EzCommerceSdk.getContext()
        dpi = DisplayUtil.dpi(context)
        screenInch = DisplayUtil.getScreenInch(context)
        screenWH = DisplayUtil.getScreenWHStr(context)
        // 总内存，单位 GB
        totalRam = roundDecimal(MemoryUtil.getMemoryInfo(context).totalMem / BYTES_PER_GB)
    }
}
