/*
 * Holds total, available and used storage in bytes and converts each to megabytes, returning -1.0
 * for a negative byte count.
 */
package com.ez.commerce.utils

data class StorageInfo(
    /**
     * 总存储空间（单位：字节）
     */
    val totalSpace: Long,

    /**
     * 可用存储空间（单位：字节）
     */
    val availableSpace: Long,

    /**
     * 已用存储空间（单位：字节）
     */
    val usedSpace: Long
) {
    /**
     * 获取可用空间的MB值
     */
    fun getAvailableSpaceMB(): Double {
        if (availableSpace < 0) return -1.0
        // Divides by 1048576, so 524288000 bytes gives 500.0.
        return availableSpace.toDouble() / (1024 * 1024)
    }

    /**
     * 获取总存储空间的MB值
     */
    fun getTotalSpaceMB(): Double {
        if (totalSpace < 0) return -1.0
        return totalSpace.toDouble() / (1024 * 1024)
    }

    /**
     * 获取已用存储空间的MB值
     */
    fun getUsedSpaceMB(): Double {
        if (usedSpace < 0) return -1.0
        return usedSpace.toDouble() / (1024 * 1024)
    }
}
