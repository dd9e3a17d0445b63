/*
 * Builds and owns a camera recorder, its preview view and a beauty-effect processor, and wires
 * them together once in the constructor. Afterwards it forwards UI and recording commands to the
 * recorder and fans each recorder event out to the registered record listeners. Voice audio from
 * the effect processor goes into a music provider that the recorder uses as its audio source, and
 * the audio format that provider reports sets the output rate and channel count of the effect's
 * sound player. Each started clip pushes a JSON description onto a stack, deleting a clip pops
 * one, and a finished combine drains the stack into the shared metadata builder. release tears
 * everything down and should be the last call.
 */
package com.ali.android.record.controller;

import android.app.Activity;
import android.media.AudioFormat;
import android.os.Build;
import android.widget.Toast;

import com.ali.android.R;
import com.ali.android.record.config.RecordConfig;
import com.ali.android.record.bean.RecordVideoInfo;
import com.ali.android.record.listener.OnRecordClickListener;
import com.ali.android.record.listener.VideoRecordListener;
import com.ali.android.record.manager.DeviceEncodeConfig;
import com.ali.android.record.utils.VideoSizeUtil;
import com.garbeto.media.config.AudioConfig;
import com.garbeto.media.config.VideoConfig;
import com.garbeto.media.constant.FilterType;
import com.garbeto.media.effect.FalconEffectProcessor;
import com.garbeto.media.facade.MetaDataBuilder;
import com.garbeto.media.facade.music.MusicAudioProvider;
import com.garbeto.media.facade.record.CameraConfiguration;
import com.garbeto.media.facade.record.CameraListener;
import com.garbeto.media.facade.record.RenderCameraView;
import com.garbeto.media.facade.record.ShortVideoListener;
import com.garbeto.media.facade.record.ShortVideoRecorder;
import com.garbeto.media.facade.record.VideoClip;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.util.SharedPrefsUtils;
import com.uc.falcon.base.ISoundPlayer;
import com.uc.falcon.base.OnDetectListener;
import com.uc.falcon.sound.IBgMusicPlayer;
import com.uc.falcon.sound.MixSoundPlayer;
import com.uc.falcon.sound.OnVoiceListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 录制控制
 */
public class RecordController implements OnRecordClickListener {
    private Activity activity;
    //美颜侦测预览view
    private RenderCameraView cameraView;
    //录制视频帧及音频回调
    private ShortVideoRecorder cameraRecorder;
    //美颜效果处理器
    private FalconEffectProcessor effectProcessor;
    //美颜侦测检测结果回调
    private OnDetectListener detectListener;
    //视频录制监听
    private List<VideoRecordListener> recordListeners;

    private MusicAudioProvider musicSink;
    /**
     * Never changed in this class, so every clip meta records "bright" as "-1".
     */
    private int brightness = -1;

    //带入分段的描述信息
    private Stack<JSONObject> clipMetas = new Stack<>();

    /**
     * setupRecorder runs here, so the recorder, effect processor and music provider all exist once
     * the constructor returns.
     */
    public RecordController(Activity activity, RenderCameraView cameraView, VideoRecordListener videoRecordListener, OnDetectListener detectListener) {
        this.activity = activity;
        this.cameraView = cameraView;
        this.recordListeners = new ArrayList<>();
        this.recordListeners.add(videoRecordListener);
        this.detectListener = detectListener;
        setupRecorder();
    }

