/*
 * Retrofit callback that parses a successful string body into responseClass with fastjson and
 * hands the result to callback. HTTP error codes, parse errors and network failures all go to
 * onResponseFail. Both fields are assigned directly, and a null callback drops every outcome.
 */
package com.calbenor.base.network.base;

import com.alibaba.fastjson.JSON;
import com.calbenor.base.network.base.common.MGException;
import com.calbenor.base.network.base.common.MGHttpCallback;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class TypedResponseCallback implements Callback<String> {
    Class responseClass;
    MGHttpCallback callback;

    @Override public void onResponse(Call<String> call, Response<String> response) {
        if (callback != null) {
            try {
                if (!response.isSuccessful()) {
                    // Thrown so that HTTP errors reach onResponseFail through the same catch as
                    // parse failures.
                    throw new MGException(response.code(), response.message());
                }
                String body = response.body();
                Object obj = JSON.parseObject(body, responseClass);
                callback.handleResponse(obj);
            } catch (Exception e) {
                callback.onResponseFail(e);
            }
        }
    }

    @Override public void onFailure(Call<String> call, Throwable t) {
        if (callback != null) {
            callback.onResponseFail(t);
        }
    }
}
