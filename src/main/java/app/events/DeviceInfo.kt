/*
 * Collects device, OS, display, locale, app-version and memory facts once, when the object is
 * built. Values that need no Context come from Build, CommercePrefs and EzCommerceSdk in property
 * initializers, and the Context-based ones are filled in the init block from
 * EzCommerceSdk.context.
 */
package app.events

import android.os.Build
import app.commerce.CommercePrefs
import app.utils.roundDecimal
import com.ez.commerce.EzCommerceSdk
import com.ez.commerce.utils.AppUtil
import com.ez.commerce.utils.DisplayUtil
import com.ez.commerce.utils.MemoryUtil

class DeviceInfo {
    val serverPkgName = EzCommerceSdk.serverPkgName

    /**
     * If Build.MODEL is null, a fixed placeholder is used, so the property is never null.
     */
    val model = Build.MODEL ?: "unknown_phone_model"

    val platform = "Android"

    val firstInstallOsVersion = CommercePrefs.getFirstInstallOsVersion()

    val osVersion = Build.VERSION.RELEASE ?: "unknown_os_version"

    val firstInstallVersionCode = CommercePrefs.getFirstInstallVersionCode()

    val notificationEnabled = EzCommerceSdk.hadNotificationPermission()

    val dpi: Int

    val screenInch: Double

    val screenWH: String

    val language: String

    val versionCode: Int

    val totalMemGb: Double

    init {
        val context = EzCommerceSdk.context
        dpi = DisplayUtil.dpi(context)
        screenInch = DisplayUtil.getScreenInch(context)
        screenWH = DisplayUtil.getScreenWHStr(context)
        language = AppUtil.getLanguage(context)
        versionCode = AppUtil.getVersionCode(context)
        // Total memory in bytes is divided by 1024³ and then passed through roundDecimal. For
        // example, 8589934592 bytes becomes 8.0.
        totalMemGb =
            MemoryUtil.getMemoryInfo(context).totalMem.let { roundDecimal(it.toDouble() / BYTES_PER_GB) }
    }
}

/**
 * Bytes in a binary gigabyte, which is 1073741824.0.
 */
internal const val BYTES_PER_GB = 1024.0 * 1024.0 * 1024.0
