/*
 * Room data-access interface for ugc_video_info rows. It fetches one row by id or all rows and
 * inserts a row, returning its row id. It also updates one row or deletes any number of them, with
 * update and delete each returning how many rows they changed.
 */
package com.ali.android.record.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.ali.android.record.bean.UgcVideoInfo;

import java.util.List;

@Dao
public interface UgcVideoInfoDao {

    @Query("SELECT * FROM ugc_video_info WHERE id = :id")
    UgcVideoInfo query(long id);

    @Query("SELECT * FROM ugc_video_info")
    List<UgcVideoInfo> queryAll();

    @Insert
    long insert(UgcVideoInfo uploadVideo);

    @Update
    int update(UgcVideoInfo uploadVideo);

    @Delete
    int delete(UgcVideoInfo... uploadVideos);

}
