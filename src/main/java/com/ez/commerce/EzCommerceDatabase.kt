/*
 * Defines the SDK's Room database over four entity tables and hands out one process-wide instance,
 * built lazily from the application context under double-checked locking. Callers reach each DAO
 * through a suspend helper that takes a per-DAO Mutex, resolves a lazily created DAO from that
 * instance and runs the block. Work on one DAO is therefore serialized, while different DAOs
 * proceed independently. The server cache DAO has two helpers sharing one mutex.
 */
package com.ez.commerce

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import app.firebase.GoogleAttributionEvent
import app.firebase.GoogleAttributionEventDao
import app.cache.RecordDao
import app.cache.db.CacheDao
import app.cache.db.ServerCacheRecordItem
import app.events.PendingRecordOperations
import app.events.RecordOperationDao
import app.model.LogRecordBean

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 *如需调整表结构，需编写对应的 Migration 类，
 *并在数据库构建时添加该迁移策略。
 */
@Database(
    entities = [
        PendingRecordOperations::class,
        LogRecordBean::class,
        GoogleAttributionEvent::class,
        ServerCacheRecordItem::class,
    ],
    version = 8,
    exportSchema = false,
)
abstract class EzCommerceDatabase : RoomDatabase() {
    
    abstract fun getRecordOperationDao(): RecordOperationDao
    
    abstract fun getCacheRecordDao(): RecordDao

    abstract fun getGoogleAttributionEventDao(): GoogleAttributionEventDao

    abstract fun getServerCacheRecordDao(): CacheDao

    companion object {
        /**
         * Volatile so that a thread taking the unsynchronized fast path sees an instance fully
         * published by another thread.
         */
        @Volatile
        private var INSTANCE: EzCommerceDatabase? = null
        
        // 从版本 7 升级到版本 8 的迁移：移除 purchase_records 表
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Runs when Room opens an existing version 7 file, and IF EXISTS keeps the upgrade
                // from failing when the table is already absent.
                db.execSQL("DROP TABLE IF EXISTS purchase_records")
            }
        }
        
        // 缓存记录 Dao 的互斥锁和懒加载实例
        private val cacheRecordMutex = Mutex()
        /**
         * Resolved on first use inside withCacheRecordDaoLock, which also builds the database if
         * nothing has yet; Kotlin lazy is synchronized by default, so the DAO is created once.
         */
        private val cacheRecordDaoLazy: Lazy<RecordDao> = lazy {
            createCacheRecordDao()
        }
        
        fun getDatabase(context: Context): EzCommerceDatabase {
            // The second null check inside synchronized covers two threads that both saw null
            // outside, so only one builder runs and the other returns its instance.
            return INSTANCE ?: synchronized(this) {
                // applicationContext keeps the singleton from holding on to an Activity or another
                // short-lived context.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    EzCommerceDatabase::class.java,
                    "ez_commerce_sdk_database"
                )
                    .addMigrations(MIGRATION_7_8)
                    .build().also { INSTANCE = it }
            }
        }
        
        /**
         * 获取带锁的缓存记录 Dao
         * @param block 操作回调，使用 Dao 执行数据库操作
         * @return 操作结果
         */
        suspend fun <T> withCacheRecordDaoLock(block: suspend (RecordDao) -> T): T {
            // kotlinx Mutex is not reentrant, so calling this helper again from inside block
            // suspends forever; the lock stays held for the whole block, including any suspension
            // in it.
            return cacheRecordMutex.withLock {
                block(cacheRecordDaoLazy.value)
            }
        }
        
        /**
         * 创建缓存记录 Dao（不带锁）
         */
        private fun createCacheRecordDao(): RecordDao {
            return getDatabase(EzCommerceSdk.getContext()).getCacheRecordDao()
        }

        // Google 归因事件 Dao 的互斥锁和懒加载实例
        private val attributionMutex = Mutex()
        private val attributionDaoLazy: Lazy<GoogleAttributionEventDao> = lazy {
            createAttributionDao()
        }

        /**
         * 获取带锁的 Google 归因事件 Dao
         * @param block 操作回调，使用 Dao 执行数据库操作
         * @return 操作结果
         */
        suspend fun <T> withGoogleAttributionEventCacheDaoLock(block: suspend (GoogleAttributionEventDao) -> T): T {
            return attributionMutex.withLock {
                block(attributionDaoLazy.value)
            }
        }

        private fun createAttributionDao(): GoogleAttributionEventDao {
            return getDatabase(EzCommerceSdk.getContext()).getGoogleAttributionEventDao()
        }

        private val recordOperationMutex = Mutex()
        private val recordOperationDaoLazy: Lazy<RecordOperationDao> = lazy {
            createRecordOperationDao()
        }

        /**
         * 获取带锁的操作记录表 Dao
         * @param block 操作回调，使用 Dao 执行数据库操作
         * @return 操作结果
         */
        suspend fun <T> withRecordOperationDaoLock(block: suspend (RecordOperationDao) -> T): T {
            return recordOperationMutex.withLock {
                block(recordOperationDaoLazy.value)
            }
        }

        private fun createRecordOperationDao(): RecordOperationDao {
            return getDatabase(EzCommerceSdk.getContext()).getRecordOperationDao()
        }

        // 服务端缓存记录 Dao 的互斥锁和懒加载实例
        private val serverCacheRecordMutex = Mutex()
        private val serverCacheRecordDaoLazy: Lazy<CacheDao> = lazy {
            createServerCacheRecordDao()
        }

        suspend fun <T> withServerCacheRecordDaoLock(block: suspend (CacheDao) -> T): T {
            return serverCacheRecordMutex.withLock {
                block(serverCacheRecordDaoLazy.value)
            }
        }

        private fun createServerCacheRecordDao(): CacheDao {
            return getDatabase(EzCommerceSdk.getContext()).getServerCacheRecordDao()
        }

        suspend fun withUpdateItemsLock(block: suspend (CacheDao) -> Unit) {
            // Shares the mutex with withServerCacheRecordDaoLock, so an update here never
            // interleaves with other server cache work, and neither helper can be nested in the
            // other.
            serverCacheRecordMutex.withLock {
                block(serverCacheRecordDaoLazy.value)
            }
        }
    }
}
