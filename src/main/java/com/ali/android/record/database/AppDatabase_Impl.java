/*
 * Implements AppDatabase on Room's open-helper machinery. createOpenHelper wraps a RoomOpenHelper
 * delegate that creates, drops and checks the two tables, then hands that callback to the
 * configured SQLite helper factory. RoomOpenHelper calls createAllTables on a new file, runs the
 * migrations and then validateMigration on an older one, and calls onOpen each time the file
 * opens. onOpen stores the connection in mDatabase and starts the invalidation tracker. Each DAO
 * getter builds its DAO on first use under a lock on this instance and caches it in a volatile
 * field.
 */
package com.ali.android.record.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;

import com.ali.android.record.dao.SharedVideoDao;
import com.ali.android.record.dao.SharedVideoDaoImpl;
import com.ali.android.record.dao.UgcVideoInfoDao;
import com.ali.android.record.dao.UgcVideoInfoDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
    /**
     * Cached DAO, null until getUgcVideoInfoDao first runs; volatile so the unlocked read in that
     * getter sees a fully set reference.
     */
    private volatile UgcVideoInfoDao ugcVideoInfoDao;

    /**
     * Follows the same caching rule as ugcVideoInfoDao and is filled by getSharedVideoDao.
     */
    private volatile SharedVideoDao sharedVideoDao;

    /**
     * Room calls this with the builder's configuration, which supplies the file name set in
     * AppDatabase.getInstance and the helper factory used below.
     */
    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 4 here matches version = 4 on AppDatabase. The first of the two strings closing this
        // call is the same hash written into room_master_table in createAllTables.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Every column created here must also appear, with the same type and NOT NULL flag,
                // in the map built in validateMigration, or validateMigration throws when the
                // database opens. `from` is quoted because FROM is an SQL keyword.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `ugc_video_info` (`id` INTEGER NOT NULL, `coverPath` TEXT, `videoLength` INTEGER NOT NULL, `coverLength` INTEGER NOT NULL, `uploadVideoLength` INTEGER NOT NULL, `uploadCoverLength` INTEGER NOT NULL, `videoPath` TEXT, `videoMd5` TEXT, `coverMd5` TEXT, `title` TEXT, `hashtag` TEXT, `state` INTEGER NOT NULL, `from` TEXT, `uid` TEXT, `duration` INTEGER NOT NULL, `longitude` TEXT, `latitude` TEXT, `musicId` INTEGER NOT NULL, `musicTitle` TEXT, `uploadUrl` TEXT, `token` TEXT, `pickCover` INTEGER NOT NULL, `isFrontCamera` INTEGER NOT NULL, `srcType` TEXT, `args` TEXT, `logInfo` TEXT, `saveToMedia` INTEGER NOT NULL, `privateStatus` TEXT, `draftPath` TEXT, PRIMARY KEY(`id`))");
                // This table puts AUTOINCREMENT on an inline primary key. The column check in
                // validateMigration compares only name, type, NOT NULL and primary key position,
                // so it treats this the same as the PRIMARY KEY(`id`) form in the migrations.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `shared_video_info` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `vId` TEXT, `ts` INTEGER NOT NULL, `extra` TEXT)");
                // room_master_table holds the identity hash that Room compares with the one given
                // to RoomOpenHelper when an existing file opens.
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed id 42 with INSERT OR REPLACE keeps one row however often this runs.
                // The hash must equal the first string passed at the end of the RoomOpenHelper
                // constructor call.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"e1e1a3afe6adb03934a4f812368016c2\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the two app tables are dropped; room_master_table stays, and a later
                // createAllTables replaces its single row through INSERT OR REPLACE.
                _db.execSQL("DROP TABLE IF EXISTS `ugc_video_info`");
                _db.execSQL("DROP TABLE IF EXISTS `shared_video_info`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks can be null, so the loop runs only when it is set. Its size is read
                // once before iterating.
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // mDatabase is assigned first so it already holds _db while
                // internalInitInvalidationTracker(_db) and the onOpen calls run.
                AppDatabase_Impl.this.mDatabase = _db;
                // Passing _db lets the tracker set up its change tracking on this connection
                // before any callback or query uses it.
                AppDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (AppDatabase_Impl.this.mCallbacks != null) {
                    for (int _i = 0, _size = AppDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
                        AppDatabase_Impl.this.mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            // Builds the expected shape of each table and compares it with what TableInfo.read
            // finds in the open file. A mismatch in either table throws IllegalStateException,
            // with both shapes in the message, and that aborts the open.
            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                // The capacity of 29 equals the number of ugc_video_info columns created in
                // createAllTables. The keys must stay the same as that column list.
                final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsUgcVideoInfo = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(29);
                // The third argument is true exactly for the columns declared NOT NULL in
                // createAllTables. The fourth is 1 only for the primary key id and 0 for every
                // other column.
                _columnsUgcVideoInfo.put("id", new android.arch.persistence.room.util.TableInfo.Column("id", "INTEGER", true, 1));
                _columnsUgcVideoInfo.put("coverPath", new android.arch.persistence.room.util.TableInfo.Column("coverPath", "TEXT", false, 0));
                _columnsUgcVideoInfo.put("videoLength", new android.arch.persistence.room.util.TableInfo.Column("videoLength", "INTEGER", true, 0));
                _columnsUgcVideoInfo.put("coverLength", new android.arch.persistence.room.util.TableInfo.Column("coverLength", "INTEGER", true, 0));
                _columnsUgcVideoInfo.put("uploadVideoLength", new android.arch.persistence.room.util.TableInfo.Column("uploadVideoLength", "INTEGER", true, 0));
                _columnsUgcVideoInfo.put("uploadCoverLength", new android.arch.persistence.room.util.TableInfo.Column("uploadCoverLength", "INTEGER", true, 0));
                _columnsUgcVideoInfo.put("videoPath", new android.arch.persistence.room.util.TableInfo.Column("videoPath", "TEXT", false, 0));
                _columnsUgcVideoInfo.put("videoMd5", new android.arch.persistence.room.util.TableInfo.Column("videoMd5", "TEXT", false, 0));
                _columnsUgcVideoInfo.put("coverMd5", new android.arch.persistence.room.util.TableInfo.Column("coverMd5", "TEXT", false, 0));
                _columnsUgcVideoInfo.put("title", new android.arch.persistence.room.util.TableInfo.Column("title", "TEXT", false, 0));
                _columnsUgcVideoInfo.put("hashtag", new android.arch.persistence.room.util.TableInfo.Column("hashtag", "TEXT", false, 0));
                _columnsUgcVideoInfo.put("state", new android.arch.persistence.room.util.TableInfo.Column("state", "INTEGER", true, 0));
                // The key is the plain name from, because TableInfo.read returns column names
                // without the backticks used in the CREATE statement.
                _columnsUgcVideoInfo.put("from", new android.arch.persistence.room.util.TableInfo.Column("from", "TEXT", false, 0));
                _columnsUgcVideoInfo.put("uid", new android.arch.persistence.room.util.TableInfo.Column("uid", "TEXT", false, 0));
                _columnsUgcVideoInfo.put("duration", new android.arch.persistence.room.util.TableInfo.Column("duration", "INTEGER", true, 0));
                _columnsUgcVideoInfo.put("longitude", new android.arch.persistence.room.util.TableInfo.Column("longitude", "TEXT", false, 0));
                _columnsUgcVideoInfo.put("latitude", new android.arch.persistence.room.util.TableInfo.Column("latitude", "TEXT", false, 0));
                _columnsUgcVideoInfo.put("musicId", new android.arch.persistence.room.util.TableInfo.Column("musicId", "INTEGER", true, 0));
                _columnsUgcVideoInfo.put("musicTitle", new android.arch.persistence.room.util.TableInfo.Column("musicTitle", "TEXT", false, 0));
                _columnsUgcVideoInfo.put("uploadUrl", new android.arch.persistence.room.util.TableInfo.Column("uploadUrl", "TEXT", false, 0));
                _columnsUgcVideoInfo.put("token", new android.arch.persistence.room.util.TableInfo.Column("token", "TEXT", false, 0));
                _columnsUgcVideoInfo.put("pickCover", new android.arch.persistence.room.util.TableInfo.Column("pickCover", "INTEGER", true, 0));
                _columnsUgcVideoInfo.put("isFrontCamera", new android.arch.persistence.room.util.TableInfo.Column("isFrontCamera", "INTEGER", true, 0));
                _columnsUgcVideoInfo.put("srcType", new android.arch.persistence.room.util.TableInfo.Column("srcType", "TEXT", false, 0));
                _columnsUgcVideoInfo.put("args", new android.arch.persistence.room.util.TableInfo.Column("args", "TEXT", false, 0));
                // logInfo, privateStatus and draftPath are the columns that the migrations add
                // with ALTER TABLE, so here they are nullable TEXT, as in those statements.
                _columnsUgcVideoInfo.put("logInfo", new android.arch.persistence.room.util.TableInfo.Column("logInfo", "TEXT", false, 0));
                _columnsUgcVideoInfo.put("saveToMedia", new android.arch.persistence.room.util.TableInfo.Column("saveToMedia", "INTEGER", true, 0));
                _columnsUgcVideoInfo.put("privateStatus", new android.arch.persistence.room.util.TableInfo.Column("privateStatus", "TEXT", false, 0));
                _columnsUgcVideoInfo.put("draftPath", new android.arch.persistence.room.util.TableInfo.Column("draftPath", "TEXT", false, 0));
                // Both sets are empty because the CREATE statement in createAllTables declares no
                // foreign keys or indices for this table.
                final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysUgcVideoInfo = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
                final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesUgcVideoInfo = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
                // The expected TableInfo is compared with the live table through equals. A table
                // that is missing reads back with no columns, so it also fails the check.
                final android.arch.persistence.room.util.TableInfo _infoUgcVideoInfo = new android.arch.persistence.room.util.TableInfo("ugc_video_info", _columnsUgcVideoInfo, _foreignKeysUgcVideoInfo, _indicesUgcVideoInfo);
                final android.arch.persistence.room.util.TableInfo _existingUgcVideoInfo = android.arch.persistence.room.util.TableInfo.read(_db, "ugc_video_info");
                if (!_infoUgcVideoInfo.equals(_existingUgcVideoInfo)) {
                    throw new IllegalStateException("Migration didn't properly handle ugc_video_info(com.ali.android.record.bean.UgcVideoInfo).\n"
                            + " Expected:\n" + _infoUgcVideoInfo + "\n"
                            + " Found:\n" + _existingUgcVideoInfo);
                }
                // The capacity of 4 matches the four shared_video_info columns. id is again the
                // only primary key column, and only id and ts are NOT NULL.
                final HashMap<String, android.arch.persistence.room.util.TableInfo.Column> _columnsSharedVideoInfo = new HashMap<String, android.arch.persistence.room.util.TableInfo.Column>(4);
                _columnsSharedVideoInfo.put("id", new android.arch.persistence.room.util.TableInfo.Column("id", "INTEGER", true, 1));
                _columnsSharedVideoInfo.put("vId", new android.arch.persistence.room.util.TableInfo.Column("vId", "TEXT", false, 0));
                _columnsSharedVideoInfo.put("ts", new android.arch.persistence.room.util.TableInfo.Column("ts", "INTEGER", true, 0));
                _columnsSharedVideoInfo.put("extra", new android.arch.persistence.room.util.TableInfo.Column("extra", "TEXT", false, 0));
                final HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey> _foreignKeysSharedVideoInfo = new HashSet<android.arch.persistence.room.util.TableInfo.ForeignKey>(0);
                final HashSet<android.arch.persistence.room.util.TableInfo.Index> _indicesSharedVideoInfo = new HashSet<android.arch.persistence.room.util.TableInfo.Index>(0);
                final android.arch.persistence.room.util.TableInfo _infoSharedVideoInfo = new android.arch.persistence.room.util.TableInfo("shared_video_info", _columnsSharedVideoInfo, _foreignKeysSharedVideoInfo, _indicesSharedVideoInfo);
                final android.arch.persistence.room.util.TableInfo _existingSharedVideoInfo = android.arch.persistence.room.util.TableInfo.read(_db, "shared_video_info");
                if (!_infoSharedVideoInfo.equals(_existingSharedVideoInfo)) {
                    throw new IllegalStateException("Migration didn't properly handle shared_video_info(com.ali.android.record.bean.SharedVideoInfo).\n"
                            + " Expected:\n" + _infoSharedVideoInfo + "\n"
                            + " Found:\n" + _existingSharedVideoInfo);
                }
            }
        }, "e1e1a3afe6adb03934a4f812368016c2", "42da4b0fccb68401eae1f117299f1088");
        // The SQLite config carries the file name from Room's configuration and uses the
        // RoomOpenHelper as its callback, so create, upgrade and open events reach the delegate
        // above.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        // The factory comes from the Room builder; when none is set, Room falls back to its
        // framework SQLite factory.
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    /**
     * Empties both tables in one transaction and keeps the schema and room_master_table.
     * assertNotMainThread throws on the main thread unless the builder allowed main-thread
     * queries.
     */
    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // If either DELETE throws, setTransactionSuccessful is skipped and endTransaction
            // rolls back, so both tables keep their rows.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `ugc_video_info`");
            _db.execSQL("DELETE FROM `shared_video_info`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
        }
    }

    /**
     * internalInitInvalidationTracker in onOpen sets up this tracker on each connection that
     * opens.
     */
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // This lists the same two tables that createAllTables creates and dropAllTables drops.
        return new InvalidationTracker(this, "ugc_video_info", "shared_video_info");
    }

    /**
     * The fast path reads the volatile field without locking. Only early callers enter the
     * synchronized block, where the second null check makes sure one UgcVideoInfoDaoImpl is built
     * and every caller gets that same object.
     */
    @Override
    public UgcVideoInfoDao getUgcVideoInfoDao() {
        if (ugcVideoInfoDao != null) {
            return ugcVideoInfoDao;
        } else {
            synchronized(this) {
                if(ugcVideoInfoDao == null) {
                    ugcVideoInfoDao = new UgcVideoInfoDaoImpl(this);
                }
                return ugcVideoInfoDao;
            }
        }
    }

    /**
     * Uses the same double-checked pattern as getUgcVideoInfoDao and locks on this database, so
     * both getters share one monitor.
     */
    @Override
    public SharedVideoDao getSharedVideoDao() {
        if (sharedVideoDao != null) {
            return sharedVideoDao;
        } else {
            synchronized(this) {
                if(sharedVideoDao == null) {
                    sharedVideoDao = new SharedVideoDaoImpl(this);
                }
                return sharedVideoDao;
            }
        }
    }
}
