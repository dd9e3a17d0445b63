/*
 * Room data-access interface for the shared_video_info table that looks up a row by its vId column
 * and inserts new rows, returning the new row id.
 */
package com.ali.android.record.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

import com.ali.android.record.bean.SharedVideoInfo;

@Dao
public interface SharedVideoDao {

    @Query("SELECT * FROM shared_video_info WHERE vId = :vid")
    SharedVideoInfo query(String vid);

    @Insert
    long insert(SharedVideoInfo sharedVideoInfo);

}