    private void setupRecorder() {

        // Clears earlier metadata first, so each controller starts from only the base entries
        // written below.
        MetaDataBuilder.getInstance().reset();
        //公共的meta数据
        String info = android.os.Build.BRAND + "-" + android.os.Build.MODEL + "-" + Build.VERSION.SDK_INT;
        // For example, brand "X", model "Y" and API level 28 give "X-Y-28".
        MetaDataBuilder.getInstance().put("base", "brand-model-api", info);
        MetaDataBuilder.getInstance().put("base", "sdk-cof", "20181221015021-v.1.2.58");

        musicSink = new MusicAudioProvider();
        // Each time the provider reports its audio format, that format is copied onto the effect's
        // sound player.
        musicSink.setListener(config -> applySoundFormat(config));

        cameraRecorder = new ShortVideoRecorder(activity);
        cameraRecorder.setCameraView(cameraView);
        cameraRecorder.setCameraListener(cameraListener);
        cameraRecorder.setListener(shortVideoListener);
        cameraRecorder.setCameraMirror(false);
        CameraConfiguration.Builder cameraBuilder = createCameraConfig();
        // The facing chosen here comes from the camera id saved by onCameraClick.
        cameraRecorder.setCameraConfiguration(cameraBuilder.build());
        VideoConfig.VideoConfigBuilder videoBuilder = createEncodeConfig();
        cameraRecorder.setVideoConfig(videoBuilder.build());
        cameraRecorder.setAudioProvider(musicSink);
        // The recorder reports reachMin and reachMax against these two limits; setMaxDuration can
        // later replace the target.
        cameraRecorder.setMinDuration(RecordConfig.shortClipMinDuration);
        cameraRecorder.setTargetDuration(RecordConfig.longClipMaxDuration);

        effectProcessor = new FalconEffectProcessor(AppHolder.getContext());
        effectProcessor.setOnDetectListener(detectListener);
        // Sticker music requested by effects is routed to the recorder's sticker player, which is
        // looked up again on each callback rather than cached.
        effectProcessor.setBgMusicPlayer(new IBgMusicPlayer() {
            @Override
            public void onInit() {
                cameraRecorder.getStickerMusicPlayer().init();
            }

            @Override
            public void onMusicChanged(String path, String param) {
                cameraRecorder.getStickerMusicPlayer()
                        .musicChanged(path, param);
            }


            @Override
            public void dispose() {
                cameraRecorder.getStickerMusicPlayer()
                        .dispose();
            }
        });
        // Voice format and data from effects are pushed into the provider that was set as the
        // recorder's audio source, so they end up in the recording.
        effectProcessor.setOnVoiceListener(new OnVoiceListener() {
            @Override
            public void onVoiceInfoChanged(int sampleRate, int channels, int channelLayout) {
                if (musicSink != null) {
                    musicSink.voiceInfoChanged(sampleRate, channels, channelLayout);
                }
            }

            @Override
            public void onVoice(byte[] data, long size) {
                if (musicSink != null) {
                    musicSink.voice(data, size);
                }
            }
        });
        // The processor is attached to the preview view before it is initialised.
        cameraView.setEffectProcessor(effectProcessor);
        effectProcessor.init();
    }

    /**
     * If the effect has no sound player yet, the format is ignored. The cast fails if the player
     * is not a MixSoundPlayer. A stereo output config gives 2 channels; any other config, for
     * example mono, gives 1.
     */
    private void applySoundFormat(AudioConfig config) {
        ISoundPlayer player = effectProcessor.getSoundPlayer();
        if (player != null) {
            MixSoundPlayer sndPlayer = (MixSoundPlayer) player;
            sndPlayer.setOutputSampleRate(config.sampleRate);
            sndPlayer.setChannelCount(config.channelConfig == AudioFormat.CHANNEL_OUT_STEREO ? 2 : 1);
        }
    }

