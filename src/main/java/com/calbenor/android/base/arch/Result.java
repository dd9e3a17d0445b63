/*
 * Holds either a value or an error; getOrThrow turns the error, or a missing value, into a thrown
 * Throwable.
 */
package com.calbenor.android.base.arch;

public class Result<T> {
    private final T value;
    private final Throwable error;

    public static <T> Result<T> success(T value) {
        return new Result<>(value);
    }

    public static <T> Result<T> failure(Throwable error) {
        return new Result<>(error);
    }

    private Result(T value) {
        this.error = null;
        this.value = value;
    }

    private Result(Throwable error) {
        this.error = error;
        this.value = null;
    }

    public T getOrThrow() throws Throwable {
        if (error != null) {
            throw error;
        }

        // So success(null) behaves like a failure, and callers never get null back.
        if (value == null) {
            throw new Throwable("result is null");
        }

        return value;
    }

}
