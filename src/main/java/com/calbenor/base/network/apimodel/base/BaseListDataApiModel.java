/*
 * A response envelope whose data is a typed list, exposed both as a public field and through
 * accessors; it is null until set.
 */
package com.calbenor.base.network.apimodel.base;

import java.util.List;

/**
 * The envelope with a "data" list; paging comes in header.
 */
public class BaseListDataApiModel<T> extends BaseApiModel {
    private static final long serialVersionUID = -5163215472474046930L;

    public List<T> data;

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }
}
