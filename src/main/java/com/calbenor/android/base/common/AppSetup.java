/*
 * Registers with AppHolder the callbacks the base layer uses to read login state, user id, log
 * parameters and the server domain. Each callback delegates at call time to the user and config
 * managers or to LogArgs. initialize must run before the base layer asks for any of these values.
 */
package com.calbenor.android.base.common;

import android.app.Application;
import android.text.TextUtils;

import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.core.manager.config.ConfigManager;
import com.calbenor.android.entity.setting.OnlineConfigResponse;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.BaseInterface;

import java.util.Map;

import okhttp3.HttpUrl;

public class AppSetup {

    public static void initialize(Application application) {
        AppHolder.init(application, new BaseInterface() {

            @Override
            public boolean isUserLogined() {
                return UserManager.checkSessionValid();
            }

            @Override
            public String getUserId() {
                return UserManager.getCurrentUid();
            }

            @Override
            public Map<String, String> getLogRegArgs() {
                return LogArgs.buildRegLogArgs();
            }

            @Override
            public Map<String, String> getLogArgs() {
                return LogArgs.buildLogArgs();
            }

            @Override
            public String getDomain() {
                // Returns the configured domain only when online config is loaded, the domain is
                // non-empty and OkHttp can parse it as an http or https URL; otherwise it returns
                // null. For example, "example.com" without a scheme parses to null and is
                // rejected.
                OnlineConfigResponse.OnlineData onlineData = ConfigManager.getCurrentData();
                if (onlineData != null) {
                    String domain = onlineData.getDomain();
                    if (TextUtils.isEmpty(domain)) {
                        return null;
                    }
                    if (HttpUrl.parse(domain) == null) {
                        return null;
                    }
                    return domain;
                }

                return null;
            }
        });
    }
}
