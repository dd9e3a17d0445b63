/*
 * Holds a background-music category response on the shared base model; the category list sits one
 * level down, so callers read data.categoryList.
 */
package com.ali.android.record.bean;

import com.calbenor.base.network.apimodel.base.BaseApiModel;

import java.io.Serializable;
import java.util.List;

public class OnlineMusicTagResponse extends BaseApiModel implements Serializable {
    private static final long serialVersionUID = -7724014064175494300L;
    public BGMCategoryList data;

    public static class BGMCategoryList implements Serializable {
        public List<BgMusicTag> categoryList;
    }
}
