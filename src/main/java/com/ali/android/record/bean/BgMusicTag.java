/*
 * Holds one background-music category entry: its numeric category id, display name, image URL and
 * Arabic name.
 */
package com.ali.android.record.bean;

import java.io.Serializable;

public class BgMusicTag implements Serializable {

    private static final long serialVersionUID = -3670660451281074465L;

    public int categoryId;
    public String name;
    public String imgUrl;
    public String arabicName;
}
