/*
 * Carries out PurchaseDao's suspend calls on the purchases table: an insert-or-replace keyed by
 * purchase token, two partial updates by token, a delete of every row, a full read and a count.
 * Writes run inside a Room transaction, on reusable compiled statements that are acquired, bound
 * and released around each call. Reads build a fresh query that a CancellationSignal can stop, and
 * map each cursor row back into a PurchaseEntity. Nulls pass through bindNullable on the way in
 * and through isNull checks on the way out.
 */
package com.ez.commerce.billing.storage;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room implementation of PurchaseDao over the purchases table. Every method hands its work to
 * CoroutinesRoom.execute and returns the suspended result through the continuation.
 */
public final class PurchaseDao_Impl implements PurchaseDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<PurchaseEntity> __insertionAdapterOfPurchaseEntity;
    /**
     * A SharedSQLiteStatement keeps one compiled statement and lends it to one caller at a time,
     * so every write releases it in finally for the next caller.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateValidationStatus;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    private final SharedSQLiteStatement __preparedStmtOfUpdateAcknowledgedStatusByToken;

    /**
     * The statements are only described here; each is compiled when it is first acquired or
     * inserted.
     */
    public PurchaseDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfPurchaseEntity = new EntityInsertionAdapter<PurchaseEntity>(__db) {
            @Override
            @NonNull
            protected String createQuery() {
                // OR REPLACE: inserting a token that is already stored replaces the whole row
                // rather than failing. For example, token "t" stored with createdAt 100 and
                // inserted again with createdAt 200 leaves one row with createdAt 200.
                return "INSERT OR REPLACE INTO `purchases` (`purchaseToken`,`serverOrderId`,`orderId`,`productId`,`purchaseTime`,`purchaseState`,`developerPayload`,`originalJson`,`signature`,`isAcknowledged`,`isAutoRenewing`,`validationStatus`,`validationTime`,`serverOrderInfo`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final PurchaseEntity entity) {
                // Indices 1 to 16 follow the column list in the query above; reordering either one
                // breaks the other.
                statement.bindString(1, entity.getPurchaseToken());
                statement.bindLong(2, entity.getServerOrderId());
                bindNullable(statement, 3, entity.getOrderId());
                statement.bindString(4, entity.getProductId());
                statement.bindLong(5, entity.getPurchaseTime());
                statement.bindLong(6, entity.getPurchaseState());
                bindNullable(statement, 7, entity.getDeveloperPayload());
                bindNullable(statement, 8, entity.getOriginalJson());
                bindNullable(statement, 9, entity.getSignature());
                // SQLite has no boolean type, so true is stored as 1 and false as 0;
                // getAllPurchases reads any non-zero value back as true.
                statement.bindLong(10, entity.isAcknowledged() ? 1 : 0);
                statement.bindLong(11, entity.isAutoRenewing() ? 1 : 0);
                statement.bindString(12, entity.getValidationStatus());
                statement.bindLong(13, entity.getValidationTime());
                bindNullable(statement, 14, entity.getServerOrderInfo());
                statement.bindLong(15, entity.getCreatedAt());
                statement.bindLong(16, entity.getUpdatedAt());
            }
        };
        this.__preparedStmtOfUpdateValidationStatus = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Leaves createdAt and the purchase's own fields alone. A token with no row
                // updates nothing and raises no error.
                return "UPDATE purchases SET validationStatus = ?, validationTime = ?, serverOrderInfo = ?, serverOrderId = ?, updatedAt = ? WHERE purchaseToken = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Unlike clearAllTables, it neither checkpoints nor vacuums, so the file keeps its
                // size.
                return "DELETE FROM purchases";
            }
        };
        this.__preparedStmtOfUpdateAcknowledgedStatusByToken = new SharedSQLiteStatement(__db) {
            @Override
            @NonNull
            public String createQuery() {
                // Sets only the acknowledgement flag and updatedAt; createdAt and the validation
                // columns stay as they were.
                return "UPDATE purchases SET isAcknowledged = ?, updatedAt = ? WHERE purchaseToken = ?";
            }
        };
    }

    private static void bindNullable(final SupportSQLiteStatement statement, final int index, final String value) {
        // A null value is stored as SQL NULL, which getAllPurchases turns back into null through
        // isNull.
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    @Override
    public Object insertPurchase(final PurchaseEntity purchase, final Continuation<? super Unit> $completion) {
        // true makes Room run the block in its transaction context, and the block also opens its
        // own transaction, which commits only after setTransactionSuccessful.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    __insertionAdapterOfPurchaseEntity.insert(purchase);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    // endTransaction sits in finally, so if the insert threw,
                    // setTransactionSuccessful was never reached and the insert is rolled back.
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object updateValidationStatus(final String purchaseToken, final String validationStatus,
            final long validationTime, final String serverOrderInfo, final long serverOrderId, final long updatedAt,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateValidationStatus.acquire();
                // Indices follow the order of the ? placeholders, with the token last for the
                // WHERE clause.
                _stmt.bindString(1, validationStatus);
                _stmt.bindLong(2, validationTime);
                bindNullable(_stmt, 3, serverOrderInfo);
                _stmt.bindLong(4, serverOrderId);
                _stmt.bindLong(5, updatedAt);
                _stmt.bindString(6, purchaseToken);
                try {
                    __db.beginTransaction();
                    try {
                        // The number of rows changed, 0 or 1 since the token is the key, is not
                        // passed back to the caller.
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    // Release runs whether the update succeeded or threw, so the shared statement
                    // is free again.
                    __preparedStmtOfUpdateValidationStatus.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteAll(final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfDeleteAll.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object updateAcknowledgedStatusByToken(final String purchaseToken, final boolean isAcknowledged,
            final long updatedAt, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            @NonNull
            public Unit call() throws Exception {
                final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAcknowledgedStatusByToken.acquire();
                // true binds 1 and false binds 0; the token comes last, for the WHERE clause.
                _stmt.bindLong(1, isAcknowledged ? 1 : 0);
                _stmt.bindLong(2, updatedAt);
                _stmt.bindString(3, purchaseToken);
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfUpdateAcknowledgedStatusByToken.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object getAllPurchases(final Continuation<? super List<PurchaseEntity>> $completion) {
        // The query has no arguments, so 0 bind slots. The statement is released inside call, only
        // after the cursor has been read.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM purchases", 0);
        // Lets cancelling the calling coroutine cancel the running query.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // false: a plain read, outside any transaction.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<PurchaseEntity>>() {
            @Override
            @NonNull
            public List<PurchaseEntity> call() throws Exception {
                // false: the cursor is read directly, without being copied first.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Indices are looked up by name, so the column order of SELECT * does not
                    // matter; a missing column throws IllegalArgumentException.
                    final int _token = CursorUtil.getColumnIndexOrThrow(_cursor, "purchaseToken");
                    final int _serverOrderId = CursorUtil.getColumnIndexOrThrow(_cursor, "serverOrderId");
                    final int _orderId = CursorUtil.getColumnIndexOrThrow(_cursor, "orderId");
                    final int _productId = CursorUtil.getColumnIndexOrThrow(_cursor, "productId");
                    final int _purchaseTime = CursorUtil.getColumnIndexOrThrow(_cursor, "purchaseTime");
                    final int _purchaseState = CursorUtil.getColumnIndexOrThrow(_cursor, "purchaseState");
                    final int _developerPayload = CursorUtil.getColumnIndexOrThrow(_cursor, "developerPayload");
                    final int _originalJson = CursorUtil.getColumnIndexOrThrow(_cursor, "originalJson");
                    final int _signature = CursorUtil.getColumnIndexOrThrow(_cursor, "signature");
                    final int _isAcknowledged = CursorUtil.getColumnIndexOrThrow(_cursor, "isAcknowledged");
                    final int _isAutoRenewing = CursorUtil.getColumnIndexOrThrow(_cursor, "isAutoRenewing");
                    final int _validationStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "validationStatus");
                    final int _validationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "validationTime");
                    final int _serverOrderInfo = CursorUtil.getColumnIndexOrThrow(_cursor, "serverOrderInfo");
                    final int _createdAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
                    final int _updatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
                    // Sized to the row count; an empty table gives an empty list, never null.
                    final List<PurchaseEntity> _result = new ArrayList<PurchaseEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // Arguments follow the same column order as bind's 1 to 16. Each nullable
                        // column is checked with isNull before it is read.
                        _result.add(new PurchaseEntity(
                                _cursor.getString(_token),
                                _cursor.getLong(_serverOrderId),
                                _cursor.isNull(_orderId) ? null : _cursor.getString(_orderId),
                                _cursor.getString(_productId),
                                _cursor.getLong(_purchaseTime),
                                _cursor.getInt(_purchaseState),
                                _cursor.isNull(_developerPayload) ? null : _cursor.getString(_developerPayload),
                                _cursor.isNull(_originalJson) ? null : _cursor.getString(_originalJson),
                                _cursor.isNull(_signature) ? null : _cursor.getString(_signature),
                                _cursor.getInt(_isAcknowledged) != 0,
                                _cursor.getInt(_isAutoRenewing) != 0,
                                _cursor.getString(_validationStatus),
                                _cursor.getLong(_validationTime),
                                _cursor.isNull(_serverOrderInfo) ? null : _cursor.getString(_serverOrderInfo),
                                _cursor.getLong(_createdAt),
                                _cursor.getLong(_updatedAt)));
                    }
                    return _result;
                } finally {
                    // The cursor is closed and the query returned to Room on every exit, including
                    // when a row fails to read.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getPurchaseCount(final Continuation<? super Integer> $completion) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM purchases", 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
            @Override
            @NonNull
            public Integer call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // COUNT(*) gives one row even on an empty table, holding 0; three stored
                    // tokens give 3. The 0 fallback covers a cursor with no row at all.
                    return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
                } finally {
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }
}
