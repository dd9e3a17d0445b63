/*
 * Reports how an authorization attempt ended: succeeded, failed with an error, or was cancelled.
 */
package com.calbenor.android.core.manager.user;

public interface IUserAuthorizeCallback {

  void onSuccess();

  void onFailed(Throwable error);

  void onCancel();

}
