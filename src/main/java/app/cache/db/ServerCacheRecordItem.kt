package app.cache.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "local_cache_items")
data class ServerCacheRecordItem(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo
    val id: Long,
    @ColumnInfo
    val event: String,
    @ColumnInfo
    val clientCache: Boolean,
    @ColumnInfo
    val clientCacheReason: String,
    @ColumnInfo
    val eventType: String,
    @ColumnInfo
    val clientLogTime: Long,
    @ColumnInfo
    val netType: String,
    @ColumnInfo
    val phoneRemainingRam: Double?,
    @ColumnInfo
    val attributeValue: String?,
    @ColumnInfo
    val uploadDone: Boolean
) {
    object RecordItemFactory {

        /**
         * The call omits id, so it resolves to the secondary constructor, which passes 0. Room
         * treats 0 as unset for an autoGenerate key, so insertItem or insertAll assigns a fresh
         * id. Because the bean getter defaults to 0.0, phoneRemainingRam is never null here.
         */
        fun fromRecordBean(recordBean: RecordBean): ServerCacheRecordItem {
            return ServerCacheRecordItem(
                event = recordBean.event,
                clientCache = recordBean.clientCache,
                clientCacheReason = recordBean.clientCacheReason,
                eventType = recordBean.eventType,
                clientLogTime = recordBean.clientLogTime,
                netType = recordBean.netType,
                phoneRemainingRam = recordBean.phoneRemainingRam,
                attributeValue = recordBean.attributeValue,
                uploadDone = recordBean.uploadDone
            )
        }

        /**
         * Keeps the bean's id so that updateItems, which matches by primary key, rewrites the same
         * row. A bean still holding -1 matches no row, so nothing is updated.
         */
        fun fromRecordBeanWithId(recordBean: RecordBean): ServerCacheRecordItem {
            return ServerCacheRecordItem(
                id = recordBean.id,
                event = recordBean.event,
                clientCache = recordBean.clientCache,
                clientCacheReason = recordBean.clientCacheReason,
                eventType = recordBean.eventType,
                clientLogTime = recordBean.clientLogTime,
                netType = recordBean.netType,
                phoneRemainingRam = recordBean.phoneRemainingRam,
                attributeValue = recordBean.attributeValue,
                uploadDone = recordBean.uploadDone
            )
        }

    }

    // 转换为RecordBean的方法
    fun toRecordBean(): RecordBean {
        return RecordBean.newRecordBean().apply {
            id = this@ServerCacheRecordItem.id
            event = this@ServerCacheRecordItem.event
            clientCache = this@ServerCacheRecordItem.clientCache
            clientCacheReason = this@ServerCacheRecordItem.clientCacheReason
            eventType = this@ServerCacheRecordItem.eventType
            clientLogTime = this@ServerCacheRecordItem.clientLogTime
            netType = this@ServerCacheRecordItem.netType
            // The nullable columns are copied only when non-null. Otherwise the key stays absent,
            // and the bean's getters return 0.0 and "" instead.
            this@ServerCacheRecordItem.phoneRemainingRam?.let { phoneRemainingRam = it }
            this@ServerCacheRecordItem.attributeValue?.let { attributeValue = it }
            // uploadDone is a plain field, so it survives this round trip but not toString.
            uploadDone = this@ServerCacheRecordItem.uploadDone
        }
    }

    // 不带 id 的构造函数，id 取 0
    constructor(
        event: String,
        clientCache: Boolean,
        clientCacheReason: String,
        eventType: String,
        clientLogTime: Long,
        netType: String,
        phoneRemainingRam: Double?,
        attributeValue: String?,
        uploadDone: Boolean
    ) : this(
        id = 0,
        event = event,
        clientCache = clientCache,
        clientCacheReason = clientCacheReason,
        eventType = eventType,
        clientLogTime = clientLogTime,
        netType = netType,
        phoneRemainingRam = phoneRemainingRam,
        attributeValue = attributeValue,
        uploadDone = uploadDone
    )

}