    private CameraListener cameraListener = new CameraListener() {
        @Override
        public void onOpenSuccess() {
        }

        @Override
        public void onOpenFail(int error) {
            // Codes 1 to 4 each show a long toast with the matching message; any other code shows
            // nothing.
            switch (error) {
                case 1:
                    Toast.makeText(activity, R.string.record_camera_not_support, Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(activity, R.string.record_no_camera, Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(activity, R.string.record_camera_disable, Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    Toast.makeText(activity, R.string.record_camera_open_fail, Toast.LENGTH_LONG).show();
                    break;
            }
        }

        @Override
        public void onCameraChange() {

        }
    };

    /**
     * Each event is relayed to every listener in list order; once release has cleared the list,
     * events reach no one.
     */
    private ShortVideoListener shortVideoListener = new ShortVideoListener() {
        @Override
        public void onRecordStart() {
            for (VideoRecordListener listener : recordListeners) {
                listener.onRecordStart();
            }
        }

        @Override
        public void onRecordStop(boolean hasData) {
            for (VideoRecordListener listener : recordListeners) {
                listener.onRecordStop(hasData);
            }
        }

        @Override
        public void onRecordTimeUpdate(long duration) {
            //回调进度,不用处理
        }


        @Override
        public void reachMin() {
            for (VideoRecordListener listener : recordListeners) {
                listener.reachMin();
            }
        }

        @Override
        public void reachMax() {
            for (VideoRecordListener listener : recordListeners) {
                listener.reachMax();
            }
        }

        @Override
        public void reachZero() {
            for (VideoRecordListener listener : recordListeners) {
                listener.reachZero();
            }
        }

        @Override
        public void onCombineStop(String audioFilePath) {
            for (VideoRecordListener listener : recordListeners) {
                listener.onCombineStop(audioFilePath);
            }
            // Popping empties the stack and reverses the order: clips recorded as A, B, C are
            // stored as [C, B, A] under "rec-vid".
            JSONArray clips = new JSONArray();
            while (clipMetas.size() > 0) {
                JSONObject obj = clipMetas.pop();
                clips.put(obj);
            }
            MetaDataBuilder.getInstance().put("rec-vid", clips);
        }

        @Override
        public void onCombineError(int errorCode) {
            for (VideoRecordListener listener : recordListeners) {
                listener.onCombineError(errorCode);
            }
        }

        @Override
        public void onRecordError(int errorCode) {
            for (VideoRecordListener listener : recordListeners) {
                listener.onRecordError(errorCode);
            }
        }
    };


    @Override
    public void onCloseClick() {
        if (cameraRecorder != null) {
            if (cameraRecorder.isRecording()) {
                return;
            }
        }
    }

    /**
     * The id is saved under the key that createCameraConfig reads, so a saved 1 opens the front
     * camera next time and any other value opens the back camera.
     */
    @Override
    public void onCameraClick(int cameraId) {
        if (cameraRecorder != null) {
            cameraRecorder.switchCamera();
            SharedPrefsUtils.putInt("pre_key_last_camera", cameraId);
        }
    }

    @Override
    public void onLightClick() {
        if (cameraRecorder != null) {
            cameraRecorder.switchTorch();
        }
    }

    public void prepareRecordingSession() {
        if (cameraRecorder != null) {
            cameraRecorder.prepareRecordingSession();
        }
    }

    public boolean isRecording() {
        if (cameraRecorder != null) {
            return cameraRecorder.isRecording();
        }
        return false;
    }

    /**
     * Expects a non-null info and an existing recorder. With a music path, the video is muted and
     * the music loops from its start time. Without one, the music is cleared and the video keeps
     * its own sound, but the loop flag is left unchanged.
     */
    public void addClip(RecordVideoInfo info) {
        if (info.musicPath != null && info.musicPath.length() > 0) {
            cameraRecorder.setMusicPath(info.musicPath);
            cameraRecorder.setMusicStartPosition(info.musicStartTime);
            cameraRecorder.setMutedVideo(true);
            cameraRecorder.setLoopMusic(true);
        } else {
            cameraRecorder.setMusicPath(null);
            cameraRecorder.setMusicStartPosition(0);
            cameraRecorder.setMutedVideo(false);
        }
        cameraRecorder.setSpeed(info.speed);
        cameraRecorder.startRecording();

        //描述分段
        JSONObject meta = new JSONObject();
        try {
            meta.put("filter", info.filter);
            meta.put("beauty", "0");
            meta.put("speed", info.speed);
            meta.put("paster", "0");
            meta.put("bright", String.valueOf(brightness));
            // Falls back to 0 when the recorder has no camera object.
            meta.put("facing", cameraRecorder.getCamera() != null ? cameraRecorder.getCamera().facing : 0);
        } catch (JSONException e) {
        }

        // Pushed so that deleteLastClip can pop the meta of the clip it removes.
        clipMetas.push(meta);
    }

    public void pauseRecording() {
        if (cameraRecorder != null) {
            cameraRecorder.pauseRecording();
        }
    }

    public boolean isMaxDurationReached() {
        if (cameraRecorder != null) {
            return cameraRecorder.isMaxDurationReached();
        }
        return false;
    }

    public long getDuration() {
        if (cameraRecorder != null) {
            return cameraRecorder.getTotalDuration();
        }
        return 0;
    }

    /**
     * Returns null, not an empty list, when there is no recorder.
     */
    public List<VideoClip> getClips() {
        if (cameraRecorder != null) {
            return cameraRecorder.getClips();
        }
        return null;
    }

    public String getAudioFilePath() {
        if (cameraRecorder != null) {
            return cameraRecorder.getAudioFilePath();
        }
        return null;
    }

    public void combineClips() {
        if (cameraRecorder != null) {
            cameraRecorder.combineRecordedClips();
        }
    }

    public void cancelProcessing() {
        if (cameraRecorder != null) {
            cameraRecorder.cancelProcessing();
        }
    }

    /**
     * Clips added through setClips push no meta, so the stack can be shorter than the clip list;
     * the size check avoids popping an empty stack.
     */
    public void deleteLastClip() {
        if (cameraRecorder != null) {
            cameraRecorder.undoLastClip();
            if (clipMetas.size() > 0) {
                clipMetas.pop();
            }
        }

    }

    public boolean isMinDurationReached() {
        if (cameraRecorder != null) {
            return cameraRecorder.isMinDurationReached();
        }
        return false;
    }

    public void setFilterType(FilterType filterType) {
        if (cameraRecorder != null) {
            cameraRecorder.setFilter(filterType);
        }
    }

    /**
     * The clips are added to the recorder without matching entries in clipMetas, so they get no
     * description in "rec-vid".
     */
    public void setClips(List<VideoClip> clips) {
        if (cameraRecorder != null) {
            cameraRecorder.addClips(clips);
        }
    }

    public void setMusicPath(String musicPath) {
        if (cameraRecorder != null) {
            cameraRecorder.setMusicPath(musicPath);
        }
    }

    public void setMusicStartTime(long startTime) {
        if (cameraRecorder != null) {
            cameraRecorder.setMusicStartPosition(startTime);
        }
    }

    public void setAudioFilePath(String path) {
        if (cameraRecorder != null) {
            cameraRecorder.setAudioFilePath(path);
        }
    }

    public void setMusicLoop(boolean musicLoop) {
        if (cameraRecorder != null) {
            cameraRecorder.setLoopMusic(musicLoop);
        }
    }

    public void setSaveOriginalAudio(boolean saveOriginalAudio) {
        if (cameraRecorder != null) {
            cameraRecorder.setSaveOriginalAudio(saveOriginalAudio);
        }
    }

    public void setMutedVideo(boolean mutedVideo) {
        if (cameraRecorder != null) {
            cameraRecorder.setMutedVideo(mutedVideo);
        }
    }

    /**
     * The recorder's listener is cleared before release, so no events are relayed during teardown;
     * the detect listener is likewise cleared before the processor is destroyed.
     */
    public void release() {
        if (cameraRecorder != null) {
            cameraRecorder.setListener(null);
            cameraRecorder.release();
        }
        if (cameraView != null) {
            cameraView.releaseDuetVideo();
        }
        if (effectProcessor != null) {
            effectProcessor.setOnDetectListener(null);
            effectProcessor.destroy();
        }

        if (recordListeners != null) {
            recordListeners.clear();
        }
    }

    public void setEffect(String effectPath) {
        if (effectProcessor != null) {
            effectProcessor.setEffect(effectPath);
        }
    }

    /**
     * Replaces the target duration set during setup, which changes when reachMax fires.
     */
    public void setMaxDuration(long duration) {
        if (cameraRecorder != null) {
            cameraRecorder.setTargetDuration(duration);
        }
    }

    private CameraConfiguration.Builder createCameraConfig() {
        CameraConfiguration.Builder builder = new CameraConfiguration.Builder();
        builder.setFocusMode(CameraConfiguration.FocusMode.BOTH);
        int value = SharedPrefsUtils.getInt("pre_key_last_camera", 1);
        if (value == 1) {
            builder.setFacing(CameraConfiguration.Facing.FRONT);
        } else {
            builder.setFacing(CameraConfiguration.Facing.BACK);
        }
        return builder;
    }

    /**
     * Uses the device-specific width, height and bitrate when DeviceEncodeConfig has them, and
     * otherwise falls back to the size and bitrate from VideoSizeUtil.
     */
    private VideoConfig.VideoConfigBuilder createEncodeConfig() {
        VideoConfig.VideoConfigBuilder builder = new VideoConfig.VideoConfigBuilder();
        DeviceEncodeConfig.EncodeConfig config = DeviceEncodeConfig.getInstance().getEncodeConfig();
        if (config != null) {
            builder.setSize(config.width, config.height)
                    .setBitrate(config.bitrate);
        } else {
            VideoSizeUtil.VideoSize videoSize = VideoSizeUtil.getVideoSize();
            builder.setSize(videoSize.getWidth(), videoSize.getHeight())
                    .setBitrate(videoSize.getBitrate());
        }
        return builder;
    }
}
