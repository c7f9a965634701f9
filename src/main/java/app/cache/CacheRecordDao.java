/*
 * Runs reads and writes on the cache_record table through Room. Each one is wrapped in
 * CoroutinesRoom.execute, so callers suspend via the trailing Continuation and get the result back
 * as an Object. Writes pass true for the transaction flag and also bracket their work with
 * beginTransaction, setTransactionSuccessful and endTransaction, so an exception skips the success
 * mark and the work rolls back. Reads acquire a pooled RoomSQLiteQuery, bind it before it runs,
 * and release it together with the cursor in a finally block. The database, the insertion adapter
 * and the shared delete statement are created once per DAO and reached through static getters,
 * which UpdateMsgCallable and UpdateStatusCallable also use.
 */
package app.cache;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.model.LogRecordBean;

import com.ez.commerce.EzCommerceDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class CacheRecordDao implements RecordDao {
    /**
     * Declared as RoomDatabase although the constructor receives an EzCommerceDatabase; every
     * callable in this package reaches it through getDatabase.
     */
    public final RoomDatabase database;
    /**
     * Binds LogRecordBean fields to the INSERT OR REPLACE statement; insertAll and insert both use
     * it.
     */
    public final CacheRecordInsertAdapter insertionAdapter;
    /**
     * One compiled DELETE reused across calls; deleteByStatus has to release each copy it acquires
     * so that the next call can acquire it again.
     */
    public final DeleteByStatusStatement deleteByStatusStatement;

    public CacheRecordDao(EzCommerceDatabase database) {
        this.database = database;
        insertionAdapter = new CacheRecordInsertAdapter(database);
        deleteByStatusStatement = new DeleteByStatusStatement(database);
    }

    /**
     * These static accessors let the anonymous callables below and the separate callable classes
     * reach the DAO's state through a DAO reference.
     */
    public static RoomDatabase getDatabase(CacheRecordDao dao) {
        return dao.database;
    }

    public static CacheRecordInsertAdapter getInsertionAdapter(CacheRecordDao dao) {
        return dao.insertionAdapter;
    }

    public static DeleteByStatusStatement getDeleteByStatusStatement(CacheRecordDao dao) {
        return dao.deleteByStatusStatement;
    }

    /**
     * Inserts the whole list in one transaction, so if any row throws, endTransaction runs without
     * the success mark and none of the list is kept.
     */
    @Override
    public final Object insertAll(final List<LogRecordBean> records, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
            @Override
            public final Unit call() throws Exception {
                CacheRecordDao.getDatabase(CacheRecordDao.this).beginTransaction();
                try {
                    CacheRecordDao.getInsertionAdapter(CacheRecordDao.this).insert(records);
                    CacheRecordDao.getDatabase(CacheRecordDao.this).setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    CacheRecordDao.getDatabase(CacheRecordDao.this).endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Counts the rows whose status equals the argument. It runs outside a transaction (false) and
     * with a cancellation signal, so cancelling the caller's coroutine can stop the query.
     */
    @Override
    public final Object countByStatus(int status, Continuation<? super Long> continuation) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM cache_record WHERE status = ?", 1);
        query.bindLong(1, status);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, false, signal, new Callable<Long>() {
            @Override
            public final Long call() throws Exception {
                Cursor cursor = DBUtil.query(CacheRecordDao.getDatabase(CacheRecordDao.this), query, false, null);
                try {
                    // COUNT(*) yields one row even when nothing matches, so an empty table gives 0
                    // from the column itself; the 0 fallback only covers a cursor with no row.
                    return cursor.moveToFirst() ? Long.valueOf(cursor.getLong(0)) : Long.valueOf(0L);
                } finally {
                    // Closing the cursor first and then releasing the query returns the query to
                    // Room's pool; it must not be touched after release, because Room may hand it
                    // to another caller.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    /**
     * Deletes every row with the given status and returns how many went; for example, three rows
     * at status 1 and a call with 1 yield 3.
     */
    @Override
    public final Object deleteByStatus(final int status, Continuation<? super Integer> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Integer>() {
            @Override
            public final Integer call() throws Exception {
                // acquire hands out the shared compiled statement, and the release in the finally
                // below returns it whether or not the delete throws.
                SupportSQLiteStatement statement = CacheRecordDao.getDeleteByStatusStatement(CacheRecordDao.this).acquire();
                statement.bindLong(1, status);
                CacheRecordDao.getDatabase(CacheRecordDao.this).beginTransaction();
                Integer count;
                try {
                    count = statement.executeUpdateDelete();
                    CacheRecordDao.getDatabase(CacheRecordDao.this).setTransactionSuccessful();
                } finally {
                    CacheRecordDao.getDatabase(CacheRecordDao.this).endTransaction();
                    CacheRecordDao.getDeleteByStatusStatement(CacheRecordDao.this).release(statement);
                }
                return count;
            }
        }, continuation);
    }

    /**
     * The SQL for these two updates depends on how many ids are passed, so the callables build it
     * on each call instead of sharing one statement.
     */
    @Override
    public final Object updateMsg(ArrayList ids, String msg, Continuation continuation) {
        return CoroutinesRoom.execute(database, true, new UpdateMsgCallable(this, ids, msg), continuation);
    }

    @Override
    public final Object updateStatus(List ids, Continuation continuation) {
        return CoroutinesRoom.execute(database, true, new UpdateStatusCallable(this, ids), continuation);
    }

    /**
     * Inserts one record in a transaction and returns the row id the insert produces. A recordId
     * of 0 is stored as NULL through the adapter's nullif, so the returned id is the one SQLite
     * assigns.
     */
    @Override
    public final Object insert(final LogRecordBean record, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(this.database, true, new Callable<Long>() {
            @Override
            public final Long call() throws Exception {
                CacheRecordDao.getDatabase(CacheRecordDao.this).beginTransaction();
                try {
                    long insertAndReturnId = CacheRecordDao.getInsertionAdapter(CacheRecordDao.this).insertAndReturnId(record);
                    CacheRecordDao.getDatabase(CacheRecordDao.this).setTransactionSuccessful();
                    return insertAndReturnId;
                } finally {
                    CacheRecordDao.getDatabase(CacheRecordDao.this).endTransaction();
                }
            }
        }, continuation);
    }

    /**
     * Pages through records with the given status whose msg equals the given one (a null msg matches null).
     */
    @Override
    public final Object queryByStatusAndMsg(String msg, int offset, int limit, int status, Continuation<? super List<LogRecordBean>> continuation) {
        // NULL never equals NULL in SQL, so the WHERE clause splits into two branches. With msg
        // null, only rows whose msg IS NULL match; with msg "x", only rows whose msg = 'x' match.
        // No ORDER BY is given, so which rows fall in a page follows SQLite's own scan order.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM cache_record WHERE status = ? AND ((? IS NULL AND msg IS NULL) OR (? IS NOT NULL AND msg = ?)) LIMIT ? OFFSET ?",
                6);
        query.bindLong(1, status);
        // Placeholders 2, 3 and 4 all stand for msg, so the same value is bound three times.
        if (msg == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, msg);
        }
        if (msg == null) {
            query.bindNull(3);
        } else {
            query.bindString(3, msg);
        }
        if (msg == null) {
            query.bindNull(4);
        } else {
            query.bindString(4, msg);
        }
        // LIMIT comes before OFFSET in the SQL, so limit binds to 5 and offset to 6 even though
        // the parameters arrive as offset, limit. For example, offset 20 with limit 10 returns at
        // most the 21st to 30th matching rows.
        query.bindLong(5, limit);
        query.bindLong(6, offset);
        CancellationSignal signal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(this.database, false, signal, new Callable<List<LogRecordBean>>() {
            @Override
            public final List<LogRecordBean> call() throws Exception {
                Cursor cursor = DBUtil.query(CacheRecordDao.getDatabase(CacheRecordDao.this), query, false, null);
                ArrayList<LogRecordBean> list;
                try {
                    // Indices are looked up by name, so the column order of SELECT * does not
                    // matter; a missing column makes the lookup throw.
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int eventIndex = CursorUtil.getColumnIndexOrThrow(cursor, "event");
                    int entranceIndex = CursorUtil.getColumnIndexOrThrow(cursor, "entrance");
                    int locationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "location");
                    int remarkIndex = CursorUtil.getColumnIndexOrThrow(cursor, "remark");
                    int remark2Index = CursorUtil.getColumnIndexOrThrow(cursor, "remark2");
                    int adNetworkIndex = CursorUtil.getColumnIndexOrThrow(cursor, "adNetwork");
                    int revenueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "revenue");
                    int planIndex = CursorUtil.getColumnIndexOrThrow(cursor, "plan");
                    int logTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "logTime");
                    int msgIndex = CursorUtil.getColumnIndexOrThrow(cursor, "msg");
                    int remark3Index = CursorUtil.getColumnIndexOrThrow(cursor, "remark3");
                    int remark4Index = CursorUtil.getColumnIndexOrThrow(cursor, "remark4");
                    int installDaysIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installDays");
                    int netTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "netType");
                    int operationTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "operationType");
                    int installDaysNatureIndex = CursorUtil.getColumnIndexOrThrow(cursor, "installDaysNature");
                    int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    // getCount gives the row count up front, so the list never has to grow.
                    list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        LogRecordBean record = new LogRecordBean();
                        record.setRecordId(cursor.getLong(idIndex));
                        record.setEvent(cursor.isNull(eventIndex) ? null : cursor.getString(eventIndex));
                        record.setEntrance(cursor.isNull(entranceIndex) ? null : cursor.getString(entranceIndex));
                        record.setLocation(cursor.isNull(locationIndex) ? null : cursor.getString(locationIndex));
                        record.setRemark(cursor.isNull(remarkIndex) ? null : cursor.getString(remarkIndex));
                        record.setRemark2(cursor.isNull(remark2Index) ? null : cursor.getString(remark2Index));
                        record.setAdNetwork(cursor.isNull(adNetworkIndex) ? null : cursor.getString(adNetworkIndex));
                        // revenue, logTime, installDays, operationType, installDaysNature and
                        // status go to primitive setters and are read without the null check that
                        // the text columns get.
                        record.setRevenue(cursor.getDouble(revenueIndex));
                        record.setPlan(cursor.isNull(planIndex) ? null : cursor.getString(planIndex));
                        record.setLogTime(cursor.getLong(logTimeIndex));
                        record.setMsg(cursor.isNull(msgIndex) ? null : cursor.getString(msgIndex));
                        // Column names differ from the bean's: remark3 is currCount, remark4 is
                        // transCount. CacheRecordInsertAdapter uses the same
                        // mapping.
                        record.setCurrCount(cursor.isNull(remark3Index) ? null : cursor.getString(remark3Index));
                        String transCount;
                        if (cursor.isNull(remark4Index)) {
                            transCount = null;
                        } else {
                            transCount = cursor.getString(remark4Index);
                        }
                        record.setTransCount(transCount);
                        record.setInstallDays(cursor.getInt(installDaysIndex));
                        String netType;
                        if (cursor.isNull(netTypeIndex)) {
                            netType = null;
                        } else {
                            netType = cursor.getString(netTypeIndex);
                        }
                        record.setNetType(netType);
                        record.setOperationType(cursor.getInt(operationTypeIndex));
                        record.setInstallDaysNature(cursor.getInt(installDaysNatureIndex));
                        record.setStatus(cursor.getInt(statusIndex));
                        list.add(record);
                    }
                } finally {
                    cursor.close();
                    query.release();
                }
                // A query with no matches gives an empty list, not null.
                return list;
            }
        }, continuation);
    }
}
