package com.calbenor.android.ui.ugc.userinfo;

import static org.junit.Assert.assertTrue;

import com.calbenor.android.Idle;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.user.ServerCardModel;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;

/**
 * Signs in as a new third-party user the way UserLoginManager.loginToServer does once the
 * platform's sign-in (not runnable here) has handed back its account.
 */
public final class SignIn {
    private SignIn() {
    }

    public static void asNewUser(String openId) {
        final Object[] result = new Object[1];
        MGHttpManager.getInstance().thirdLogin(openId, "google", "token-" + openId, null, null,
                new MGHttpCallback<BaseDataApiModel<ServerCardModel>>() {
                    @Override
                    public void onResponseFail(Throwable throwable) {
                        result[0] = throwable;
                    }

                    @Override
                    public void handleResponse(BaseDataApiModel<ServerCardModel> model) {
                        UserManager.login(model.getData().getUser());
                        result[0] = model;
                    }
                });
        assertTrue(Idle.until(() -> result[0] != null));
        assertTrue(String.valueOf(result[0]), UserManager.checkLoginValid());
    }
}
