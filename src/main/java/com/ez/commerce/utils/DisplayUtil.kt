/*
 * Converts between dp/sp and pixels using the display density, and reads the screen width and
 * height. On API R and above the size comes from the current window's bounds; older versions use
 * the default display's metrics. Whenever a read throws, each size method falls back to the pixel
 * size in the context's resource display metrics. The width and height readers feed the
 * "width_height" string. The diagonal size in inches comes from the real display size divided by
 * the per-axis dpi.
 */
package com.ez.commerce.utils

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.annotation.RequiresApi
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale
import kotlin.math.pow
import kotlin.math.sqrt

object DisplayUtil {

    /**
     * Adding 0.5 before truncating rounds positive results to the nearest pixel. For example, 10dp
     * at density 2.75 gives 27.5 + 0.5 = 28px.
     */
    fun dip2px(context: Context, dip: Float): Int {
        val density = context.resources.displayMetrics.density
        return (dip * density + 0.5f).toInt()
    }

    /**
     * Rounds the same way as dip2px. For example, 28px at density 2.75 gives 10.18 + 0.5, which
     * truncates to 10dp.
     */
    fun px2dip(context: Context, px: Float): Int {
        val density = context.resources.displayMetrics.density
        return (px / density + 0.5f).toInt()
    }

    /**
     * Uses scaledDensity, which includes the user's font scale, so the result differs from px2dip
     * whenever that scale is not 1.
     */
    fun px2sp(context: Context, px: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (px / fontScale + 0.5f).toInt()
    }

    fun sp2px(context: Context, sp: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        return (sp * fontScale + 0.5f).toInt()
    }

    /**
     * Fills a fresh DisplayMetrics from the default display. If that throws, the resource metrics
     * of the context are used instead.
     */
    private fun getScreenWidthLegacy(context: Context): Int {
        val dm = DisplayMetrics()
        return try {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay.getMetrics(dm)
            dm.widthPixels
        } catch (e: Exception) {
            context.resources.displayMetrics.widthPixels
        }
    }

    private fun getScreenHeightLegacy(context: Context): Int {
        val dm = DisplayMetrics()
        return try {
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay.getMetrics(dm)
            dm.heightPixels
        } catch (e: Exception) {
            context.resources.displayMetrics.heightPixels
        }
    }

    /**
     * Reads the width of the current window's bounds, with the same resource-metrics fallback as
     * the legacy path.
     */
    @RequiresApi(Build.VERSION_CODES.R)
    private fun getScreenWidthR(context: Context): Int {
        return try {
            val windowManager =
                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val windowMetrics = windowManager.currentWindowMetrics
            windowMetrics.bounds.width()
        } catch (e: Exception) {
            context.resources.displayMetrics.widthPixels
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private fun getScreenHeightR(context: Context): Int {
        return try {
            val windowManager =
                context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val windowMetrics = windowManager.currentWindowMetrics
            windowMetrics.bounds.height()
        } catch (e: Exception) {
            context.resources.displayMetrics.heightPixels
        }
    }

    /**
     * The version check picks the R or legacy reader. The outer catch is a second fallback in case
     * the reader itself escapes with an exception.
     */
    fun getScreenWidth(context: Context): Int {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getScreenWidthR(context)
            } else {
                getScreenWidthLegacy(context)
            }
        } catch (_: Exception) {
            context.resources.displayMetrics.widthPixels
        }
    }

    fun getScreenHeight(context: Context): Int {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getScreenHeightR(context)
            } else {
                getScreenHeightLegacy(context)
            }
        } catch (_: Exception) {
            context.resources.displayMetrics.heightPixels
        }
    }

    /**
     * Height is read first, but the string puts width first, for example "1080_2400".
     */
    fun getScreenWHStr(context: Context): String {
        val screenHeight = getScreenHeight(context)
        val screenWidth = getScreenWidth(context)
        return "${screenWidth}_$screenHeight"
    }

    /**
     * Returns 0 when the density cannot be read.
     */
    fun dpi(context: Context): Int {
        return try {
            context.resources.displayMetrics.densityDpi
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Divides the real pixel size by xdpi and ydpi, then takes the diagonal with Pythagoras. For
     * example, 1080x2400 at 400 dpi gives 2.7 and 6.0 inches, so sqrt(7.29 + 36) ≈ 6.58, which
     * rounds to 6.6. Returns 0.0 after logging if anything throws.
     */
    fun getScreenInch(context: Context): Double {
        return try {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = windowManager.defaultDisplay
            val dm = DisplayMetrics()
            display.getMetrics(dm)
            val point = Point()
            display.getRealSize(point)
            val (width, height) = point.x to point.y
            val width_inch = width / dm.xdpi
            val height_inch = height / dm.ydpi
            // Locale-independent format so that parsing back to Double works with any decimal separator
            String.format(Locale.ROOT, "%.1f", sqrt(width_inch.pow(2) + height_inch.pow(2))).toDouble()
        } catch (e: Exception) {
            LogUtil.e("DisplayUtil", "getScreenInch error", e)
            0.0
        }
    }

    /**
     * BigDecimal(value) keeps the exact binary value of the double before HALF_UP rounding to the
     * given number of decimals.
     */
    private fun formatDouble(value: Double, scale: Int): Double {
        return BigDecimal(value).setScale(scale, RoundingMode.HALF_UP).toDouble()
    }
}
