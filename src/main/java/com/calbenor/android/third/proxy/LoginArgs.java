/*
 * Wraps an Intent as a typed view of login extras. The Context constructor targets
 * ThirdPlatformProxyActivity so callers can fill in the platform, type and sign-in intent. The
 * Intent constructor reads those values back on the receiving side. Each setter writes under a
 * fixed key, and the matching getter reads the same key.
 */
package com.calbenor.android.third.proxy;

import android.content.Context;
import android.content.Intent;

import com.calbenor.android.third.PlatformFactory;

public class LoginArgs {
    private Intent intent;

    public LoginArgs(Context context) {
        this.intent = new Intent(context, ThirdPlatformProxyActivity.class);
    }

    public LoginArgs(Intent intent) {
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setPlatform(PlatformFactory.Platform platform) {
        intent.putExtra("platform", platform);
    }

    public void setType(String type) {
        intent.putExtra("type", type);
    }

    public void setSignIntent(Intent signIntent) {
        intent.putExtra("signIntent", signIntent);
    }


    public PlatformFactory.Platform getPlatform() {
        return (PlatformFactory.Platform)intent.getSerializableExtra("platform");
    }


    public String getType() {
        return intent.getStringExtra("type");
    }

    public Intent getSignIntent() {
        return (Intent) intent.getParcelableExtra("signIntent");
    }
}
