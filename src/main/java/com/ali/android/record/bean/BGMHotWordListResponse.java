/*
 * Holds the hot search keyword list from the server: the response wraps a data object whose list
 * holds one entry per keyword, each with a numeric id and the keyword text.
 */
package com.ali.android.record.bean;

import com.calbenor.base.network.apimodel.base.BaseApiModel;

import java.io.Serializable;
import java.util.List;

/**
 * 热门搜索词返回结构
 */
public class BGMHotWordListResponse extends BaseApiModel implements Serializable {

    public BGMHotWordData data;

    public static class BGMHotWordData implements Serializable {
        /**
         * 返回搜索关键词
         */
        public List<BGMHotWordInfo> hotSearchKeywords;
    }

    public static class BGMHotWordInfo implements Serializable{
        public int id;
        /**
         * 热搜词内容
         */
        public String searchKeyword;
    }

}
