/*
 * Room data access for the server_cache_record table, whose rows stay queued until marked
 * uploaded. Inserts, list updates, deletes by id and the uploaded-row delete run through
 * CoroutinesRoom.execute with the transaction flag set, and each body also opens its own
 * transaction, committing only if it finishes. Reads pass false and a cancellation signal. The
 * adapters and shared statement built in the constructor bind to the same database, and the helper
 * task classes reach that database and the update adapter through these public fields. Reads
 * return only rows with upload_done = 0.
 */
package app.cache.db;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ez.commerce.EzCommerceDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings("unchecked")
public final class ServerCacheDao implements CacheDao {
    /**
     * Public so DeleteByIdsTask and UpdateListTask, which hold this DAO as owner, can compile
     * statements and open transactions on it.
     */
    public final RoomDatabase database;
    public final RecordInsertAdapter insertAdapter;
    public final RecordUpdateAdapter updateAdapter;
    public final DeleteUploadedStatement deleteUploadedStatement;

    public ServerCacheDao(EzCommerceDatabase database) {
        this.database = database;
        insertAdapter = new RecordInsertAdapter(database);
        new RecordDeleteAdapter(database);
        updateAdapter = new RecordUpdateAdapter(database);
        deleteUploadedStatement = new DeleteUploadedStatement(database);
    }

    @Override
    public Object insertAll(final List<ServerCacheRecordItem> items,
                            Continuation<? super Unit> continuation) {
        // The true argument tells Room this body writes in a transaction; the transaction itself
        // is begun inside the body.
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                database.beginTransaction();
                try {
                    // All items go in one transaction, so a failure on any item rolls back the
                    // whole list.
                    insertAdapter.insert(items);
                    // Without this mark, endTransaction in finally rolls back; an exception skips
                    // the mark, so nothing from this call is kept.
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insertItem(final ServerCacheRecordItem item,
                             Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                database.beginTransaction();
                try {
                    insertAdapter.insert(item);
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object deleteByIds(ArrayList<Long> ids, Continuation<? super Unit> continuation) {
        // The delete is built inside DeleteByIdsTask because its placeholder count depends on the
        // list size.
        return CoroutinesRoom.execute(database, true, new DeleteByIdsTask(this, ids), continuation);
    }

    @Override
    public Object updateItems(ArrayList<ServerCacheRecordItem> items,
                              Continuation<? super Unit> continuation) {
        // UpdateListTask updates each item by id within one transaction.
        return CoroutinesRoom.execute(database, true, new UpdateListTask(this, items), continuation);
    }

    @Override
    public Object deleteUploadedEvents(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The shared statement is borrowed for this call and returned in finally, after
                // the transaction ends, so a failed delete still releases it.
                SupportSQLiteStatement acquire = deleteUploadedStatement.acquire();
                database.beginTransaction();
                try {
                    acquire.executeUpdateDelete();
                    database.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    database.endTransaction();
                    deleteUploadedStatement.release(acquire);
                }
            }
        }, continuation);
    }

    @Override
    public Object countItems(Continuation<? super Integer> continuation) {
        // Taken from Room's query pool with no arguments and released in the callable's finally
        // once the cursor is closed.
        final RoomSQLiteQuery roomSQLiteQuery =
                RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM server_cache_record WHERE upload_done = 0",
                        0);
        // false marks a plain read with no transaction; the cancellation signal lets Room stop the
        // query if the coroutine is cancelled.
        return CoroutinesRoom.execute(database, false, DBUtil.createCancellationSignal(), new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                Cursor query = DBUtil.query(database, roomSQLiteQuery, false, null);
                try {
                    // An empty cursor falls back to 0 instead of reading a missing row.
                    return query.moveToFirst() ? Integer.valueOf(query.getInt(0)) : Integer.valueOf(0);
                } finally {
                    query.close();
                    roomSQLiteQuery.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object getItemsInRange(int offset, int limit,
                                  Continuation<? super List<ServerCacheRecordItem>> continuation) {
        final RoomSQLiteQuery roomSQLiteQuery = RoomSQLiteQuery.acquire(
                "SELECT * FROM server_cache_record WHERE upload_done = 0 LIMIT ? OFFSET ?", 2);
        // LIMIT is placeholder 1 and OFFSET is placeholder 2, matching their order in the SQL;
        // offset 20 with limit 10 returns at most 10 pending rows after skipping 20.
        roomSQLiteQuery.bindLong(1, limit);
        roomSQLiteQuery.bindLong(2, offset);
        return CoroutinesRoom.execute(database, false, DBUtil.createCancellationSignal(), new Callable<List<ServerCacheRecordItem>>() {
            @Override
            public List<ServerCacheRecordItem> call() throws Exception {
                Cursor cursor = DBUtil.query(database, roomSQLiteQuery, false, null);
                try {
                    // Indices are looked up by name once, before the loop, and throw if a column
                    // is missing, so a renamed column fails here instead of reading the wrong
                    // data.
                    int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                    int eventIndex = CursorUtil.getColumnIndexOrThrow(cursor, "event");
                    int clientCacheIndex = CursorUtil.getColumnIndexOrThrow(cursor, "client_cache");
                    int clientCacheReasonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "cache_reason");
                    int eventTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "event_type");
                    int clientLogTimeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "client_log_time");
                    int netTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "net_type");
                    int phoneRemainingRamIndex = CursorUtil.getColumnIndexOrThrow(cursor, "phone_remaining_ram");
                    int attributeValueIndex = CursorUtil.getColumnIndexOrThrow(cursor, "attribute_value");
                    int uploadDoneIndex = CursorUtil.getColumnIndexOrThrow(cursor, "upload_done");
                    ArrayList<ServerCacheRecordItem> list = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(idIndex);
                        // NULL text and RAM columns become null, and the 0/1 integers become
                        // booleans, mirroring how RecordInsertAdapter bound them.
                        String event = cursor.isNull(eventIndex) ? null : cursor.getString(eventIndex);
                        boolean clientCache = cursor.getInt(clientCacheIndex) != 0;
                        String clientCacheReason = cursor.isNull(clientCacheReasonIndex) ? null : cursor.getString(clientCacheReasonIndex);
                        String eventType = cursor.isNull(eventTypeIndex) ? null : cursor.getString(eventTypeIndex);
                        long clientLogTime = cursor.getLong(clientLogTimeIndex);
                        String netType = cursor.isNull(netTypeIndex) ? null : cursor.getString(netTypeIndex);
                        Double phoneRemainingRam = cursor.isNull(phoneRemainingRamIndex) ? null : Double.valueOf(cursor.getDouble(phoneRemainingRamIndex));
                        String attributeValue = cursor.isNull(attributeValueIndex) ? null : cursor.getString(attributeValueIndex);
                        boolean uploadDone = cursor.getInt(uploadDoneIndex) != 0;
                        list.add(new ServerCacheRecordItem(id, event, clientCache, clientCacheReason, eventType, clientLogTime, netType, phoneRemainingRam, attributeValue, uploadDone));
                    }
                    return list;
                } finally {
                    // The cursor is closed and the pooled query released even if mapping throws.
                    cursor.close();
                    roomSQLiteQuery.release();
                }
            }
        }, continuation);
    }
}
