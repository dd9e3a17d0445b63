/*
 * Holds a paster list response on the shared base model: a next value and a list of paster
 * entries.
 */
package com.ali.android.record.bean;

import com.calbenor.base.network.apimodel.base.BaseApiModel;

import java.io.Serializable;
import java.util.List;

public class PasterResponse extends BaseApiModel implements Serializable {

    private static final long serialVersionUID = 3286649502563762321L;
    public int next;
    public List<PasterInfo> data;

}
