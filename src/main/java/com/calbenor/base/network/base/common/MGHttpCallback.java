package com.calbenor.base.network.base.common;

/**
 * Callback for the result of an API call.
 */
public interface MGHttpCallback<T> {

    /**
     * Receives the throwable describing why the call failed.
     */
    void onResponseFail(Throwable throwable);

    void handleResponse(T t);
}
