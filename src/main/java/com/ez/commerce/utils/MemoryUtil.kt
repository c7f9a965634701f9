/*
 * Reads total RAM from ActivityManager and turns the byte count into a rounded standard gigabyte
 * size. It also reports whether the device is flagged as low-RAM. Storage totals come from StatFs,
 * trying a fixed list of paths in order and keeping the first with a positive total.
 */
package com.ez.commerce.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Environment
import android.os.StatFs

/**
 * 内存与存储信息工具类
 *
 * 统计内容：
 * - RAM：通过 ActivityManager 获取，对齐到标准容量（1,1.5,2,3,4,6,8,12,16,32 GB）
 * - 存储：外部存储 → 内部数据 → 根目录，依次尝试，取第一个可用值
 */
object MemoryUtil {

    // ==================== RAM 容量标准对齐 ====================

    /**
     * 将内存大小（GiB）对齐到最近的标准容量
     *
     * 相邻标准值取中点 mid，d < mid 则取较小的标准值，否则继续向上比较
     *
     * @param d 内存大小（GiB）
     */
    private fun alignToStandardRAMSize(d: Double): Float {
        // Example: for 5.0, the midpoint of 4 and 6 is 5, and 5 is not below 5, so the loop moves
        // on. The midpoint of 6 and 8 is 7, and 5 is below it, so 6 is returned. An exact midpoint
        // therefore rounds up, and any value of 24 or more returns 32.
        val standardSizes = floatArrayOf(1f, 1.5f, 2f, 3f, 4f, 6f, 8f, 12f, 16f, 32f)
        for (i in 1 until standardSizes.size) {
            val mid = (standardSizes[i - 1] + standardSizes[i]) / 2
            if (d < mid) return standardSizes[i - 1]
        }
        return standardSizes.last()
    }

    /**
     * Example: 7.3 GiB × 1.073 × 1.15 ≈ 9.01. That is below the midpoint 10 between 8 and 12, so
     * the result is 8.
     */
    private fun getMarketingRAMSize(d:Double): Float {
        val unitFactor = 1.073
        // 放大系数
        val scaleFactor = 1.15
        val scaledSize = d * unitFactor * scaleFactor
        return alignToStandardRAMSize(scaledSize)
    }

    // ==================== RAM 获取 ====================

    /**
     * 获取设备 RAM 总量（单位：字节）
     */
    fun getMemoryTotalSize(memoryInfo: ActivityManager.MemoryInfo): Long {
        return memoryInfo.totalMem
    }

    fun getMarketingRAMSize(memoryInfo: ActivityManager.MemoryInfo): Float {
        // Dividing by 1024³ as a Double converts bytes to GiB without integer truncation.
        return getMarketingRAMSize(memoryInfo.totalMem/ (1024 * 1024 * 1024.0))
    }


    /**
     * 获取RAM内存信息，包括总内存、剩余可用内存、以及系统是否处于低内存状态等关键指标。
     */
    fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        // If the service is not an ActivityManager, the MemoryInfo is returned unfilled and its
        // fields keep their default values.
        val outMemInfo = ActivityManager.MemoryInfo()
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        activityManager?.getMemoryInfo(outMemInfo)
        return outMemInfo
    }

    /**
     * 检查设备是否为低内存设备
     */
    fun isLowMemory(context: Context): Boolean {
        val activityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Returns false when the service is unavailable.
        return activityManager?.isLowRamDevice == true
    }


    fun getTotalMemory(context:Context): Long {
        val outMemInfo=getMemoryInfo(context)
        return getMemoryTotalSize(outMemInfo)
    }

    // ==================== 存储获取 ====================

    /**
     * 获取存储信息（外部 → 内部 → 根目录，依次尝试，取第一个可用值）
     */
    fun getStorageInfo(): StorageInfo {
        val paths = listOf(
            Environment.getExternalStorageDirectory().absolutePath to "外部存储",
            Environment.getDataDirectory().absolutePath to "内部数据",
            "/" to "系统根目录"
        )
        // The label in each pair is ignored, and only the path is queried.
        for ((path, _) in paths) {
            val info = getStorageInfoFromPath(path)
            if (info.totalSpace > 0) return info
        }
        // Returns -1 for every field when no path gives a positive total.
        return StorageInfo(-1, -1, -1)
    }

    private fun getStorageInfoFromPath(path: String): StorageInfo {
        return try {
            val stat = StatFs(path)
            val blockSize = stat.blockSizeLong
            val totalBlocks = stat.blockCountLong
            val availableBlocks = stat.availableBlocksLong
            // Both sizes are in bytes. Used space is total minus the blocks available to apps, so
            // it also counts any blocks the file system reserves.
            val totalSpace = totalBlocks * blockSize
            val availableSpace = availableBlocks * blockSize
            val usedSpace = totalSpace - availableSpace
            StorageInfo(totalSpace, availableSpace, usedSpace)
        } catch (e: Exception) {
            // A StatFs failure gives -1 values, which makes getStorageInfo try the next path.
            StorageInfo(-1, -1, -1)
        }
    }
}
