/*
 * Stores UgcVideoInfo records in the ugc_video_info table of a RoomDatabase and reads them back.
 * The constructor builds three statement adapters over the same database: one inserts a full row,
 * one deletes by id, and one rewrites every column of the row with a matching id. insert, delete
 * and update each wrap their adapter call in a transaction on that database. queryAll and query
 * run a SELECT, copy each cursor row column by column into a new UgcVideoInfo, and close the
 * cursor afterwards. The two converter fields are shared by the writers and the readers: a map or
 * log-info value is turned into text when a row is written and parsed back from that text when it
 * is read.
 */
package com.ali.android.record.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.ali.android.record.bean.UgcVideoInfo;
import com.ali.android.record.dao.converter.BaseLogInfoConverter;
import com.ali.android.record.dao.converter.MapConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * Column positions are fixed by hand in three places that must agree: the placeholder order in
 * each createQuery string, the bind index in each bind method, and the field set from each named
 * cursor column. Adding, removing or renaming a column means changing all of them together, in
 * both readers and both full-row binders.
 */
public class UgcVideoInfoDaoImpl implements UgcVideoInfoDao {
    /**
     * Shared by all three adapters and both read methods. The write methods begin and end
     * transactions on it, and the readers run their SELECT on it.
     */
    private final RoomDatabase database;

    /**
     * Holds the INSERT statement built below; insertAndReturnId binds one entity through bind and
     * returns the id of the new row.
     */
    private final EntityInsertionAdapter insertAdapter;

    /**
     * Binds only the id, so deletion matches rows by id alone and ignores every other field of the
     * entity passed in.
     */
    private final EntityDeletionOrUpdateAdapter deleteAdapter;

    /**
     * Binds all 29 columns for the SET list and then the id once more for the WHERE clause, 30
     * arguments in all.
     */
    private final EntityDeletionOrUpdateAdapter updateAdapter;

    /**
     * Used in both directions: mapToString in the two bind methods to store args, and stringToMap
     * in both readers to restore it. The column holds whatever text mapToString produces, so the
     * two methods must stay inverse for a stored map to come back equal.
     */
    private final MapConverter argsConverter = new MapConverter();

    /**
     * Same role for logInfo as argsConverter has for args: logInfoToString when binding,
     * stringToLogInfo when reading. The two must stay inverse for a round trip to return an equal
     * value.
     */
    private final BaseLogInfoConverter logInfoConverter = new BaseLogInfoConverter();

