package com.ali.android.record.bean;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity(tableName = "shared_video_info")
public class SharedVideoInfo {
    /**
     * Room generates the id on insert while the field is 0.
     */
    @PrimaryKey(autoGenerate = true)
    public long recordId;

    /**
     * The column names (vId, ts, extra) differ from the field names. Renaming a field keeps its
     * column, but changing a column name changes the schema.
     */
    @ColumnInfo(name = "vId")
    public String videoId;

    @ColumnInfo(name = "ts")
    public long timestamp;

    @ColumnInfo(name = "extra")
    public String extra = "";
}
