/*
 * Developer screen, opened from the about page, whose controls write global flags held elsewhere:
 * debug mode, log output, file logging, a density runtime flag, test or online server, and a fixed
 * recording bitrate. Each control shows the current value where one is read, then writes straight
 * back to AppHolder, DebugLog, FileLogWriter, RunTime, ServerUrls or VideoSizeUtil. The debug-mode
 * and server switches also log the user out, and their messages ask for a restart. initCheckBoxes
 * looks up the bitrate bar and label that initBitrate then configures, so the two must run in that
 * order.
 */
package com.calbenor.android.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ali.android.record.utils.VideoSizeUtil;
import com.alibaba.vaka.video.R;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.ui.widgets.header.HeaderView;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.common.AppStorage;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.util.ActivityUtils;
import com.calbenor.base.util.ScreenUtils;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.log.FileLogWriter;

public class DebugActivity extends Activity {

    private SeekBar bitrateSeekBar;
    private TextView bitrateValueView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        initHeader();
        initCheckBoxes();
        initBitrate();
    }

    private void initHeader() {
        HeaderView headerView = findViewById(R.id.title_bar);
        headerView.setBackClickListener((v) -> onBackClick(v));
        headerView.setTitle("Debug");
    }

    private void onBackClick(View v) {
        finish();
    }

    private void initCheckBoxes() {
        CheckBox cbDebug = findViewById(R.id.cb_debug);
        cbDebug.setChecked(AppHolder.isDebug());
        cbDebug.setOnCheckedChangeListener((view, isChecked) -> onDebugToggled(view, isChecked));

        CheckBox cbLog = findViewById(R.id.cb_show_log);
        cbLog.setOnCheckedChangeListener((view, isChecked) -> onShowLogToggled(view, isChecked));

        CheckBox cbSaveLog = findViewById(R.id.cb_save_log);
        cbSaveLog.setOnCheckedChangeListener((view, isChecked) -> onSaveLogToggled(view, isChecked));

        CheckBox cbDensity = findViewById(R.id.cb_show_density);
        cbDensity.setOnCheckedChangeListener((view, isChecked) -> onDensityToggled(view, isChecked));

        Button cbClientInfo = findViewById(R.id.btnClientInfo);
        cbClientInfo.setOnClickListener((view) -> showClientInfo());

        initServerButton();

        bitrateSeekBar = findViewById(R.id.sb_max_bitrate);
        bitrateValueView = findViewById(R.id.tv_max_bitrate_value);
        final CheckBox tvScreenResolution = findViewById(R.id.tv_screen_resolution);
        tvScreenResolution.setText("自定义比特率,当前屏幕分辨率: " + ScreenUtils.getResolution());
        // The initial check state mirrors VideoSizeUtil, and toggling it also enables or disables
        // the bitrate bar.
        tvScreenResolution.setChecked(VideoSizeUtil.isUseFixedBitrate());
        tvScreenResolution.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                VideoSizeUtil.setUseFixedBitrate(isChecked);
                bitrateSeekBar.setEnabled(isChecked);
            }
        });
    }

    private void onDebugToggled(CompoundButton view, boolean isChecked) {
        AppHolder.setDebug(isChecked);
        UserManager.logout();
        showRestartToast();
    }

    private static void onShowLogToggled(CompoundButton view, boolean isChecked) {
        DebugLog.setDebugEnabled(isChecked);
    }

    private static void onSaveLogToggled(CompoundButton view, boolean isChecked) {
        if (isChecked) {
            // Checking the box starts the file log writer in the vlog directory of AppStorage.
            FileLogWriter.start(AppStorage.getInstance().getVlogDir().getAbsolutePath());
        }
    }

    private static void onDensityToggled(CompoundButton view, boolean isChecked) {
        RunTime.setBoolean("debug_show_video_density", isChecked);
    }

    private void initBitrate() {
        int maxBitrate = VideoSizeUtil.getFixedBitrate();
        bitrateValueView.setText(String.valueOf(maxBitrate));
        // The bar's range is 0 to 14000, but the listener below lifts anything under 2000, so
        // stored values stay between 2000 and 14000.
        bitrateSeekBar.setMax(14000);
        // The saved bitrate is shown before the listener is attached, so setting the progress here
        // does not write it back.
        bitrateSeekBar.setProgress(maxBitrate);

        // The bar can be changed only while the fixed-bitrate checkbox is on.
        bitrateSeekBar.setEnabled(VideoSizeUtil.isUseFixedBitrate());

        bitrateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // For example, dragging to 500 moves the thumb back to 2000, shows "2000" and
                // saves 2000; any nested callback this triggers sees 2000 and does the same.
                if (progress < 2000) progress = 2000;
                bitrateSeekBar.setProgress(progress);
                bitrateValueView.setText(String.valueOf(progress));
                VideoSizeUtil.setFixedBitrate(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    private void showRestartToast() {
        Toast.makeText(this, "The switch is successful. Please restart the APP!", Toast.LENGTH_LONG).show();
    }


    /**
     * Collects client ids, device brand and model, and build details into CRLF-separated lines.
     * The dialog cannot be dismissed by back or an outside tap, only by its buttons, and Copy puts
     * the same text on the clipboard.
     */
    private void showClientInfo() {
        StringBuilder infoBuilder = new StringBuilder();
        infoBuilder.append("client id:").append(RunTime.getValue("clientid")).append("\r\n");
        infoBuilder.append("utdid:").append(com.ta.utdid2.device.UTDevice.getUtdid(AppHolder.getContext())).append("\r\n");
        infoBuilder.append("appid:").append(RunTime.getValue("channel_id")).append("\r\n");
        infoBuilder.append("brand:").append(Build.BRAND).append("\r\n");
        infoBuilder.append("model:").append(Build.MODEL).append("\r\n");
        infoBuilder.append("versionname:").append(RunTime.getValue("app_ver")).append("\r\n");
        infoBuilder.append("versioncode:").append(RunTime.getValue("app_code")).append("\r\n");
        infoBuilder.append("gitcommitid:60a98d1").append("\r\n");
        infoBuilder.append("jenkinstaskid:null").append("\r\n");
        infoBuilder.append("buildtime:190104180222");
        String info = infoBuilder.toString();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DebugActivity.this);
        dialogBuilder.setTitle("Info")
                .setNegativeButton("Copy",  (dialog, which) -> copyInfo(info, dialog, which))
                .setPositiveButton("Close",  (dialog, which) -> dismissDialog(dialog, which))
                .setMessage(info)
                .setCancelable(false)
                .create()
                .show();
    }

    private void copyInfo(String info, DialogInterface dialog, int which) {
        Toast.makeText(DebugActivity.this, "Copy to clipboard", Toast.LENGTH_SHORT).show();
        ActivityUtils.copyToClipboard(DebugActivity.this, info);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void initServerButton() {
        final Button toggleServer = (Button) findViewById(R.id.btn_server);
        // The label reflects the server setting currently stored in ServerUrls.
        if (ServerUrls.isServerOnline()) {
            toggleServer.setText("Current is online server, click to change");
        } else {
            toggleServer.setText("Current is test server, click to change");
        }
        toggleServer.setOnClickListener(v -> toggleServer(toggleServer, v));
    }

    private static void toggleServer(Button toggleServer, View v) {
        UserManager.logout();
        // Holds the setting after the flip; the logout happens before it, and the label names the
        // server that will be used after a reboot.
        boolean isCurrentOnline = !ServerUrls.isServerOnline();
        ServerUrls.setServerOnline(isCurrentOnline);
        if (isCurrentOnline) {
            toggleServer.setText("change to online server, need reboot");
        } else {
            toggleServer.setText("change to test server, need reboot");
        }
    }

}
