// Plain stand-in for Twitter Kit's call result.
package com.twitter.sdk.android.core;

public class Result<T> {
    /**
     * Only data is kept here; Twitter Kit's Result also carries the HTTP response.
     */
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
