/*
 * Implements SharedVideoDao over a RoomDatabase by mapping SharedVideoInfo fields by hand to the
 * columns id, vId, ts and extra. The constructor builds one insertion adapter that holds the
 * INSERT statement and its binding, and insert runs it inside a transaction. query binds the vId
 * argument, reads the first matching row into a new object, and then closes the cursor and
 * releases the pooled statement.
 */
package com.ali.android.record.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.ali.android.record.bean.SharedVideoInfo;

public class SharedVideoDaoImpl implements SharedVideoDao {
  private final RoomDatabase __db;
  private final EntityInsertionAdapter __insertionAdapterOfSharedVideoInfo;

  public SharedVideoDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSharedVideoInfo = new EntityInsertionAdapter<SharedVideoInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL instead of 0 for id, so an object whose recordId is still 0
        // does not write an id of 0; OR ABORT makes a constraint violation fail the statement.
        return "INSERT OR ABORT INTO `shared_video_info`(`id`,`vId`,`ts`,`extra`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SharedVideoInfo value) {
        // Bind indexes 1 to 4 must follow the column order in the INSERT above; null strings need
        // bindNull.
        stmt.bindLong(1, value.recordId);
        if (value.videoId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.videoId);
        }
        stmt.bindLong(3, value.timestamp);
        if (value.extra == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.extra);
        }
      }
    };
  }

  @Override
  public long insert(SharedVideoInfo sharedVideoInfo) {
    // endTransaction in the finally block commits only if setTransactionSuccessful was reached, so
    // an exception from the insert rolls the transaction back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfSharedVideoInfo.insertAndReturnId(sharedVideoInfo);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public SharedVideoInfo query(String vid) {
    final String _sql = "SELECT * FROM shared_video_info WHERE vId = ?";
    // Takes a pooled statement with one argument slot; it must be released in the finally block
    // below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null vid binds NULL, and vId = NULL is never true in SQL, so the query then matches
    // nothing and returns null.
    if (vid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, vid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRecordId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfVideoId = _cursor.getColumnIndexOrThrow("vId");
      final int _cursorIndexOfTimestamp = _cursor.getColumnIndexOrThrow("ts");
      final int _cursorIndexOfExtra = _cursor.getColumnIndexOrThrow("extra");
      final SharedVideoInfo _result;
      // Only the first row is read; if several rows share the vId, the rest are ignored, and if
      // none match, the result is null.
      if(_cursor.moveToFirst()) {
        _result = new SharedVideoInfo();
        _result.recordId = _cursor.getLong(_cursorIndexOfRecordId);
        _result.videoId = _cursor.getString(_cursorIndexOfVideoId);
        _result.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.extra = _cursor.getString(_cursorIndexOfExtra);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
