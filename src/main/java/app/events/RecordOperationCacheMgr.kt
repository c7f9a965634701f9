/*
 * Wraps the RecordOperationDao calls for pending record operations, keyed by platformKey. Each
 * database access runs inside EzCommerceDatabase.withRecordOperationDaoLock, and no exception
 * reaches the caller. Callers read rows page by page, add new events, update fetched rows, count
 * rows and delete a platform's rows. When a call fails, the error becomes an empty list, a zero or
 * nothing at all, and most of these paths log it.
 */
package app.events

import com.ez.commerce.EzCommerceDatabase
import com.ez.commerce.utils.LogUtil

class RecordOperationCacheMgr {

    suspend fun getPendingOperations(
        platformKey: String,
        status: Int,
        offset: Int,
        limit: Int
    ): List<PendingRecordOperations> {
        // On failure this returns an empty list, so the caller sees the same result as when no
        // rows match.
        try {
            val result = EzCommerceDatabase.withRecordOperationDaoLock {
                it.queryPendingOperations(platformKey, status, offset, limit)
            }

            LogUtil.i(
                TAG, "getPendingOperations from db, offset = $offset, limit = $limit, realCount = ${result.size}"
            )
            return result
        } catch (e: Exception) {
            LogUtil.e(TAG, "getPendingOperations error", e)
            return listOf()
        }
    }

    suspend fun addPendingOperation(platformKey: String, operation: Event) {
        try {
            LogUtil.i(TAG, "addPendingOperation to db: $platformKey, operation: $operation")
            // The event's typeCode and variant are stored as their own columns next to the event
            // itself.
            EzCommerceDatabase.withRecordOperationDaoLock { dao ->
                PendingRecordOperations(
                    platformKey, operation.typeCode, operation.variant, operation
                ).let {
                    dao.insertOperation(it)
                }
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "addPendingOperation error: $e")
        }
    }

    suspend fun clearTrash(platformKey: String) {
        try {
            EzCommerceDatabase.withRecordOperationDaoLock {
                it.deleteByPlatform(platformKey)
            }
            LogUtil.i(TAG, "clearTrash $platformKey")
        } catch (e: Exception) {
            LogUtil.e(TAG, "clearTrash $platformKey error", e)
        }
    }

    suspend fun markWaitInitOperationsComplete(operations: List<PendingRecordOperations>) {
        // Every given row is marked with markAsFailed in memory before the batch update. If the
        // write throws, the objects stay marked but the stored rows keep their old state, and
        // nothing is logged.
        operations.forEach { it.markAsFailed() }
        try {
            EzCommerceDatabase.withRecordOperationDaoLock {
                it.updateOperations(operations)
            }
        } catch (e: Exception) {
            // Ignore
        }
    }

    /**
     * Counts only rows with status 0 for the platform. Any error is reported as 0.
     */
    suspend fun getPendingOperationCount(platformKey: String): Int {
        return try {
            EzCommerceDatabase.withRecordOperationDaoLock {
                it.countByStatus(platformKey, 0)
            }
        } catch (e: Exception) {
            0
        }
    }
}

private const val TAG = "RecordMgrNew_cache"
