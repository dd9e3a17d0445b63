/*
 * Holds two music lists, search results and recommendations, and its toString prints both lists.
 */
package com.ali.android.record.bean;

import java.io.Serializable;
import java.util.List;

public class MusicDataResponse implements Serializable {

    private static final long serialVersionUID = -6958024349337554722L;

    @Override
    public String toString() {
        return "MusicDataResponse{" +
                "search=" + search +
                ", recommend=" + recommend +
                '}';
    }

    public List<MusicInfo> search;
    public List<MusicInfo> recommend;

}
