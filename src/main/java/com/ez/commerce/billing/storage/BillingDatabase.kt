/*
 * Keeps one process-wide Room database for the purchases table and exposes its DAO only through
 * withPurchaseDaoLock. That method takes a mutex, then the lazy purchaseDao opens the database on
 * first use, so every DAO call made through it runs one at a time.
 */
package com.ez.commerce.billing.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.ez.commerce.EzCommerceSdk
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Database(
    entities = [PurchaseEntity::class],
    version = 1,
    exportSchema = false
)
abstract class BillingDatabase : RoomDatabase() {
    abstract fun purchaseDao(): PurchaseDao

    companion object {
        @Volatile
        private var INSTANCE: BillingDatabase? = null

        // 互斥锁，保护数据库操作
        private val databaseMutex = Mutex()

        private fun getDatabase(context: Context): BillingDatabase {
            // 使用双重检查锁定确保单例安全
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        BillingDatabase::class.java,
                        "ez_commerce_billing_db"
                    ).build()
                    INSTANCE = instance
                    instance
                }
            }
        }


        // 延迟初始化 - 线程安全
        private val purchaseDao: PurchaseDao by lazy {
            // The context comes from EzCommerceSdk.getContext() at the first DAO use.
            getDatabase(EzCommerceSdk.getContext()).purchaseDao()
        }

        /**
         * 执行PurchaseDao的suspend操作，确保线程安全
         */
        suspend fun <T> withPurchaseDaoLock(operation: suspend (PurchaseDao) -> T): T {
            // The Mutex is not reentrant, so calling withPurchaseDaoLock again inside operation
            // would suspend forever.
            return databaseMutex.withLock {
                operation(purchaseDao)
            }
        }
    }
}
