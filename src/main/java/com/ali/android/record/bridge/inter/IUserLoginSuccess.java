/*
 * One notification without arguments; it carries no user data.
 */
package com.ali.android.record.bridge.inter;

public interface IUserLoginSuccess {

    void onLoginSuccess();
}