    public UgcVideoInfoDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<UgcVideoInfo>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement,
                    UgcVideoInfo entity) {
                // Indices follow the column list in createQuery one to one, from 1 for id to 29
                // for draftPath. The id is bound as a plain value, so the inserted row carries
                // whatever id the entity holds.
                statement.bindLong(1, entity.id);
                // A null String is bound with bindNull rather than passed to bindString, and the
                // same pattern repeats for every text column below. On read, getString returns
                // null for that column, so a null field round-trips as null.
                if (entity.coverPath == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.coverPath);
                }
                // Numeric fields are bound directly with bindLong and need no null branch; int
                // fields such as state widen to long without loss.
                statement.bindLong(3, entity.videoLength);
                statement.bindLong(4, entity.coverLength);
                statement.bindLong(5, entity.uploadVideoLength);
                statement.bindLong(6, entity.uploadCoverLength);
                if (entity.videoPath == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.videoPath);
                }
                if (entity.videoMd5 == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.videoMd5);
                }
                if (entity.coverMd5 == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.coverMd5);
                }
                if (entity.title == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.title);
                }
                if (entity.hashtag == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.hashtag);
                }
                statement.bindLong(12, entity.state);
                if (entity.from == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.from);
                }
                if (entity.uid == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, entity.uid);
                }
                statement.bindLong(15, entity.duration);
                if (entity.longitude == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, entity.longitude);
                }
                if (entity.latitude == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, entity.latitude);
                }
                statement.bindLong(18, entity.musicId);
                if (entity.musicTitle == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, entity.musicTitle);
                }
                if (entity.uploadUrl == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindString(20, entity.uploadUrl);
                }
                if (entity.token == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, entity.token);
                }
                final int _tmp;
                // SQLite has no boolean type, so pickCover is stored as 1 or 0. The readers turn
                // it back with != 0, so any nonzero value found in the column reads as true.
                _tmp = entity.pickCover ? 1 : 0;
                statement.bindLong(22, _tmp);
                // isFrontCamera is already numeric, so it is stored as is and read back with
                // getInt rather than decoded like the booleans.
                statement.bindLong(23, entity.isFrontCamera);
                if (entity.srcType == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, entity.srcType);
                }
                final String _tmp_1;
                // The converter result can be null, and it is then stored as SQL NULL. On read,
                // that NULL comes back from getString as null and is passed to stringToMap
                // unchanged.
                _tmp_1 = argsConverter.mapToString(entity.args);
                if (_tmp_1 == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindString(25, _tmp_1);
                }
                final String _tmp_2;
                // Same null rule as args: a null result from logInfoToString becomes SQL NULL, and
                // that is read back as null for stringToLogInfo.
                _tmp_2 = logInfoConverter.logInfoToString(entity.logInfo);
                if (_tmp_2 == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindString(26, _tmp_2);
                }
                final int _tmp_3;
                // saveToMedia uses the same 1/0 encoding as pickCover and is decoded the same way
                // with != 0.
                _tmp_3 = entity.saveToMedia ? 1 : 0;
                statement.bindLong(27, _tmp_3);
                if (entity.privateStatus == null) {
                    statement.bindNull(28);
                } else {
                    statement.bindString(28, entity.privateStatus);
                }
                if (entity.draftPath == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindString(29, entity.draftPath);
                }
            }

            // SQL statement used by this adapter
            @Override
            public String createQuery() {
                // OR ABORT means a constraint violation fails this statement with an exception,
                // which insert lets reach the caller after ending its transaction without marking
                // it successful. The 29 quoted names must keep the same order as the bind indices,
                // and from needs its backticks because it is an SQL keyword.
                return "INSERT OR ABORT INTO `ugc_video_info`(`id`,`coverPath`,`videoLength`,`coverLength`,`uploadVideoLength`,`uploadCoverLength`,`videoPath`,`videoMd5`,`coverMd5`,`title`,`hashtag`,`state`,`from`,`uid`,`duration`,`longitude`,`latitude`,`musicId`,`musicTitle`,`uploadUrl`,`token`,`pickCover`,`isFrontCamera`,`srcType`,`args`,`logInfo`,`saveToMedia`,`privateStatus`,`draftPath`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }
        };
        // Deletes by primary match on id; used only through handleMultiple in delete.
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<UgcVideoInfo>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement,
                    UgcVideoInfo entity) {
                // The DELETE below has a single placeholder, so only index 1 is bound.
                statement.bindLong(1, entity.id);
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `ugc_video_info` WHERE `id` = ?";
            }
        };
        // Updates the whole row; used only through handle in update.
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<UgcVideoInfo>(database) {
            @Override
            public void bind(SupportSQLiteStatement statement,
                    UgcVideoInfo entity) {
                // Indices 1 to 29 repeat the insert binding exactly and fill the SET list in the
                // same column order.
                statement.bindLong(1, entity.id);
                if (entity.coverPath == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, entity.coverPath);
                }
                statement.bindLong(3, entity.videoLength);
                statement.bindLong(4, entity.coverLength);
                statement.bindLong(5, entity.uploadVideoLength);
                statement.bindLong(6, entity.uploadCoverLength);
                if (entity.videoPath == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, entity.videoPath);
                }
                if (entity.videoMd5 == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, entity.videoMd5);
                }
                if (entity.coverMd5 == null) {
                    statement.bindNull(9);
                } else {
                    statement.bindString(9, entity.coverMd5);
                }
                if (entity.title == null) {
                    statement.bindNull(10);
                } else {
                    statement.bindString(10, entity.title);
                }
                if (entity.hashtag == null) {
                    statement.bindNull(11);
                } else {
                    statement.bindString(11, entity.hashtag);
                }
                statement.bindLong(12, entity.state);
                if (entity.from == null) {
                    statement.bindNull(13);
                } else {
                    statement.bindString(13, entity.from);
                }
                if (entity.uid == null) {
                    statement.bindNull(14);
                } else {
                    statement.bindString(14, entity.uid);
                }
                statement.bindLong(15, entity.duration);
                if (entity.longitude == null) {
                    statement.bindNull(16);
                } else {
                    statement.bindString(16, entity.longitude);
                }
                if (entity.latitude == null) {
                    statement.bindNull(17);
                } else {
                    statement.bindString(17, entity.latitude);
                }
                statement.bindLong(18, entity.musicId);
                if (entity.musicTitle == null) {
                    statement.bindNull(19);
                } else {
                    statement.bindString(19, entity.musicTitle);
                }
                if (entity.uploadUrl == null) {
                    statement.bindNull(20);
                } else {
                    statement.bindString(20, entity.uploadUrl);
                }
                if (entity.token == null) {
                    statement.bindNull(21);
                } else {
                    statement.bindString(21, entity.token);
                }
                final int _tmp;
                _tmp = entity.pickCover ? 1 : 0;
                statement.bindLong(22, _tmp);
                statement.bindLong(23, entity.isFrontCamera);
                if (entity.srcType == null) {
                    statement.bindNull(24);
                } else {
                    statement.bindString(24, entity.srcType);
                }
                final String _tmp_1;
                _tmp_1 = argsConverter.mapToString(entity.args);
                if (_tmp_1 == null) {
                    statement.bindNull(25);
                } else {
                    statement.bindString(25, _tmp_1);
                }
                final String _tmp_2;
                _tmp_2 = logInfoConverter.logInfoToString(entity.logInfo);
                if (_tmp_2 == null) {
                    statement.bindNull(26);
                } else {
                    statement.bindString(26, _tmp_2);
                }
                final int _tmp_3;
                _tmp_3 = entity.saveToMedia ? 1 : 0;
                statement.bindLong(27, _tmp_3);
                if (entity.privateStatus == null) {
                    statement.bindNull(28);
                } else {
                    statement.bindString(28, entity.privateStatus);
                }
                if (entity.draftPath == null) {
                    statement.bindNull(29);
                } else {
                    statement.bindString(29, entity.draftPath);
                }
                // Placeholder 30 is the WHERE id and takes the same entity.id as index 1, so the
                // row is found by its own id and setting id leaves it unchanged. Changing an
                // entity's id in memory therefore makes update target a different row, or none,
                // rather than renaming the existing row.
                statement.bindLong(30, entity.id);
            }

            @Override
            public String createQuery() {
                // OR ABORT: if the new values break a constraint, the statement fails with an
                // exception instead of returning a count. An id with no matching row is not an
                // error; the statement simply changes zero rows.
                return "UPDATE OR ABORT `ugc_video_info` SET `id` = ?,`coverPath` = ?,`videoLength` = ?,`coverLength` = ?,`uploadVideoLength` = ?,`uploadCoverLength` = ?,`videoPath` = ?,`videoMd5` = ?,`coverMd5` = ?,`title` = ?,`hashtag` = ?,`state` = ?,`from` = ?,`uid` = ?,`duration` = ?,`longitude` = ?,`latitude` = ?,`musicId` = ?,`musicTitle` = ?,`uploadUrl` = ?,`token` = ?,`pickCover` = ?,`isFrontCamera` = ?,`srcType` = ?,`args` = ?,`logInfo` = ?,`saveToMedia` = ?,`privateStatus` = ?,`draftPath` = ? WHERE `id` = ?";
            }
        };
    }

    /**
     * Returns the value insertAndReturnId reports for the new row. The entity passed in is not
     * modified, so a caller that needs the stored id must take it from this return value.
     */
    @Override
    public long insert(UgcVideoInfo info) {
        // setTransactionSuccessful() is reached only when the adapter call returns without
        // throwing. endTransaction() in the finally runs on every path, including after an
        // exception, which still propagates to the caller.
        database.beginTransaction();
        try {
            // bind fills all 29 placeholders from info before the statement runs.
            long _result = insertAdapter.insertAndReturnId(info);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * All entities are deleted in one transaction, so either every deletion commits or, if one
     * throws, none do. handleMultiple runs the DELETE once per entity and sums the rows each run
     * removed: three entities whose ids match two existing rows give 2, and no entities give 0.
     */
    @Override
    public int delete(UgcVideoInfo... infos) {
        // Starts at 0 and takes a single addition, so the returned value equals the adapter's
        // total.
        int _opResult = 0;
        database.beginTransaction();
        try {
            // A duplicated entity in infos matches its row on the first run and nothing on the
            // second, so it counts once.
            _opResult += deleteAdapter.handleMultiple(infos);
            database.setTransactionSuccessful();
            return _opResult;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the number of rows the UPDATE changed for info.id, which is 0 when no row has that
     * id. Like insert, a thrown exception leaves the transaction unmarked, so nothing is
     * committed.
     */
    @Override
    public int update(UgcVideoInfo info) {
        int _total = 0;
        database.beginTransaction();
        try {
            // handle binds all 30 arguments from info and runs the statement once.
            _total += updateAdapter.handle(info);
            database.setTransactionSuccessful();
            return _total;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Reads every row into a new list, in whatever order the database returns them, since the
     * SELECT has no ORDER BY. An empty table gives an empty list, not null.
     */
    @Override
    public List<UgcVideoInfo> queryAll() {
        final String _sql = "SELECT * FROM ugc_video_info";
        // The second argument is the number of bind arguments, 0 here; the statement is handed
        // back with release in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The query runs outside any transaction this class opens; rows are read straight from the
        // returned cursor.
        final Cursor _cursor = database.query(_statement);
        try {
            // Indices are looked up by name once before the loop, so reading does not depend on
            // the column order of SELECT *. getColumnIndexOrThrow throws if a named column is
            // missing from the table, and the cursor is still closed by the finally block.
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfCoverPath = _cursor.getColumnIndexOrThrow("coverPath");
            final int _cursorIndexOfVideoLength = _cursor.getColumnIndexOrThrow("videoLength");
            final int _cursorIndexOfCoverLength = _cursor.getColumnIndexOrThrow("coverLength");
            final int _cursorIndexOfUploadVideoLength = _cursor.getColumnIndexOrThrow("uploadVideoLength");
            final int _cursorIndexOfUploadCoverLength = _cursor.getColumnIndexOrThrow("uploadCoverLength");
            final int _cursorIndexOfVideoPath = _cursor.getColumnIndexOrThrow("videoPath");
            final int _cursorIndexOfVideoMd5 = _cursor.getColumnIndexOrThrow("videoMd5");
            final int _cursorIndexOfCoverMd5 = _cursor.getColumnIndexOrThrow("coverMd5");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
            final int _cursorIndexOfHashtag = _cursor.getColumnIndexOrThrow("hashtag");
            final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
            final int _cursorIndexOfFrom = _cursor.getColumnIndexOrThrow("from");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
            final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
            final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
            final int _cursorIndexOfMusicId = _cursor.getColumnIndexOrThrow("musicId");
            final int _cursorIndexOfMusicTitle = _cursor.getColumnIndexOrThrow("musicTitle");
            final int _cursorIndexOfUploadUrl = _cursor.getColumnIndexOrThrow("uploadUrl");
            final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
            final int _cursorIndexOfPickCover = _cursor.getColumnIndexOrThrow("pickCover");
            final int _cursorIndexOfIsFrontCamera = _cursor.getColumnIndexOrThrow("isFrontCamera");
            final int _cursorIndexOfSrcType = _cursor.getColumnIndexOrThrow("srcType");
            final int _cursorIndexOfArgs = _cursor.getColumnIndexOrThrow("args");
            final int _cursorIndexOfLogInfo = _cursor.getColumnIndexOrThrow("logInfo");
            final int _cursorIndexOfSaveToMedia = _cursor.getColumnIndexOrThrow("saveToMedia");
            final int _cursorIndexOfPrivateStatus = _cursor.getColumnIndexOrThrow("privateStatus");
            final int _cursorIndexOfDraftPath = _cursor.getColumnIndexOrThrow("draftPath");
            // getCount gives the row count up front, so the list is sized to hold every row
            // without growing.
            final List<UgcVideoInfo> _result = new ArrayList<UgcVideoInfo>(_cursor.getCount());
            // The cursor starts before the first row, so each row is visited once and the loop
            // body never runs when there are no rows.
            while(_cursor.moveToNext()) {
                final UgcVideoInfo _item;
                _item = new UgcVideoInfo();
                // Each field is set from its own column, mirroring the bind indices used by the
                // insert and update adapters.
                _item.id = _cursor.getLong(_cursorIndexOfId);
                _item.coverPath = _cursor.getString(_cursorIndexOfCoverPath);
                _item.videoLength = _cursor.getLong(_cursorIndexOfVideoLength);
                _item.coverLength = _cursor.getLong(_cursorIndexOfCoverLength);
                _item.uploadVideoLength = _cursor.getLong(_cursorIndexOfUploadVideoLength);
                _item.uploadCoverLength = _cursor.getLong(_cursorIndexOfUploadCoverLength);
                _item.videoPath = _cursor.getString(_cursorIndexOfVideoPath);
                _item.videoMd5 = _cursor.getString(_cursorIndexOfVideoMd5);
                _item.coverMd5 = _cursor.getString(_cursorIndexOfCoverMd5);
                _item.title = _cursor.getString(_cursorIndexOfTitle);
                _item.hashtag = _cursor.getString(_cursorIndexOfHashtag);
                // state and musicId are read with getInt, so they come back as 32-bit values even
                // though they were written with bindLong.
                _item.state = _cursor.getInt(_cursorIndexOfState);
                _item.from = _cursor.getString(_cursorIndexOfFrom);
                _item.uid = _cursor.getString(_cursorIndexOfUid);
                _item.duration = _cursor.getLong(_cursorIndexOfDuration);
                _item.longitude = _cursor.getString(_cursorIndexOfLongitude);
                _item.latitude = _cursor.getString(_cursorIndexOfLatitude);
                _item.musicId = _cursor.getInt(_cursorIndexOfMusicId);
                _item.musicTitle = _cursor.getString(_cursorIndexOfMusicTitle);
                _item.uploadUrl = _cursor.getString(_cursorIndexOfUploadUrl);
                _item.token = _cursor.getString(_cursorIndexOfToken);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfPickCover);
                _item.pickCover = _tmp != 0;
                _item.isFrontCamera = _cursor.getInt(_cursorIndexOfIsFrontCamera);
                _item.srcType = _cursor.getString(_cursorIndexOfSrcType);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfArgs);
                // stringToMap receives the stored text, or null for a NULL column, and its result
                // is assigned to args as is.
                _item.args = argsConverter.stringToMap(_tmp_1);
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfLogInfo);
                // Same pattern for logInfo: the stored text, or null, goes through stringToLogInfo
                // and its result is assigned directly.
                _item.logInfo = logInfoConverter.stringToLogInfo(_tmp_2);
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfSaveToMedia);
                _item.saveToMedia = _tmp_3 != 0;
                _item.privateStatus = _cursor.getString(_cursorIndexOfPrivateStatus);
                _item.draftPath = _cursor.getString(_cursorIndexOfDraftPath);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and _statement.release() is called even when reading a row
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the first row whose id equals the argument, or null when none matches; any further
     * matching rows are ignored.
     */
    @Override
    public UgcVideoInfo query(long id) {
        final String _sql = "SELECT * FROM ugc_video_info WHERE id = ?";
        // 1 is the number of bind arguments and matches the single placeholder in _sql.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // Bind indices are 1-based, as in SQLite, so the id fills the only placeholder.
        _statement.bindLong(_argIndex, id);
        final Cursor _cursor = database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfCoverPath = _cursor.getColumnIndexOrThrow("coverPath");
            final int _cursorIndexOfVideoLength = _cursor.getColumnIndexOrThrow("videoLength");
            final int _cursorIndexOfCoverLength = _cursor.getColumnIndexOrThrow("coverLength");
            final int _cursorIndexOfUploadVideoLength = _cursor.getColumnIndexOrThrow("uploadVideoLength");
            final int _cursorIndexOfUploadCoverLength = _cursor.getColumnIndexOrThrow("uploadCoverLength");
            final int _cursorIndexOfVideoPath = _cursor.getColumnIndexOrThrow("videoPath");
            final int _cursorIndexOfVideoMd5 = _cursor.getColumnIndexOrThrow("videoMd5");
            final int _cursorIndexOfCoverMd5 = _cursor.getColumnIndexOrThrow("coverMd5");
            final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
            final int _cursorIndexOfHashtag = _cursor.getColumnIndexOrThrow("hashtag");
            final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
            final int _cursorIndexOfFrom = _cursor.getColumnIndexOrThrow("from");
            final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
            final int _cursorIndexOfLongitude = _cursor.getColumnIndexOrThrow("longitude");
            final int _cursorIndexOfLatitude = _cursor.getColumnIndexOrThrow("latitude");
            final int _cursorIndexOfMusicId = _cursor.getColumnIndexOrThrow("musicId");
            final int _cursorIndexOfMusicTitle = _cursor.getColumnIndexOrThrow("musicTitle");
            final int _cursorIndexOfUploadUrl = _cursor.getColumnIndexOrThrow("uploadUrl");
            final int _cursorIndexOfToken = _cursor.getColumnIndexOrThrow("token");
            final int _cursorIndexOfPickCover = _cursor.getColumnIndexOrThrow("pickCover");
            final int _cursorIndexOfIsFrontCamera = _cursor.getColumnIndexOrThrow("isFrontCamera");
            final int _cursorIndexOfSrcType = _cursor.getColumnIndexOrThrow("srcType");
            final int _cursorIndexOfArgs = _cursor.getColumnIndexOrThrow("args");
            final int _cursorIndexOfLogInfo = _cursor.getColumnIndexOrThrow("logInfo");
            final int _cursorIndexOfSaveToMedia = _cursor.getColumnIndexOrThrow("saveToMedia");
            final int _cursorIndexOfPrivateStatus = _cursor.getColumnIndexOrThrow("privateStatus");
            final int _cursorIndexOfDraftPath = _cursor.getColumnIndexOrThrow("draftPath");
            final UgcVideoInfo _result;
            // moveToFirst returns false on an empty result, which leads to the null branch rather
            // than an object with default field values.
            if(_cursor.moveToFirst()) {
                _result = new UgcVideoInfo();
                // The field mapping is the same as in queryAll; a change to one must be made in
                // the other too.
                _result.id = _cursor.getLong(_cursorIndexOfId);
                _result.coverPath = _cursor.getString(_cursorIndexOfCoverPath);
                _result.videoLength = _cursor.getLong(_cursorIndexOfVideoLength);
                _result.coverLength = _cursor.getLong(_cursorIndexOfCoverLength);
                _result.uploadVideoLength = _cursor.getLong(_cursorIndexOfUploadVideoLength);
                _result.uploadCoverLength = _cursor.getLong(_cursorIndexOfUploadCoverLength);
                _result.videoPath = _cursor.getString(_cursorIndexOfVideoPath);
                _result.videoMd5 = _cursor.getString(_cursorIndexOfVideoMd5);
                _result.coverMd5 = _cursor.getString(_cursorIndexOfCoverMd5);
                _result.title = _cursor.getString(_cursorIndexOfTitle);
                _result.hashtag = _cursor.getString(_cursorIndexOfHashtag);
                _result.state = _cursor.getInt(_cursorIndexOfState);
                _result.from = _cursor.getString(_cursorIndexOfFrom);
                _result.uid = _cursor.getString(_cursorIndexOfUid);
                _result.duration = _cursor.getLong(_cursorIndexOfDuration);
                _result.longitude = _cursor.getString(_cursorIndexOfLongitude);
                _result.latitude = _cursor.getString(_cursorIndexOfLatitude);
                _result.musicId = _cursor.getInt(_cursorIndexOfMusicId);
                _result.musicTitle = _cursor.getString(_cursorIndexOfMusicTitle);
                _result.uploadUrl = _cursor.getString(_cursorIndexOfUploadUrl);
                _result.token = _cursor.getString(_cursorIndexOfToken);
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfPickCover);
                _result.pickCover = _tmp != 0;
                _result.isFrontCamera = _cursor.getInt(_cursorIndexOfIsFrontCamera);
                _result.srcType = _cursor.getString(_cursorIndexOfSrcType);
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfArgs);
                _result.args = argsConverter.stringToMap(_tmp_1);
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfLogInfo);
                _result.logInfo = logInfoConverter.stringToLogInfo(_tmp_2);
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfSaveToMedia);
                _result.saveToMedia = _tmp_3 != 0;
                _result.privateStatus = _cursor.getString(_cursorIndexOfPrivateStatus);
                _result.draftPath = _cursor.getString(_cursorIndexOfDraftPath);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Closed in finally as in queryAll, so the cursor is closed and the statement released
            // even when a column lookup or a converter throws.
            _cursor.close();
            _statement.release();
        }
    }
}
