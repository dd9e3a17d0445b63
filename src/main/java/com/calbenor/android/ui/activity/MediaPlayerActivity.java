/*
 * Plays a single video given by an intent, either from the first ClipData item of a send or
 * send-to action or from the intent data for any other action. With no uri it leaves at once
 * through onBackPressed. Otherwise it builds a VideoView with a MediaController inside the
 * container and starts playback, titled with the file name taken from the uri. Analytics record an
 * entrance label before the layout is set, a page start on each resume and a page end on each
 * pause, and onDestroy stops and frees the player.
 */
package com.calbenor.android.ui.activity;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.vaka.video.R;
import com.calbenor.android.base.common.BaseActivity;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.badge.AnalyticsManager;

import java.util.HashMap;
import java.util.Map;

public class MediaPlayerActivity  extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "MediaPlayerActivity";

    private Uri videoUri;
    private ImageView backButton;
    private FrameLayout container;
    private VideoView videoView;
    private TextView titleView;
    /**
     * Holds the intent action read by resolveVideoUri, reused as a page-view parameter.
     */
    private String action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both calls run before super.onCreate; reportEntrance needs only getIntent, not the
        // views.
        setFullScreen();
        reportEntrance();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_player_layout);


        if (resolveVideoUri()) {
            initViews();
            startPlayback();
        } else {
            // Without a uri the views are never set up and videoView stays null, which the
            // onDestroy check relies on.
            onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        logPageShow();
    }

    @Override
    protected void onPause() {
        super.onPause();
        logPageHide();
    }

    /**
     * Resolves videoUri and action from the intent and reports whether a uri was found. A null
     * action falls through to getData().
     */
    private boolean resolveVideoUri() {
        final Intent intent = getIntent();
        if (intent != null) {
            action = intent.getAction();
            if (Intent.ACTION_SEND.equalsIgnoreCase(action)
                    || Intent.ACTION_SENDTO.equalsIgnoreCase(action)) {
                final ClipData clipData = intent.getClipData();
                if (clipData != null && clipData.getItemCount() > 0) {
                    final ClipData.Item item = clipData.getItemAt(0);
                    if (item != null) {
                        videoUri = item.getUri();
                    }
                }
            } else {
                videoUri = intent.getData();
            }
        }

        return videoUri != null;
    }

    private void initViews() {
        container = (FrameLayout) findViewById(R.id.fl_container);

        titleView = (TextView) findViewById(com.ali.android.R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);
    }

    private void startPlayback() {
        final String title = getFileName(videoUri);
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        // The VideoView is built in code and added with full width, wrapped height and vertical
        // centering, so the video sits in the middle of the container.
        videoView = new VideoView(this);
        final FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        container.addView(videoView, params);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);

        // stopPlayback runs on a view that is new and has not played anything yet, right before
        // the uri is set and playback starts.
        videoView.stopPlayback();
        videoView.setVideoURI(videoUri);
        videoView.start();
    }

    /**
     * Takes the uri's last path segment and, if that still holds a slash that is not its last
     * character, keeps only the part after it; for example "Movies/clip.mp4" gives "clip.mp4",
     * while "dir/" is returned unchanged. The result may be null or empty, and the caller then
     * keeps the layout's title.
     */
    private static String getFileName(Uri uri) {
        String path = uri.getLastPathSegment();

        if (!TextUtils.isEmpty(path)) {
            int slash = path.lastIndexOf("/");
            if (slash >= 0 && slash < path.length() - 1) {
                path = path.substring(slash + 1);
            }
        }
        return path;
    }

    @Override
    protected void onDestroy() {
        // videoView is null when no uri was resolved, so this cleanup runs only after
        // startPlayback, and container is always set by then.
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.suspend();
            container.removeAllViews();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            onBackPressed();
        }
    }

    private void logPageShow() {
        LogDispatcher.logPageStart(buildPvLogInfo());
    }

    private void logPageHide() {
        LogDispatcher.logPageEnd(buildPvLogInfo());
    }

    /**
     * A new PvLogInfo is built for each start and end event; String.valueOf turns a null uri into
     * the text "null" instead of failing.
     */
    private PvLogInfo buildPvLogInfo() {
        PvLogInfo logInfo = new PvLogInfo();
        logInfo.setPage("media_player");
        logInfo.addParam("video_uri", String.valueOf(videoUri));
        logInfo.addParam("action", action);
        return logInfo;
    }

    private void reportEntrance() {
        Map<String, String> map = new HashMap<>();
        map.put("entrance", getEntrance());
        AnalyticsManager.getInstance().report(map);
    }

    /**
     * Reads the action straight from the intent because reportEntrance runs before resolveVideoUri
     * has filled the action field.
     */
    private String getEntrance() {
        String entrance = getIntent().getAction();
        // Exact match here, while resolveVideoUri ignores case, so the entrance and the uri
        // source can disagree for mixed-case actions.
        if (Intent.ACTION_SEND.equals(entrance) || Intent.ACTION_SENDTO.equals(entrance)) {
            return "video_share";
        }
        return "video_player";
    }
}
