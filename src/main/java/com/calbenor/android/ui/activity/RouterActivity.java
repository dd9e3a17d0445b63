/*
 * Has no UI of its own: it passes the intent it was started with to Router, using the application
 * context, and then finishes inside onCreate.
 */
package com.calbenor.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.calbenor.android.base.router.Router;

public class RouterActivity extends Activity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        routeIntent(getIntent());
        finish();
    }

    private void routeIntent(Intent intent) {
        Router.route(getApplicationContext(), intent);
    }
}
