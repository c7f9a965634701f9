/*
 * Opens and checks the SQLite file behind BillingDatabase and hands out its single PurchaseDao.
 * createOpenHelper gives Room a delegate that builds the purchases table and the master table on
 * first open. On later opens the delegate checks that the stored table matches the expected
 * sixteen columns. When the database opens, it wires up the invalidation tracker and the
 * registered callbacks. clearAllTables empties purchases inside a transaction and then compacts
 * the file. At version 1 there are no type converters, views, FTS tables or automatic migrations.
 */
package com.ez.commerce.billing.storage;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of BillingDatabase over one table, purchases (PurchaseEntity), version 1.
 */
public final class BillingDatabase_Impl extends BillingDatabase {

    /**
     * volatile, so a thread that sees it non-null also sees a fully built DAO; purchaseDao relies
     * on this.
     */
    private volatile PurchaseDao _purchaseDao;

    @Override
    public void clearAllTables() {
        // Room throws here on the main thread unless the database was built to allow main-thread
        // queries.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Goes through RoomDatabase rather than _db, so the invalidation tracker is synced and
            // observers of purchases learn of the delete.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `purchases`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Sits in finally, so it runs even when the delete failed. A FULL checkpoint moves
            // write-ahead-log pages into the main file before VACUUM shrinks it.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped while a caller's outer
            // transaction is still open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @NonNull
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because no FTS shadow table or view maps onto purchases; only that
        // table is watched for writes.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "purchases");
    }

    @NonNull
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
        // 1 is the schema version. A stored database of another version sends Room down its
        // migration path instead of createAllTables.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
                // purchaseToken is the primary key, so there is one row per token, and booleans
                // are stored as INTEGER. Each NOT NULL here matches a true notNull flag in
                // onValidateSchema; change both together, or validation fails on the next open.
                db.execSQL("CREATE TABLE IF NOT EXISTS `purchases` (`purchaseToken` TEXT NOT NULL, `serverOrderId` INTEGER NOT NULL, `orderId` TEXT, `productId` TEXT NOT NULL, `purchaseTime` INTEGER NOT NULL, `purchaseState` INTEGER NOT NULL, `developerPayload` TEXT, `originalJson` TEXT, `signature` TEXT, `isAcknowledged` INTEGER NOT NULL, `isAutoRenewing` INTEGER NOT NULL, `validationStatus` TEXT NOT NULL, `validationTime` INTEGER NOT NULL, `serverOrderInfo` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`purchaseToken`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Must equal the identity hash passed to RoomOpenHelper below.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f7a18c7b04b1f35ac7e15bd633c80728')");
            }

            @Override
            public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
                // Runs on a destructive migration; after the drop, each registered callback hears
                // onDestructiveMigration.
                db.execSQL("DROP TABLE IF EXISTS `purchases`");
                // mCallbacks may be null when no callback was added, hence the check.
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(@NonNull final SupportSQLiteDatabase db) {
                // Registered callbacks run only after createAllTables has built the schema.
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(@NonNull final SupportSQLiteDatabase db) {
                // mDatabase is set first because the invalidation tracker started next works on
                // it.
                mDatabase = db;
                internalInitInvalidationTracker(db);
                final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
                if (_callbacks != null) {
                    for (RoomDatabase.Callback _callback : _callbacks) {
                        _callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
                // Drops Room's FTS sync triggers before a migration; with no FTS table in this
                // schema there are none to drop.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
            }

            @NonNull
            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
                // Capacity 16, one entry per column. In each Column, true marks NOT NULL, and the
                // number is the primary-key position: 1 for purchaseToken and 0 for every other
                // column.
                final HashMap<String, TableInfo.Column> _columnsPurchases = new HashMap<String, TableInfo.Column>(16);
                _columnsPurchases.put("purchaseToken", new TableInfo.Column("purchaseToken", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPurchases.put("serverOrderId", new TableInfo.Column("serverOrderId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPurchases.put("orderId", new TableInfo.Column("orderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPurchases.put("productId", new TableInfo.Column("productId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPurchases.put("purchaseTime", new TableInfo.Column("purchaseTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPurchases.put("purchaseState", new TableInfo.Column("purchaseState", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPurchases.put("developerPayload", new TableInfo.Column("developerPayload", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPurchases.put("originalJson", new TableInfo.Column("originalJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPurchases.put("signature", new TableInfo.Column("signature", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPurchases.put("isAcknowledged", new TableInfo.Column("isAcknowledged", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPurchases.put("isAutoRenewing", new TableInfo.Column("isAutoRenewing", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPurchases.put("validationStatus", new TableInfo.Column("validationStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPurchases.put("validationTime", new TableInfo.Column("validationTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPurchases.put("serverOrderInfo", new TableInfo.Column("serverOrderInfo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPurchases.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsPurchases.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPurchases = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPurchases = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPurchases = new TableInfo("purchases", _columnsPurchases, _foreignKeysPurchases, _indicesPurchases);
                // Reads the table as it exists on disk; equals compares the columns, foreign keys
                // and indices.
                final TableInfo _existingPurchases = TableInfo.read(db, "purchases");
                if (!_infoPurchases.equals(_existingPurchases)) {
                    // A false result makes Room refuse to open the database, with this
                    // Expected/Found text in its error.
                    return new RoomOpenHelper.ValidationResult(false, "purchases(com.ez.commerce.billing.storage.PurchaseEntity).\n"
                            + " Expected:\n" + _infoPurchases + "\n"
                            + " Found:\n" + _existingPurchases);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "f7a18c7b04b1f35ac7e15bd633c80728", "f7a18c7b04b1f35ac7e15bd633c80728");
        // config.name names the file, and the factory from the Room builder makes the helper that
        // runs the delegate above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name).callback(_openCallback).build();
        return config.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @NonNull
    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // PurchaseDao needs no type converters.
        _typeConvertersMap.put(PurchaseDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    @NonNull
    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @NonNull
    @Override
    public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // Empty because at version 1 there is no earlier schema to migrate from automatically.
        return new ArrayList<Migration>();
    }

    @Override
    public PurchaseDao purchaseDao() {
        // Double-checked locking: once the DAO is built, the fast path skips the lock. The second
        // check under the lock stops two threads from each building one, so all callers share a
        // single PurchaseDao_Impl.
        if (_purchaseDao != null) {
            return _purchaseDao;
        } else {
            synchronized (this) {
                if (_purchaseDao == null) {
                    _purchaseDao = new PurchaseDao_Impl(this);
                }
                return _purchaseDao;
            }
        }
    }
}
