/*
 * Wraps a login outcome: wrap stores a value with cancelled left false, while cancelled() builds
 * an instance with no value and the flag set.
 */
package com.calbenor.android.third.auth;

/**
 * 用户操作登录的结控制器
 * @param <T>
 */
public class AuthOutcome<T> {
    T value;
    boolean cancelled;

    public static <T> AuthOutcome<T> wrap(T data) {
        AuthOutcome<T> outcome = new AuthOutcome<T>();
        outcome.value = data;
        return outcome;
    }

    public static <T> AuthOutcome<T> cancelled() {
        AuthOutcome<T> outcome = new AuthOutcome<T>();
        outcome.cancelled = true;
        return outcome;
    }
}
