/*
 * Room type converter that stores a BaseLogInfo as fastjson JSON text and reads it back. In either
 * direction, any Throwable is printed and the method returns null instead of throwing.
 */
package com.ali.android.record.dao.converter;

import android.arch.persistence.room.TypeConverter;

import com.alibaba.fastjson.JSON;
import com.calbenor.base.analytics.BaseLogInfo;

public class BaseLogInfoConverter {

    @TypeConverter
    public BaseLogInfo stringToLogInfo(String data) {
        try {
            return JSON.parseObject(data, BaseLogInfo.class);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    @TypeConverter
    public String logInfoToString(BaseLogInfo info) {

        try {
            return JSON.toJSONString(info);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }

    }
}
