/*
 * Host activity that runs one platform login. onCreate reads the platform from its launch intent,
 * creates the matching handler and starts it. onActivityResult forwards the result to the handler
 * and finishes the activity, and onDestroy calls the handler's destroy. Zero-duration transitions
 * on entry and on finish keep the activity from animating.
 */
package com.calbenor.android.third.proxy;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.calbenor.android.base.common.BaseFragmentActivity;
import com.calbenor.android.third.PlatformFactory;
import com.calbenor.android.third.proxy.platform.FacebookLoginHandler;
import com.calbenor.android.third.proxy.platform.GoogleLoginHandler;
import com.calbenor.android.third.proxy.platform.TwitterLoginHandler;

public class ThirdPlatformProxyActivity extends BaseFragmentActivity {


    private BasePlatformLogin handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(0,0);

        LoginArgs args = new LoginArgs(getIntent());
        setupPlatform(args);
        handler.start();
    }

    private void setupPlatform(LoginArgs args) {
        PlatformFactory.Platform platform = args.getPlatform();
        // Only GOOGLE, TWITTER and FACEBOOK assign a handler, and onCreate, onActivityResult and
        // onDestroy all call into it.
        switch (platform) {
            case GOOGLE:
            {
                handler = new GoogleLoginHandler(this);
                break;
            }
            case TWITTER:
            {
                handler = new TwitterLoginHandler(this);
                break;
            }
            case FACEBOOK:
            {
                handler =  new FacebookLoginHandler(this);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handler.handleActivityResult(requestCode, resultCode, data);
        // Finishing here ends the activity even if the handler reported nothing; its destroy then
        // sends a cancel, which BasePlatformLogin drops if a result was already posted.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.destroy();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
