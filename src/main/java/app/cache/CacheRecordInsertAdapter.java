/*
 * Turns a LogRecordBean into one row of cache_record. createQuery supplies an INSERT OR REPLACE
 * with 18 placeholders, bind fills them in column order, and Room's EntityInsertionAdapter runs
 * the statement for each record passed to insert or insertAndReturnId.
 */
package app.cache;

import androidx.room.EntityInsertionAdapter;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.LogRecordBean;

import com.ez.commerce.EzCommerceDatabase;

public final class CacheRecordInsertAdapter extends EntityInsertionAdapter<LogRecordBean> {
  public CacheRecordInsertAdapter(EzCommerceDatabase database) {
    super(database);
  }

  /**
   * Index n binds the nth column listed in createQuery, so adding or reordering a column means
   * changing both methods together. A null string field is bound with bindNull, so its column
   * stores SQL NULL.
   */
  @Override
  public final void bind(SupportSQLiteStatement supportSQLiteStatement, LogRecordBean logRecordBean) {
    // Position 1 passes through nullif(?, 0). A recordId of 0 is stored as NULL, while a non-zero
    // id such as 42 is written as given, and OR REPLACE lets the new row displace any existing row
    // it conflicts with.
    supportSQLiteStatement.bindLong(1, logRecordBean.getRecordId());
    if (logRecordBean.getEvent() == null) {
      supportSQLiteStatement.bindNull(2);
    } else {
      supportSQLiteStatement.bindString(2, logRecordBean.getEvent());
    }

    if (logRecordBean.getEntrance() == null) {
      supportSQLiteStatement.bindNull(3);
    } else {
      supportSQLiteStatement.bindString(3, logRecordBean.getEntrance());
    }

    if (logRecordBean.getLocation() == null) {
      supportSQLiteStatement.bindNull(4);
    } else {
      supportSQLiteStatement.bindString(4, logRecordBean.getLocation());
    }

    if (logRecordBean.getRemark() == null) {
      supportSQLiteStatement.bindNull(5);
    } else {
      supportSQLiteStatement.bindString(5, logRecordBean.getRemark());
    }

    if (logRecordBean.getRemark2() == null) {
      supportSQLiteStatement.bindNull(6);
    } else {
      supportSQLiteStatement.bindString(6, logRecordBean.getRemark2());
    }

    if (logRecordBean.getAdNetwork() == null) {
      supportSQLiteStatement.bindNull(7);
    } else {
      supportSQLiteStatement.bindString(7, logRecordBean.getAdNetwork());
    }

    supportSQLiteStatement.bindDouble(8, logRecordBean.getRevenue());
    if (logRecordBean.getPlan() == null) {
      supportSQLiteStatement.bindNull(9);
    } else {
      supportSQLiteStatement.bindString(9, logRecordBean.getPlan());
    }

    supportSQLiteStatement.bindLong(10, logRecordBean.getLogTime());
    if (logRecordBean.getMsg() == null) {
      supportSQLiteStatement.bindNull(11);
    } else {
      supportSQLiteStatement.bindString(11, logRecordBean.getMsg());
    }

    if (logRecordBean.getCurrCount() == null) {
      supportSQLiteStatement.bindNull(12);
    } else {
      supportSQLiteStatement.bindString(12, logRecordBean.getCurrCount());
    }

    if (logRecordBean.getTransCount() == null) {
      supportSQLiteStatement.bindNull(13);
    } else {
      supportSQLiteStatement.bindString(13, logRecordBean.getTransCount());
    }

    supportSQLiteStatement.bindLong(14, logRecordBean.getInstallDays());
    if (logRecordBean.getNetType() == null) {
      supportSQLiteStatement.bindNull(15);
    } else {
      supportSQLiteStatement.bindString(15, logRecordBean.getNetType());
    }

    supportSQLiteStatement.bindLong(16, logRecordBean.getOperationType());
    supportSQLiteStatement.bindLong(17, logRecordBean.getInstallDaysNature());
    // The status column is the one that countByStatus, deleteByStatus
    // and updateStatus work on.
    supportSQLiteStatement.bindLong(18, logRecordBean.getStatus());
  }

  @Override
  public final String createQuery() {
    // This column order is the contract that bind follows; the DAO reads the same names back by
    // name lookup, not by position.
    return "INSERT OR REPLACE INTO `cache_record` (`id`,`event`,`entrance`,`location`,`remark`,`remark2`,`adNetwork`,`revenue`,`plan`,`logTime`,`msg`,`remark3`,`remark4`,`installDays`,`netType`,`operationType`,`installDaysNature`,`status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }


}
