/*
 * Sets msg on the rows whose id is in the given list and whose msg is still NULL, and returns how
 * many rows changed. The statement is built on each call because the IN list holds one placeholder
 * per id. CacheRecordDao.updateMsg runs it through CoroutinesRoom.
 */
package app.cache;

import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public final class UpdateMsgCallable implements Callable<Integer> {
  public final CacheRecordDao dao;

  public final List ids;

  public final String msg;

  public UpdateMsgCallable(CacheRecordDao dao, ArrayList ids, String msg) {
    this.dao = dao;
    this.ids = ids;
    this.msg = msg;
  }

  @Override
  public final Integer call() throws Exception {
    StringBuilder builder = StringUtil.newStringBuilder();
    builder.append("UPDATE cache_record SET msg = ");
    builder.append("?");
    builder.append(" WHERE id IN (");
    // For three ids the finished SQL reads "UPDATE cache_record SET msg = ? WHERE id IN (?,?,?)
    // AND (msg IS NULL)". An empty list gives an empty IN list, which matches no rows in SQLite.
    StringUtil.appendPlaceholders(builder, this.ids.size());
    // The msg IS NULL guard means a row that already has a message keeps it, so repeating the call
    // on the same ids changes nothing after the first time.
    String sql = builder.append(") AND (msg IS NULL)").toString();
    SupportSQLiteStatement statement = CacheRecordDao.getDatabase(this.dao).compileStatement(sql);
    String message = this.msg;
    if (message == null) {
      statement.bindNull(1);
    } else {
      statement.bindString(1, message);
    }

    // Placeholder 1 holds msg, so ids start at 2. Each element is cast to Long and unboxed, so the
    // list may hold only non-null Longs.
    int index = 2;
    for (Long id : (List<Long>) this.ids) {
      statement.bindLong(index, id);
      index++;
    }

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
