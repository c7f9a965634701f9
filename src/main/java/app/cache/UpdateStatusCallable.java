/*
 * Moves the rows whose id is in the given list to the status fixed in the constructor and returns
 * how many rows changed. It builds one UPDATE per call with a placeholder per id, and
 * CacheRecordDao.updateStatus runs it through CoroutinesRoom.
 */
package app.cache;

import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;
import java.util.concurrent.Callable;

public final class UpdateStatusCallable implements Callable<Integer> {
  public final CacheRecordDao dao;
  public final List ids;
  /**
   * Bound to placeholder 1, ahead of the ids.
   */
  public final int status;

  // Always sets the records to status 1.
  public UpdateStatusCallable(CacheRecordDao dao, List ids) {
    this.dao = dao;
    this.ids = ids;
    this.status = 1;
  }

  @Override
  public final Integer call() throws Exception {
    StringBuilder builder = StringUtil.newStringBuilder();
    builder.append("UPDATE cache_record SET status = ");
    builder.append("?");
    builder.append(" WHERE id IN (");
    StringUtil.appendPlaceholders(builder, this.ids.size());
    // For ids [5, 9] the SQL is "UPDATE cache_record SET status = ? WHERE id IN (?,?)", with 1, 5
    // and 9 bound in that order. Unlike the msg update there is no guard, so rows already at the
    // target status are written again and counted.
    String sql = builder.append(")").toString();
    SupportSQLiteStatement statement = CacheRecordDao.getDatabase(this.dao).compileStatement(sql);
    statement.bindLong(1, this.status);
    int index = 2;
    for (Long id : (List<Long>) this.ids) {
      statement.bindLong(index, id);
      index++;
    }

    // The update runs in its own transaction, so a throw leaves no partial change behind.
    CacheRecordDao.getDatabase(this.dao).beginTransaction();

    Integer count;
    try {
      count = statement.executeUpdateDelete();
      CacheRecordDao.getDatabase(this.dao).setTransactionSuccessful();
    } finally {
      CacheRecordDao.getDatabase(this.dao).endTransaction();
    }
    return count;
  }
}
