/*
 * Loads a user's detail by id as a UseCase that reports a single Result to its callback. It skips
 * the request when the use case is already cancelled, asks MGHttpManager for the user detail, and
 * maps the response to success with the contained user, or to failure when the request fails or
 * the response carries no data.
 */
package com.calbenor.android.ui.ugc.userinfo.userdetail;

import com.calbenor.android.base.arch.ICallback;
import com.calbenor.android.base.arch.Result;
import com.calbenor.android.base.arch.UseCase;
import com.calbenor.android.entity.user.ServerCardModel;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;

public class UserDetailLoader extends UseCase<User, String> {
    @Override
    protected void run(String id, ICallback<User> callback) {
        if (isCancelled()) {
            return;
        }

        MGHttpManager.getInstance().fetchUserDetail(id, new MGHttpCallback() {
            @Override
            public void handleResponse(Object object) {
                // The response object is cast to the ServerCardModel wrapper; the user is taken
                // from its data.
                onUserDataResponse((BaseDataApiModel<ServerCardModel>) object);
            }

            @Override
            public void onResponseFail(Throwable throwable) {
                if (callback != null) {
                    callback.onResult(Result.failure(throwable));
                }
            }

            public void onUserDataResponse(BaseDataApiModel<ServerCardModel> dataApiModel) {
                // A response whose data is null becomes a failure with the message "response is
                // null" instead of a success with no user.
                if (dataApiModel.getData() != null) {
                    User user = dataApiModel.getData().getUser();
                    if (callback != null) {
                        callback.onResult(Result.success(user));
                    }
                } else {
                    if (callback != null) {
                        callback.onResult(Result.failure(new Throwable("response is null")));
                    }
                }
            }
        });
    }
}
