/*
 * Room DAO for cached Google attribution events: it inserts one event at a time, reads the whole
 * table back and empties it. Every operation runs through CoroutinesRoom.execute, which delivers
 * the result through the continuation; the insert and the delete run inside a transaction. The
 * insert adapter and the delete statement are built once in the constructor and reused by every
 * call.
 */
package firebase;

import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.firebase.GoogleAttributionEvent;
import app.firebase.GoogleAttributionEventDao;

import com.ez.commerce.EzCommerceDatabase;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * GoogleAttributionEventDao over the google_attribution_event_cache table.
 */
public final class GoogleAttributionEventCacheDao implements GoogleAttributionEventDao {
    private final RoomDatabase database;
    private final EntityInsertionAdapter<GoogleAttributionEvent> insertAdapter;
    private final SharedSQLiteStatement clearStatement;

    public GoogleAttributionEventCacheDao(EzCommerceDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<GoogleAttributionEvent>(database) {
            @Override
            public String createQuery() {
                // nullif binds an id of 0 as NULL, so the database assigns the key; INSERT OR
                // ABORT makes a conflicting row fail this statement.
                return "INSERT OR ABORT INTO `google_attribution_event_cache` (`id`,`event_name`,`params_json`,`create_time`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, GoogleAttributionEvent value) {
                // Indexes 1 to 4 follow the column order of the query above.
                statement.bindLong(1, value.getId());
                statement.bindString(2, value.getEventName());
                statement.bindString(3, value.getParamsJson());
                statement.bindLong(4, value.getCreateTime());
            }
        };
        this.clearStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM google_attribution_event_cache";
            }
        };
    }

    @Override
    public Object getAll(Continuation<? super List<GoogleAttributionEvent>> continuation) {
        // The query takes no arguments; it goes back to Room's pool in the finally below.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM google_attribution_event_cache", 0);
        // false runs the read outside a transaction; the cancellation signal lets a cancelled
        // coroutine abort the query.
        return CoroutinesRoom.execute(database, false, DBUtil.createCancellationSignal(), () -> {
            Cursor cursor = DBUtil.query(database, query, false, null);
            try {
                // Each lookup throws if the table lacks that column, before any row is read.
                int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
                int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "event_name");
                int paramsIndex = CursorUtil.getColumnIndexOrThrow(cursor, "params_json");
                int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "create_time");
                // An empty table returns an empty list, never null.
                List<GoogleAttributionEvent> list = new ArrayList<>(cursor.getCount());
                while (cursor.moveToNext()) {
                    list.add(new GoogleAttributionEvent(cursor.getLong(idIndex), cursor.getString(nameIndex),
                            cursor.getString(paramsIndex), cursor.getLong(timeIndex)));
                }
                return list;
            } finally {
                // Closing and releasing run even when reading a row throws.
                cursor.close();
                query.release();
            }
        }, continuation);
    }

    @Override
    public Object insert(final GoogleAttributionEvent event, Continuation<? super Long> continuation) {
        return CoroutinesRoom.execute(database, true, () -> {
            database.beginTransaction();
            try {
                long id = insertAdapter.insertAndReturnId(event);
                // Marking success before endTransaction commits the row; if the insert throws,
                // endTransaction rolls it back.
                database.setTransactionSuccessful();
                return id;
            } finally {
                database.endTransaction();
            }
        }, continuation);
    }

    @Override
    public Object clear(Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(database, true, () -> {
            // The shared statement is acquired for each call and handed back in the finally.
            SupportSQLiteStatement statement = clearStatement.acquire();
            database.beginTransaction();
            try {
                // Deletes every row; the count of deleted rows is dropped.
                statement.executeUpdateDelete();
                database.setTransactionSuccessful();
                return Unit.INSTANCE;
            } finally {
                database.endTransaction();
                clearStatement.release(statement);
            }
        }, continuation);
    }
}
