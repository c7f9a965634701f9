/*
 * Maps PendingRecordOperations objects to and from rows of pending_record_operations for the
 * suspending RecordOperationDao. Insert and update go through Room adapters whose first seven
 * parameters are filled by the shared bindRow. Every call runs its SQL inside
 * CoroutinesRoom.execute, so the suspending caller resumes with the result. Writes are wrapped in
 * explicit transactions. Reads acquire a pooled RoomSQLiteQuery, copy each row into a new object
 * and release the query when done.
 */
package app.events;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ez.commerce.EzCommerceDatabase;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * RecordOperationDao over the pending_record_operations table; the operation column holds the
 * encrypted string of PendingRecordOperations.Converters.
 */
public final class PendingRecordDaoImpl implements RecordOperationDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<PendingRecordOperations> insertAdapter;
    private final EntityDeletionOrUpdateAdapter<PendingRecordOperations> updateAdapter;

    public PendingRecordDaoImpl(EzCommerceDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<PendingRecordOperations>(database) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so a new object with id 0 leaves its id to
                // the table instead of storing 0. OR ABORT makes a conflicting row fail the insert
                // with an exception.
                return "INSERT OR ABORT INTO `pending_record_operations` (`id`,`platformKey`,`operationType`,`sort`,`operation`,`status`,`createTime`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, PendingRecordOperations value) {
                bindRow(statement, value);
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<PendingRecordOperations>(database) {
            @Override
            public String createQuery() {
                // Every column is rewritten, the id included. The row is found by the id bound
                // again as the eighth parameter.
                return "UPDATE OR ABORT `pending_record_operations` SET `id` = ?,`platformKey` = ?,`operationType` = ?,`sort` = ?,`operation` = ?,`status` = ?,`createTime` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, PendingRecordOperations value) {
                bindRow(statement, value);
                // Same id as parameter 1, so an update never moves a row to another id.
                statement.bindLong(8, value.getId());
            }
        };
    }

    /**
     * Parameter positions follow the column order of both the INSERT and the UPDATE, so a new
     * column has to be added here and at the same place in both queries.
     */
    private static void bindRow(SupportSQLiteStatement statement, PendingRecordOperations value) {
        statement.bindLong(1, value.getId());
        statement.bindString(2, value.getPlatformKey());
        statement.bindLong(3, value.getOperationType());
        statement.bindLong(4, value.getSort());
        // The operation is stored as the string from Converters.fromOperation and read back
        // through Converters.toOperation.
        statement.bindString(5, PendingRecordOperations.Converters.fromOperation(value.getOperation()));
        statement.bindLong(6, value.getStatus());
        statement.bindLong(7, value.getCreateTime());
    }

    /**
     * Returns one page of rows for a platform in a given status, lowest id first. Example: offset
     * 0 with limit 50 gives the 50 lowest ids, and offset 50 gives the next 50.
     */
    @Override
    public Object queryPendingOperations(String platformKey, int status, int offset, int limit,
                                         Continuation<? super List<PendingRecordOperations>> continuation) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
                "SELECT * FROM pending_record_operations WHERE platformKey = ? AND status = ? ORDER BY id ASC LIMIT ? OFFSET ?", 4);
        query.bindString(1, platformKey);
        query.bindLong(2, status);
        // LIMIT precedes OFFSET in the SQL, so limit binds to parameter 3 and offset to 4.
        query.bindLong(3, limit);
        query.bindLong(4, offset);
        // false means the read runs without a transaction; the cancellation signal lets a
        // cancelled coroutine stop the query.
        return CoroutinesRoom.execute(database, false, DBUtil.createCancellationSignal(), () -> {
            Cursor cursor = DBUtil.query(database, query, false, null);
            try {
                // Indexes are looked up by name once per call, so the column order of SELECT *
                // does not matter; a missing column throws.
                int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                int keyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "platformKey");
                int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "operationType");
                int sortIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sort");
                int operationIndex = CursorUtil.getColumnIndexOrThrow(cursor, "operation");
                int statusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "createTime");
                List<PendingRecordOperations> list = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    // A NULL operation column is handed to toOperation as an empty string instead
                    // of null.
                    String operation = cursor.isNull(operationIndex) ? "" : cursor.getString(operationIndex);
                    list.add(new PendingRecordOperations(cursor.getLong(idIndex), cursor.getString(keyIndex),
                            cursor.getInt(typeIndex), cursor.getInt(sortIndex),
                            PendingRecordOperations.Converters.toOperation(operation),
                            cursor.getInt(statusIndex), cursor.getLong(timeIndex)));
                }
                return list;
            } finally {
                // Closing the cursor and releasing the query in finally returns the query to
                // Room's pool even when reading a row throws. A released query is not reused,
                // which is why each call acquires its own.
                cursor.close();
                query.release();
            }
        }, continuation);
    }

    @Override
    public Object insertOperation(final PendingRecordOperations operation, Continuation<? super Unit> continuation) {
        // setTransactionSuccessful is reached only if the insert did not throw, so otherwise
        // endTransaction rolls the insert back.
        return CoroutinesRoom.execute(database, true, () -> {
            database.beginTransaction();
            try {
                insertAdapter.insert(operation);
                database.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                database.endTransaction();
            }
        }, continuation);
    }

    @Override
    public Object updateOperations(final List<PendingRecordOperations> operations, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(database, true, () -> {
            database.beginTransaction();
            try {
                // All updates share one transaction, so a failing row rolls back the whole list;
                // an empty list changes nothing.
                updateAdapter.handleMultiple(operations);
                database.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                database.endTransaction();
            }
        }, continuation);
    }

    @Override
    public Object deleteByPlatform(final String platformKey, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(database, true, () -> {
            // Removes every row of the platform whatever its status. The statement is compiled
            // afresh on each call.
            SupportSQLiteStatement statement = database.compileStatement(
                    "DELETE FROM pending_record_operations WHERE platformKey = ?");
            statement.bindString(1, platformKey);
            database.beginTransaction();
            try {
                statement.executeUpdateDelete();
                database.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                database.endTransaction();
            }
        }, continuation);
    }

    @Override
    public Object countByStatus(String platformKey, int status, Continuation<? super Integer> continuation) {
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire(
                "SELECT COUNT(*) FROM pending_record_operations WHERE platformKey = ? AND status = ?", 2);
        query.bindString(1, platformKey);
        query.bindLong(2, status);
        return CoroutinesRoom.execute(database, false, DBUtil.createCancellationSignal(), () -> {
            Cursor cursor = DBUtil.query(database, query, false, null);
            try {
                // COUNT(*) gives 0 for a platform with no rows in that status; moveToFirst only
                // guards the read.
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            } finally {
                cursor.close();
                query.release();
            }
        }, continuation);
    }
}
