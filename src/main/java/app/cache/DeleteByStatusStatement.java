/*
 * Holds one reusable DELETE for the cache_record rows with a given status; CacheRecordDao acquires
 * it, binds the status and releases it.
 */
package app.cache;

import androidx.room.SharedSQLiteStatement;

import com.ez.commerce.EzCommerceDatabase;

public final class DeleteByStatusStatement extends SharedSQLiteStatement {
  public DeleteByStatusStatement(EzCommerceDatabase database) {
    super(database);
  }

  @Override
  public final String createQuery() {
    return "DELETE FROM cache_record WHERE status = ?";
  }
}
