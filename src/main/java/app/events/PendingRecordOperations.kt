/*
 * Room entity for one event queued against a platform, with its type, sort value, status and
 * creation time. The Event column is stored as encrypted JSON through Converters, which read blank
 * or unreadable values back as null. New rows come from the short constructor, which leaves id 0
 * for Room to generate, sets status 0 and stamps the current time.
 */
package app.events

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import com.ez.commerce.utils.LogUtil
import crypto.xor.XorEncryptor

@Entity
@TypeConverters(PendingRecordOperations.Converters::class)
class PendingRecordOperations(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo
    val id: Long,
    @ColumnInfo
    val platformKey: String,
    @ColumnInfo
    val operationType: Int,
    @ColumnInfo
    val sort: Int,
    @ColumnInfo
    val operation: Event?,
    @ColumnInfo
    var status: Int,
    @ColumnInfo
    val createTime: Long
) {
    object Converters {
        @TypeConverter
        @JvmStatic
        fun fromOperation(event: Event?): String {
            // A null event, or any failure in JSON or encryption, is stored as an empty string,
            // which toOperation reads back as null.
            return try {
                event?.toJson()?.let { cipher.encrypt(it) } ?: ""
            } catch (ignored: Exception) {
                ""
            }
        }

        @TypeConverter
        @JvmStatic
        fun toOperation(value: String): Event? {
            // Blank values skip decryption entirely.
            if (value.isBlank()) {
                return null
            }
            return try {
                Event.Parser.parse(cipher.decrypt(value))
            } catch (ex: Exception) {
                LogUtil.e("RecordMgrNew", "PendingRecordOperations.Converters.toOperation error: $ex")
                null
            }
        }
    }

    constructor(
        platformKey: String,
        operationType: Int,
        sort: Int,
        operation: Event?
    ) : this(
        0L,
        platformKey,
        operationType,
        sort,
        operation,
        0,
        System.currentTimeMillis()
    )

    fun markAsFailed() {
        // Only changes the in-memory object; the row keeps its old status until it is written
        // back.
        status = 4
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingRecordOperations) return false

        if (id != other.id) return false
        if (platformKey != other.platformKey) return false
        if (operationType != other.operationType) return false
        if (sort != other.sort) return false
        if (operation != other.operation) return false
        if (status != other.status) return false
        if (createTime != other.createTime) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + platformKey.hashCode()
        result = 31 * result + operationType.hashCode()
        result = 31 * result + sort.hashCode()
        // operation may be null, and Kotlin's nullable hashCode gives 0 in that case.
        result = 31 * result + operation.hashCode()
        result = 31 * result + status.hashCode()
        result = 31 * result + createTime.hashCode()
        return result
    }

    override fun toString(): String {
        return "PendingRecordOperations(" +
                "id=$id, " +
                "platformKey=$platformKey, " +
                "operationType=$operationType, " +
                "sort=$sort, " +
                "operation=$operation, " +
                "status=$status, " +
                "createTime=$createTime" +
                ")"
    }

    /**
     * Both converters share this instance, so stored values decode only with the same key bytes.
     */
    companion object {
        // Encrypts the serialized operation before it is stored in the database.
        val cipher: XorEncryptor = XorEncryptor("CIPHER_KEY_PLACEHOLDER".toByteArray())
    }
}
