/*
 * Backs the app's local SQLite store with Room: four tables for cached records, pending record
 * operations, records held for a server upload, and cached Google attribution events. The open
 * helper built in createOpenHelper is where the schema lives: it creates tables on a fresh
 * database, drops them on a destructive migration, and checks on each open that the on-disk tables
 * match what the DAOs expect. The four lazily built DAOs all take this database instance, and the
 * invalidation tracker watches the same four table names. clearAllTables, the DDL, the validator
 * and the tracker list must all name the same tables.
 */
package com.ez.commerce;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.cache.CacheRecordDao;
import app.cache.RecordDao;
import app.cache.db.CacheDao;
import app.cache.db.ServerCacheDao;
import app.events.PendingRecordDaoImpl;
import app.events.RecordOperationDao;
import app.firebase.GoogleAttributionEventDao;
import firebase.GoogleAttributionEventCacheDao;

import migration.FifthAutoMigration;
import migration.FirstAutoMigration;
import migration.FourthAutoMigration;
import migration.SecondAutoMigration;
import migration.SixthAutoMigration;
import migration.ThirdAutoMigration;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each DAO getter below builds its DAO on first use with double-checked locking on this instance.
 * Later calls return the same object through the volatile field without taking the lock.
 */
public final class EzCommerceDatabase_Impl extends EzCommerceDatabase {

    /**
     * Cached instance behind getCacheRecordDao. It is null until the first call, then set once
     * under the lock.
     */
    public volatile CacheRecordDao cacheRecordDao;

    /**
     * Cached instance behind getRecordOperationDao, built the same way.
     */
    public volatile PendingRecordDaoImpl pendingRecordOperationDao;

    /**
     * Cached instance behind getGoogleAttributionEventDao, built the same way.
     */
    public volatile GoogleAttributionEventCacheDao googleAttributionEventCacheDao;

    /**
     * Cached instance behind getServerCacheRecordDao. It is stored as the concrete type, but the
     * getter returns it as CacheDao.
     */
    public volatile ServerCacheDao serverCacheRecordDao;

    /**
     * Empties every table and then reclaims file space. It must be called off the main thread,
     * because assertNotMainThread throws there unless the database allows main-thread queries.
     */
    @Override
    public final void clearAllTables() {
        assertNotMainThread();
        // The database handle is taken before the transaction starts so the finally block can
        // still use it for the checkpoint and VACUUM.
        final SupportSQLiteDatabase writableDatabase = getOpenHelper().getWritableDatabase();
        try {
            // All four deletes share one transaction, so a failure part way leaves every table as
            // it was instead of some tables cleared.
            beginTransaction();
            writableDatabase.execSQL("DELETE FROM `cache_record`");
            writableDatabase.execSQL("DELETE FROM `pending_record_operations`");
            writableDatabase.execSQL("DELETE FROM `server_cache_record`");
            writableDatabase.execSQL("DELETE FROM `google_attribution_event_cache`");
            // Without this mark, endTransaction rolls back the deletes.
            setTransactionSuccessful();
        } finally {
            // If the caller was already inside a transaction, this only closes the nested level,
            // and the outer transaction stays open.
            endTransaction();
            // This runs after the transaction has ended because SQLite rejects VACUUM inside an
            // open transaction. VACUUM only runs outside a transaction.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // This guards the nested case: with an outer transaction still open, VACUUM is skipped
            // and the rows are deleted but the file is not shrunk.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    /**
     * Tells Room which tables to watch for changes so observable queries re-run after writes. Both
     * maps are empty because the schema has no FTS shadow tables and no views. A table renamed or
     * added in the DDL must also be listed here, or its observers never fire.
     */
    @Override
    public final InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "cache_record",
                "pending_record_operations", "server_cache_record", "google_attribution_event_cache");
    }

