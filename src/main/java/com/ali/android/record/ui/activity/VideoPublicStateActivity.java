/*
 * Lets the user choose between two states, 1 and 2, marks the current one with an icon, and
 * returns the choice to the caller. The starting state comes from the key_state extra. Tapping
 * either row sets state, refreshes the icons, and finishes with RESULT_OK and key_state. Back
 * closes the screen without setting a result.
 */
package com.ali.android.record.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.ali.android.R;

public class VideoPublicStateActivity extends FullScreenBaseFragmentActivity implements View.OnClickListener {

    private View publicView, privateView;
    private ImageView publicIcon, privateIcon;
    private ImageView backButton;
    private int state = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video_public_state);
        publicIcon = (ImageView) findViewById(R.id.iv_public);
        privateIcon = (ImageView) findViewById(R.id.iv_private);
        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
        publicView = findViewById(R.id.rl_public);
        publicView.setOnClickListener(this);
        privateView = findViewById(R.id.rl_private);
        privateView.setOnClickListener(this);
        Intent intent = getIntent();
        if (intent != null) {
            // getIntExtra falls back to 1 when the extra is absent.
            state = intent.getIntExtra("key_state", 1);
        }
        updateStateIcons(state);
    }

    private void updateStateIcons(int state) {
        // Only 2 shows the second icon; any other value, such as 0 or 3, shows the first.
        if (state == 2) {
            publicIcon.setVisibility(View.GONE);
            privateIcon.setVisibility(View.VISIBLE);
        } else {
            publicIcon.setVisibility(View.VISIBLE);
            privateIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == publicView) {
            state = 1;
            updateStateIcons(state);
            updateStateIcons(state);
            Intent intent = new Intent();
            intent.putExtra("key_state", state);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (view == privateView) {
            state = 2;
            updateStateIcons(state);
            Intent intent = new Intent();
            intent.putExtra("key_state", state);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (view == backButton) {
            // No setResult is called here, so the caller receives Android's default
            // RESULT_CANCELED with no data.
            finish();
        }
    }
}
