/*
 * Hosts a TestFragment as the activity's whole content, swapping a fresh instance into the root
 * content view on every onCreate call.
 */
package com.calbenor.android.test.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.calbenor.android.test.fragment.TestFragment;

public class TestActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new TestFragment()).commit();
    }
}