    /**
     * Wraps a schema delegate in RoomOpenHelper and hands it to the configured SQLite helper
     * factory. RoomOpenHelper uses the two hash strings to decide, on open, whether the stored
     * schema identity matches. If it doesn't and no migration path exists, it falls back to the
     * delegate's drop and create.
     */
    @Override
    public final SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The number given to the Delegate is the schema version that Room compares with the
        // file's user_version to choose migrations.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(8) {
            @Override
            public final void createAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("CREATE TABLE IF NOT EXISTS `cache_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event` TEXT NOT NULL, `entrance` TEXT, `location` TEXT, `remark` TEXT, `remark2` TEXT, `adNetwork` TEXT, `revenue` REAL NOT NULL, `plan` TEXT, `logTime` INTEGER NOT NULL, `msg` TEXT, `remark3` TEXT, `remark4` TEXT, `installDays` INTEGER NOT NULL, `netType` TEXT NOT NULL, `operationType` INTEGER NOT NULL, `installDaysNature` INTEGER NOT NULL, `status` INTEGER NOT NULL DEFAULT 0)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `pending_record_operations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `platformKey` TEXT NOT NULL, `operationType` INTEGER NOT NULL, `sort` INTEGER NOT NULL, `operation` TEXT, `status` INTEGER NOT NULL, `createTime` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `server_cache_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event` TEXT NOT NULL, `client_cache` INTEGER NOT NULL, `cache_reason` TEXT NOT NULL, `event_type` TEXT NOT NULL, `client_log_time` INTEGER NOT NULL, `net_type` TEXT NOT NULL, `phone_remaining_ram` REAL, `attribute_value` TEXT, `upload_done` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `google_attribution_event_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_name` TEXT NOT NULL, `params_json` TEXT NOT NULL, `create_time` INTEGER NOT NULL)");
                // Room keeps the schema identity hash in this table and reads it back on later
                // opens.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps exactly one identity row, so recreating the tables
                // overwrites the old hash instead of adding a second row.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6fe1db9e4fc36159a167f8c56184a08b')");
            }

            // Used when Room recreates the schema instead of migrating it. All data in the four
            // tables is lost, and registered callbacks are told through onDestructiveMigration.
            @Override
            public final void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `cache_record`");
                _db.execSQL("DROP TABLE IF EXISTS `pending_record_operations`");
                _db.execSQL("DROP TABLE IF EXISTS `server_cache_record`");
                _db.execSQL("DROP TABLE IF EXISTS `google_attribution_event_cache`");
                // mCallbacks holds the RoomDatabase callbacks given to the builder. It is null
                // when none were added, so each loop checks for null first.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            // Fires after createAllTables on a new file and only forwards to the registered
            // callbacks.
            @Override
            public final void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            // Runs on every open, after any create or migration has finished.
            @Override
            public final void onOpen(SupportSQLiteDatabase _db) {
                // The handle is stored before the callbacks run so code they trigger can already
                // use the database.
                mDatabase = _db;
                // The tracker is set up before user onOpen callbacks so that writes made inside
                // those callbacks are already tracked.
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // Removes FTS sync triggers before migrations run so a schema change can't fire stale
            // triggers. onPostMigrate adds nothing back.
            @Override
            public final void onPreMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public final void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            // Checks each table in turn and returns a failure result at the first mismatch, so
            // later tables are not checked in that pass. Room treats a failed result as a fatal
            // schema error, and the message shows both the expected and the found layout.
            @Override
            public final RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // The map capacity matches the 18 columns declared for cache_record in the CREATE
                // statement.
                final HashMap<String, TableInfo.Column> _columnsCacheRecord = new HashMap<String, TableInfo.Column>(18);
                // Column arguments are name, type affinity, not-null flag, primary-key position (1
                // for id, 0 otherwise), default value and origin. Each one must agree with
                // createAllTables and the migrations, or validation fails.
                _columnsCacheRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsCacheRecord.put("event", new TableInfo.Column("event", "TEXT", true, 0, null, 1));
                _columnsCacheRecord.put("entrance", new TableInfo.Column("entrance", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("location", new TableInfo.Column("location", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("remark2", new TableInfo.Column("remark2", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("adNetwork", new TableInfo.Column("adNetwork", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("revenue", new TableInfo.Column("revenue", "REAL", true, 0, null, 1));
                _columnsCacheRecord.put("plan", new TableInfo.Column("plan", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("logTime", new TableInfo.Column("logTime", "INTEGER", true, 0, null, 1));
                _columnsCacheRecord.put("msg", new TableInfo.Column("msg", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("remark3", new TableInfo.Column("remark3", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("remark4", new TableInfo.Column("remark4", "TEXT", false, 0, null, 1));
                _columnsCacheRecord.put("installDays", new TableInfo.Column("installDays", "INTEGER", true, 0, null, 1));
                _columnsCacheRecord.put("netType", new TableInfo.Column("netType", "TEXT", true, 0, null, 1));
                _columnsCacheRecord.put("operationType", new TableInfo.Column("operationType", "INTEGER", true, 0, null, 1));
                _columnsCacheRecord.put("installDaysNature", new TableInfo.Column("installDaysNature", "INTEGER", true, 0, null, 1));
                // The expected default is the string "0", matching DEFAULT 0 in the DDL. If a
                // migration added status without that default, TableInfo.read would report null
                // and the comparison would fail.
                _columnsCacheRecord.put("status", new TableInfo.Column("status", "INTEGER", true, 0, "0", 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCacheRecord = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCacheRecord = new HashSet<TableInfo.Index>(0);
                // No foreign keys or indices are expected, so any index added on disk without
                // being declared here also counts as a mismatch.
                final TableInfo _infoCacheRecord = new TableInfo("cache_record", _columnsCacheRecord, _foreignKeysCacheRecord, _indicesCacheRecord);
                // Reads the live layout from SQLite's table metadata so it can be compared with
                // the expected layout.
                final TableInfo _existingCacheRecord = TableInfo.read(_db, "cache_record");
                if (!_infoCacheRecord.equals(_existingCacheRecord)) {
                    return new RoomOpenHelper.ValidationResult(false, "cache_record(com.ez.commerce.record.bean.RecordBean).\n"
                            + " Expected:\n" + _infoCacheRecord + "\n"
                            + " Found:\n" + _existingCacheRecord);
                }
                // Same check for pending_record_operations, which has 7 columns. Only operation
                // may hold null.
                final HashMap<String, TableInfo.Column> _columnsPendingRecordOperations = new HashMap<String, TableInfo.Column>(7);
                _columnsPendingRecordOperations.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsPendingRecordOperations.put("platformKey", new TableInfo.Column("platformKey", "TEXT", true, 0, null, 1));
                _columnsPendingRecordOperations.put("operationType", new TableInfo.Column("operationType", "INTEGER", true, 0, null, 1));
                _columnsPendingRecordOperations.put("sort", new TableInfo.Column("sort", "INTEGER", true, 0, null, 1));
                _columnsPendingRecordOperations.put("operation", new TableInfo.Column("operation", "TEXT", false, 0, null, 1));
                _columnsPendingRecordOperations.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, 1));
                _columnsPendingRecordOperations.put("createTime", new TableInfo.Column("createTime", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysPendingRecordOperations = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesPendingRecordOperations = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoPendingRecordOperations = new TableInfo("pending_record_operations", _columnsPendingRecordOperations, _foreignKeysPendingRecordOperations, _indicesPendingRecordOperations);
                final TableInfo _existingPendingRecordOperations = TableInfo.read(_db, "pending_record_operations");
                if (!_infoPendingRecordOperations.equals(_existingPendingRecordOperations)) {
                    return new RoomOpenHelper.ValidationResult(false, "pending_record_operations(com.ez.commerce.record.refactor.PendingRecordOperations).\n"
                            + " Expected:\n" + _infoPendingRecordOperations + "\n"
                            + " Found:\n" + _existingPendingRecordOperations);
                }
                // Same check for server_cache_record, which has 10 columns. Only
                // phone_remaining_ram and attribute_value may hold null.
                final HashMap<String, TableInfo.Column> _columnsServerCacheRecord = new HashMap<String, TableInfo.Column>(10);
                _columnsServerCacheRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsServerCacheRecord.put("event", new TableInfo.Column("event", "TEXT", true, 0, null, 1));
                _columnsServerCacheRecord.put("client_cache", new TableInfo.Column("client_cache", "INTEGER", true, 0, null, 1));
                _columnsServerCacheRecord.put("cache_reason", new TableInfo.Column("cache_reason", "TEXT", true, 0, null, 1));
                _columnsServerCacheRecord.put("event_type", new TableInfo.Column("event_type", "TEXT", true, 0, null, 1));
                _columnsServerCacheRecord.put("client_log_time", new TableInfo.Column("client_log_time", "INTEGER", true, 0, null, 1));
                _columnsServerCacheRecord.put("net_type", new TableInfo.Column("net_type", "TEXT", true, 0, null, 1));
                _columnsServerCacheRecord.put("phone_remaining_ram", new TableInfo.Column("phone_remaining_ram", "REAL", false, 0, null, 1));
                _columnsServerCacheRecord.put("attribute_value", new TableInfo.Column("attribute_value", "TEXT", false, 0, null, 1));
                _columnsServerCacheRecord.put("upload_done", new TableInfo.Column("upload_done", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysServerCacheRecord = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesServerCacheRecord = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoServerCacheRecord = new TableInfo("server_cache_record", _columnsServerCacheRecord, _foreignKeysServerCacheRecord, _indicesServerCacheRecord);
                final TableInfo _existingServerCacheRecord = TableInfo.read(_db, "server_cache_record");
                if (!_infoServerCacheRecord.equals(_existingServerCacheRecord)) {
                    return new RoomOpenHelper.ValidationResult(false, "server_cache_record(com.ez.commerce.record.refactor.selfserver.ServerCacheRecordItem).\n"
                            + " Expected:\n" + _infoServerCacheRecord + "\n"
                            + " Found:\n" + _existingServerCacheRecord);
                }
                // Same check for google_attribution_event_cache, which has 4 columns, all of them
                // not null.
                final HashMap<String, TableInfo.Column> _columnsGoogleAttributionEventCache = new HashMap<String, TableInfo.Column>(4);
                _columnsGoogleAttributionEventCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsGoogleAttributionEventCache.put("event_name", new TableInfo.Column("event_name", "TEXT", true, 0, null, 1));
                _columnsGoogleAttributionEventCache.put("params_json", new TableInfo.Column("params_json", "TEXT", true, 0, null, 1));
                _columnsGoogleAttributionEventCache.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysGoogleAttributionEventCache = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesGoogleAttributionEventCache = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoGoogleAttributionEventCache = new TableInfo("google_attribution_event_cache", _columnsGoogleAttributionEventCache, _foreignKeysGoogleAttributionEventCache, _indicesGoogleAttributionEventCache);
                final TableInfo _existingGoogleAttributionEventCache = TableInfo.read(_db, "google_attribution_event_cache");
                if (!_infoGoogleAttributionEventCache.equals(_existingGoogleAttributionEventCache)) {
                    return new RoomOpenHelper.ValidationResult(false, "google_attribution_event_cache(com.ez.commerce.firebase.GoogleAttributionEventCache).\n"
                            + " Expected:\n" + _infoGoogleAttributionEventCache + "\n"
                            + " Found:\n" + _existingGoogleAttributionEventCache);
                }
                // Reached only when all four tables matched.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "6fe1db9e4fc36159a167f8c56184a08b", "60b7c3d91d95dc06a93fee27b4a834eb");
        // The file name comes from the Room configuration, and the delegate above is installed as
        // the helper's callback.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        // The factory from the configuration decides which SQLite helper backs the database. This
        // method returns the helper without opening it.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    /**
     * Returns six auto-migrations, which Room chains by their start and end versions. The spec map
     * is ignored because none of them needs a spec.
     */
    @Override
    public final List<Migration> getAutoMigrations(
            @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        // Arrays.asList gives a fixed-size list, so callers can't add to or remove from it.
        return Arrays.asList(new FirstAutoMigration(), new SecondAutoMigration(), new ThirdAutoMigration(), new FourthAutoMigration(),
                new FifthAutoMigration(), new SixthAutoMigration());
    }

    /**
     * Returns an empty set because no auto-migration here requires an AutoMigrationSpec.
     */
    @Override
    public final Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    /**
     * Maps each DAO type to the type converters it needs. Every list is empty, so Room checks for
     * no converters when it builds these DAOs.
     */
    @Override
    public final Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(RecordDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(RecordOperationDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(CacheDao.class, Collections.<Class<?>>emptyList());
        _typeConvertersMap.put(GoogleAttributionEventDao.class, Collections.<Class<?>>emptyList());
        return _typeConvertersMap;
    }

    /**
     * Hands out a single CacheRecordDao as a RecordDao. The unlocked first read is the fast path
     * once the field is set.
     */
    @Override
    public final RecordDao getCacheRecordDao() {
        if (cacheRecordDao != null) {
            return cacheRecordDao;
        } else {
            // The second null check inside the lock stops two threads that both saw null from
            // building two instances.
            synchronized (this) {
                if(cacheRecordDao == null) {
                    cacheRecordDao = new CacheRecordDao(this);
                }
                return cacheRecordDao;
            }
        }
    }

    /**
     * Same lazy single-instance pattern, exposed as GoogleAttributionEventDao.
     */
    @Override
    public final GoogleAttributionEventDao getGoogleAttributionEventDao() {
        if (googleAttributionEventCacheDao != null) {
            return googleAttributionEventCacheDao;
        } else {
            synchronized (this) {
                if(googleAttributionEventCacheDao == null) {
                    googleAttributionEventCacheDao = new GoogleAttributionEventCacheDao(this);
                }
                return googleAttributionEventCacheDao;
            }
        }
    }

    /**
     * Same lazy single-instance pattern, exposed as RecordOperationDao.
     */
    @Override
    public final RecordOperationDao getRecordOperationDao() {
        if (pendingRecordOperationDao != null) {
            return pendingRecordOperationDao;
        } else {
            synchronized (this) {
                if(pendingRecordOperationDao == null) {
                    pendingRecordOperationDao = new PendingRecordDaoImpl(this);
                }
                return pendingRecordOperationDao;
            }
        }
    }

    /**
     * Same lazy single-instance pattern. A ServerCacheDao is returned as CacheDao.
     */
    @Override
    public final CacheDao getServerCacheRecordDao() {
        if (serverCacheRecordDao != null) {
            return serverCacheRecordDao;
        } else {
            synchronized (this) {
                if(serverCacheRecordDao == null) {
                    serverCacheRecordDao = new ServerCacheDao(this);
                }
                return serverCacheRecordDao;
            }
        }
    }

}
