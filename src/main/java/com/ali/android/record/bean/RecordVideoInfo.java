/*
 * Serializable description of a recording, covering music, video clips, gaps, pasters, speed,
 * filter and brightness, converted to and from JSON with fastjson through the two static helpers.
 */
package com.ali.android.record.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.garbeto.media.facade.record.VideoClip;

import java.io.Serializable;
import java.util.List;

public class RecordVideoInfo implements Serializable {

    public String musicTitle;
    public String musicThumbnailPath;
    public String aacFilePath;
    public String musicPath;
    public List<VideoClip> videoClips;
    public List<Long> gapList;
    public String topicTitle;
    public long musicStartTime;
    public float speed;
    public int musicId;
    public int musicTabId;
    public List<PasterDescriptor> pasters;
    public int filter;
    public int brightness;

    /**
     * fastjson writes the public fields, including each VideoClip and PasterDescriptor in the
     * lists, so those element types must map to JSON for fromJson to rebuild them.
     */
    public static String toJson(RecordVideoInfo recordVideoInfo) {
        return JSON.toJSONString(recordVideoInfo);
    }

    public static RecordVideoInfo fromJson(String recordInfoJson) {
        RecordVideoInfo recordVideoInfo = null;
        try {
            recordVideoInfo = JSONObject.parseObject(recordInfoJson, RecordVideoInfo.class);
        } catch (Exception e) {
            // unparsable input yields null
        }
        return recordVideoInfo;
    }

}
