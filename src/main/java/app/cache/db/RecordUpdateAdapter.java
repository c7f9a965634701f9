/*
 * Rewrites all ten columns of an existing server_cache_record row from a ServerCacheRecordItem,
 * finding the row by its id; UpdateListTask runs it over a list through handleMultiple.
 */
package app.cache.db;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ez.commerce.EzCommerceDatabase;

public final class RecordUpdateAdapter extends EntityDeletionOrUpdateAdapter<ServerCacheRecordItem> {
    public RecordUpdateAdapter(EzCommerceDatabase database) {
        super(database);
    }

    @Override
    public void bind(SupportSQLiteStatement statement, ServerCacheRecordItem value) {
        // Positions 1 to 10 are the SET values in createQuery order, and position 11 is the WHERE
        // id.
        statement.bindLong(1, value.getId());

        // A null string or RAM value binds NULL, so that column is cleared rather than left
        // unchanged.
        if (value.getEvent() == null) {
            statement.bindNull(2);
        } else {
            statement.bindString(2, value.getEvent());
        }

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

        // upload_done is written as 1 or 0; once it is 1, deleteUploadedEvents removes the row.
        statement.bindLong(10, (value.getUploadDone() ? 1 : 0));
        // The WHERE id repeats position 1, so id is set to its own value; an item with no matching
        // row updates nothing.
        statement.bindLong(11, value.getId());
    }

    @Override
    public String createQuery() {
        return "UPDATE OR ABORT `server_cache_record` SET `id` = ?,`event` = ?,`client_cache` = ?,`cache_reason` = ?,`event_type` = ?,`client_log_time` = ?,`net_type` = ?,`phone_remaining_ram` = ?,`attribute_value` = ?,`upload_done` = ? WHERE `id` = ?";
    }
}
