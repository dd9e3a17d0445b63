/*
 * A response envelope holding one typed data value, reachable both as the public field and through
 * the accessors.
 */
package com.calbenor.base.network.apimodel.base;

/**
 * The envelope with one "data" value.
 */
public class BaseDataApiModel<T> extends BaseApiModel {
    private static final long serialVersionUID = 3466412052436305614L;

    public T data;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
