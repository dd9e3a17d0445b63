/*
 * Room type converter that turns a String-to-String map into fastjson JSON text and back. In
 * either direction, any Throwable is printed and null is returned, so a value that fails to
 * convert becomes a null field.
 */
package com.ali.android.record.dao.converter;

import android.arch.persistence.room.TypeConverter;

import com.alibaba.fastjson.JSON;

import java.util.Map;

public class MapConverter {

    @TypeConverter
    public Map<String, String> stringToMap(String data) {
        try {
            return JSON.parseObject(data, Map.class);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    @TypeConverter
    public String mapToString(Map<String, String> data) {

        try {
            return JSON.toJSONString(data);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }

    }

}
