/*
 * Room adapter that deletes one server_cache_record row per entity, matched only by its id.
 */
package app.cache.db;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ez.commerce.EzCommerceDatabase;

public final class RecordDeleteAdapter extends EntityDeletionOrUpdateAdapter<ServerCacheRecordItem> {
    public RecordDeleteAdapter(EzCommerceDatabase database) {
        super(database);
    }

    @Override
    public void bind(SupportSQLiteStatement statement, ServerCacheRecordItem value) {
        // Only the id is bound, to the single ? in the WHERE clause; the item's other fields play
        // no part.
        statement.bindLong(1, value.getId());
    }

    @Override
    public String createQuery() {
        return "DELETE FROM `server_cache_record` WHERE `id` = ?";
    }
}
