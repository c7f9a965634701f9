/*
 * Binds the ten fields of a ServerCacheRecordItem to an insert-or-replace statement for
 * server_cache_record; ServerCacheDao calls it through insert for single items and for lists.
 */
package app.cache.db;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ez.commerce.EzCommerceDatabase;

public final class RecordInsertAdapter extends EntityInsertionAdapter<ServerCacheRecordItem> {
    public RecordInsertAdapter(EzCommerceDatabase database) {
        super(database);
    }

    @Override
    public void bind(SupportSQLiteStatement statement, ServerCacheRecordItem value) {
        // Positions 1 to 10 follow the column order in createQuery, so reordering either side
        // misaligns every value after the change.
        statement.bindLong(1, value.getId());

        // Nullable text, and the Double RAM field, bind NULL when absent; for example a null event
        // leaves column 2 NULL.
        if (value.getEvent() == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, value.getEvent());
        }

        // Booleans are stored as 1 or 0, and getItemsInRange reads them back as true for any
        // nonzero value.
        statement.bindLong(3, (value.getClientCache() ? 1 : 0));

        if (value.getClientCacheReason() == null) {
            statement.bindNull(4);
        } else {
            statement.bindString(4, value.getClientCacheReason());
        }

        if (value.getEventType() == null) {
            statement.bindNull(5);
        } else {
            statement.bindString(5, value.getEventType());
        }

        statement.bindLong(6, value.getClientLogTime());

        if (value.getNetType() == null) {
            statement.bindNull(7);
        } else {
            statement.bindString(7, value.getNetType());
        }

        if (value.getPhoneRemainingRam() == null) {
            statement.bindNull(8);
        } else {
            statement.bindDouble(8, value.getPhoneRemainingRam());
        }

        if (value.getAttributeValue() == null) {
            statement.bindNull(9);
        } else {
            statement.bindString(9, value.getAttributeValue());
        }

        statement.bindLong(10, (value.getUploadDone() ? 1 : 0));
    }

    @Override
    public String createQuery() {
        // nullif(?, 0) stores NULL in id when the item's id is 0, and keeps any other id; OR
        // REPLACE replaces an existing row that conflicts on a unique key instead of failing.
        return "INSERT OR REPLACE INTO `server_cache_record` (`id`,`event`,`client_cache`,`cache_reason`,`event_type`,`client_log_time`,`net_type`,`phone_remaining_ram`,`attribute_value`,`upload_done`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
    }
}
