/*
 * API response model that adds music search data and a next value to the status inherited from
 * BaseApiModel.
 */
package com.ali.android.record.bean;

import com.calbenor.base.network.apimodel.base.BaseApiModel;

import java.io.Serializable;

public class SearchMusicResponse extends BaseApiModel implements Serializable {

    private static final long serialVersionUID = -6346243540734286720L;

    public MusicDataResponse data;
    public int next;

    /**
     * data is printed through MusicDataResponse's own toString, or as null.
     */
    @Override
    public String toString() {
        return "SearchMusicResponse{" +
                "status=" + status +
                ", next=" + next +
                ", data=" + data +
                '}';
    }

}
