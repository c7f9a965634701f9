/*
 * Holds a shared, reusable delete that removes every cache row already marked as uploaded;
 * ServerCacheDao acquires and releases it.
 */
package app.cache.db;

import androidx.room.SharedSQLiteStatement;

import com.ez.commerce.EzCommerceDatabase;

public final class DeleteUploadedStatement extends SharedSQLiteStatement {
    public DeleteUploadedStatement(EzCommerceDatabase database) {
        super(database);
    }

    @Override
    public String createQuery() {
        return "DELETE FROM server_cache_record WHERE upload_done = 1";
    }
}
