/*
 * Lists the image filters, each pairing a lookup bitmap path with an integer index, and maps an
 * index back to its filter.
 */
package com.garbeto.media.constant;

import com.garbeto.media.annotation.GarbeToAPI;

@GarbeToAPI(tips = "refactor !!!!")
public enum FilterType {

    NONE("", 0),
    GIRL("lookup/girl.bmp", 1),
    LOLITA("lookup/lolita.bmp", 2),
    JAPAN("lookup/japan.bmp", 3),
    OLDTIME("lookup/oldtime.bmp", 4),
    BLUE("lookup/blue.bmp", 5),
    LIVELY("lookup/lively.bmp", 6),
    DELICACY("lookup/delicacy.bmp", 7),
    CITY("lookup/city.bmp", 8),
    GREY("lookup/grey.bmp", 9),
    COLORFUL("lookup/colorful.bmp", 10),
    BRIGHT("lookup/bright.bmp", 11),
    VIVID("lookup/vivid.bmp", 1000);

    private String mPath;
    private int mIndex;

    FilterType(String path, int index) {
        this.mPath = path;
        mIndex = index;
    }

    public String getPath() {
        return mPath;
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Scans values() in declaration order and returns the first filter whose index matches, or
     * null when none does. For example, fromIndex(12) returns null because the indices jump from
     * 11 to 1000, so callers must handle null.
     */
    public static FilterType fromIndex(int index) {
        for (FilterType type : FilterType.values()) {
            if (type.getIndex() == index) {
                return type;
            }
        }
        return null;
    }
}
