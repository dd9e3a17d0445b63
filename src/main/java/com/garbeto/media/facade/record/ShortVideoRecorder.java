/*
 * Records a short video as a series of clips and joins them into one file. Each startRecording and
 * pauseRecording pair records one MP4 clip through the camera pipeline and encoder, and the clip
 * is kept with its duration once the pipeline reports it stopped with data. When a music path is
 * set, a speed-adjustable player plays it, supplies timestamps to the pipeline and writes its
 * audio to a file. A duet video view can also end recording. combineRecordedClips joins the clips
 * and, for muted or duet recordings, muxes a separate audio track onto the result, with listener
 * callbacks posted to the main looper.
 */
package com.garbeto.media.facade.record;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.garbeto.media.annotation.GarbeToAPI;
import com.garbeto.media.audio.IAudioProvider;
import com.garbeto.media.config.VideoConfig;
import com.garbeto.media.camera.CameraInfo;
import com.garbeto.media.codec.BitmapLoader;
import com.garbeto.media.codec.ConfigCenter;
import com.garbeto.media.codec.WeakRunnableHandler;
import com.garbeto.media.constant.FilterType;
import com.garbeto.media.controller.IRecordListener;
import com.garbeto.media.controller.RecordListenerAdapter;
import com.garbeto.media.facade.music.IStickerMusicPlayer;
import com.garbeto.media.processor.Mp4Processor;
import com.garbeto.media.shortvideo.audio.AudioSpeedPlayer;
import com.garbeto.media.shortvideo.combine.VideoCombiner;
import com.garbeto.media.shortvideo.player.DuetVideoListener;
import com.garbeto.media.shortvideo.transcode.Mp4Muxer;
import com.garbeto.media.video.BaseRenderer;
import com.garbeto.media.video.DuetVideoRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The clip list, the two running durations and the music-player flags are shared by the public
 * methods and by the listener objects below, which the pipeline, encoder, player, combiner and
 * muxer call back into.
 */
@GarbeToAPI
public class ShortVideoRecorder {

    /**
     * 背景音乐路径
     */
    private String currentMusicPath;

    /**
     * 音乐播放器输出音频的文件路径
     */
    private String audioFilePath;

    /**
     * 录制总流程
     */
    private CameraRecorder pipeline;

    /**
     * 编码过程管理器
     */
    private Mp4Processor processor;

    /**
     * 当前子片段编码的mp4
     */
    private VideoClip currentClip;

    /**
     * 混合后的视频全路径
     */
    private String muxOutputPath;

    /**
     * 正在录制中
     */
    private boolean isRecording;

    /**
     * 相机渲染视图
     */
    private RenderCameraView cameraView;

    /**
     * 背景音乐播放器
     */
    private AudioSpeedPlayer musicPlayer;

    /**
     * 当前配置音乐变速倍率
     */
    private float speed;

    /**
     * 录制与合成的回调
     */
    private ShortVideoListener listener;

    /**
     * 已录制的子片段
     */
    private LinkedList<VideoClip> clips;

    /**
     * Built once in the constructor; combinedVideoPath is deleted and recreated on every combine,
     * so only the latest joined file survives.
     */
    private VideoCombiner combiner;
    private String combinedVideoPath;

    /**
     * Callbacks raised inside the music, encoder, duet, combiner and muxer listeners reach the
     * caller through this main-looper handler, and release cancels any that are still queued.
     */
    private WeakRunnableHandler mainHandler;
    private Context context;
    /**
     * totalDuration includes the progress of the clip being recorded, while completedDuration
     * counts only finished clips; undo and addClips change both by the same amount so the two stay
     * in step.
     */
    private long totalDuration;
    private long completedDuration;
    /**
     * The 60000 default holds only until prepareRecordingSession, which replaces it with
     * targetDuration on every path.
     */
    private long maxDuration = 60000;
    /**
     * Left at 0 unless set, so every encoder update after the first posts reachMin.
     */
    private long minDuration;

    private long targetDuration;
    /**
     * Created anew for each mux and kept so cancelProcessing and release can stop it.
     */
    private Mp4Muxer muxer;

    private String tempFilePath = null;
    private long musicStartPosition = 0;
    private boolean mutedVideo = false;
    private String duetVideoPath;
    /**
     * release sets this back to true, so each new recorder session starts with a fresh audio file
     * per prepareRecordingSession.
     */
    private boolean saveOriginalAudio = true;
    /**
     * Set by release before clips are removed so undoLastClip skips the duet replay, and cleared
     * by startRecording.
     */
    private boolean released = false;
    private boolean loopMusic = false;

    private boolean musicResetRequired = false;

    /**
     * Read together with duetVideoPath to choose between muxing a separate audio track and
     * reporting the joined file directly.
     */
    private boolean hasDuetVideo;

    private RenderMode renderMode = RenderMode.DUET;

    /**
     * 构造器
     *
     * @param context 上下文
     */
    public ShortVideoRecorder(Context context) {
        // Field initializers have already run, so loopMusic is still false when it reaches
        // setKeepEos below; prepareRecordingSession applies the value current at that time.
        this.speed = 1.0f;
        this.context = context;
        pipeline = new CameraRecorder();
        pipeline.init(context);
        pipeline.setRecordListener(recordListener);
        processor = new Mp4Processor();
        processor.setUpdateListener(processorUpdateListener);
        // The processor is attached to the pipeline after its update listener, so every progress
        // report reaches processorUpdateListener.
        pipeline.setProcessor(processor);
        clips = new LinkedList<>();
        musicPlayer = new AudioSpeedPlayer();
        musicPlayer.setKeepEos(loopMusic);
        combiner = new VideoCombiner();
        mainHandler = new WeakRunnableHandler(Looper.getMainLooper());
    }

    public void setListener(ShortVideoListener listener) {
        this.listener = listener;
    }

    public void setMinDuration(long minDuration) {
        this.minDuration = minDuration;
    }

    public void setTargetDuration(long targetDuration) {
        this.targetDuration = targetDuration;
    }

    /**
     * 设置音乐的路径，全路径，包含文件名
     * <p>如果传入路径与传入的不同，则停止当前音乐的预览</p>
     */
    public void setMusicPath(String musicPath) {
        // The current preview is paused only when a sticker-supplied path differs from the new
        // one. Clearing pendingMusicPath and musicAttached makes prepareRecordingSession load the
        // new source instead of just rewinding. Example: after musicChanged("a.mp3"),
        // setMusicPath("b.mp3") pauses and detaches, while setMusicPath("a.mp3") keeps the
        // attached player.
        if (!TextUtils.isEmpty(pendingMusicPath) && !pendingMusicPath.equals(musicPath)) {
            musicPlayer.pause();
        }
        if (TextUtils.isEmpty(musicPath)) {
            pendingMusicPath = null;
            musicAttached = false;
        } else if (!musicPath.equals(pendingMusicPath)) {
            pendingMusicPath = null;
            musicAttached = false;
        }
        this.currentMusicPath = musicPath;
    }

    /**
     * Applied by onStart only when the player is not yet active, right after it starts.
     */
    public void setMusicStartPosition(long musicStartPosition) {
        this.musicStartPosition = musicStartPosition;
    }

    /**
     * 是否不录音
     */
    public void setMutedVideo(boolean mutedVideo) {
        // When true, combining drops the second audio flag and the joined file is always muxed
        // with a separate audio track.
        this.mutedVideo = mutedVideo;
    }

    /**
     * 是否保存原声
     */
    public void setSaveOriginalAudio(boolean saveOriginalAudio) {
        // When true, each new session deletes the previous audio file, creates a new one and lets
        // the player overwrite it.
        this.saveOriginalAudio = saveOriginalAudio;
    }

    /**
     * 设置录制音频的临时存放路径
     */
    public void setAudioFilePath(String audioFilePath) {
        this.audioFilePath = audioFilePath;
    }

    public String getAudioFilePath() {
        return audioFilePath;
    }

    /**
     * 设置自定义音频数据
     */
    public void setAudioProvider(IAudioProvider audioProvider) {
        pipeline.setAudioProvider(audioProvider);
    }

    /**
     * <p>获取音乐播放器</p>
     */
    public IStickerMusicPlayer getStickerMusicPlayer() {
        // Returns the single sticker player object below, which shares the recorder's music player
        // and path fields.
        return stickerMusicPlayer;
    }

    /**
     * @param videoConfig 参数配置
     */
    public void setVideoConfig(VideoConfig videoConfig) {
        pipeline.setVideoConfig(videoConfig);
    }

    public void setCameraConfiguration(CameraConfiguration configuration) {
        pipeline.setCameraConfiguration(configuration);
    }

    /**
     * 绑定自定义渲染视图
     *
     * @param cameraView 视图
     */
    public void setCameraView(RenderCameraView cameraView) {
        this.cameraView = cameraView;
        pipeline.bindRenderCameraView(cameraView);
        // A finished duet video ends recording the same way a finished music track does, by
        // forcing the length to the maximum.
        this.cameraView.setDuetFinishLister(duetListener);
    }

    public void setCameraListener(CameraListener listener) {
        pipeline.setCameraListener(listener);
    }

    /**
     * 设置镜像
     *
     * @param mirror ture：启用镜像
     */
    public void setCameraMirror(boolean mirror) {
        pipeline.setMirror(mirror);
    }

    /**
     * Switches between the front and the back camera.
     */
    public void switchCamera() {
        pipeline.switchCamera();
    }

    public CameraInfo getCamera(){
        return pipeline.getCameraInfo();
    }

    /**
     * Returns the camera to continuous focus after a touch focus.
     */
    public void resetFocus() {
        pipeline.resetFocus();
    }

    /**
     * Turns the back camera's torch on or off.
     */
    public void switchTorch() {
        pipeline.switchTorch();
    }

    public void setLoopMusic(boolean loopMusic) {
        this.loopMusic = loopMusic;
    }

    /**
     * 获取当前录制的时长
     */
    public long getTotalDuration() {
        return totalDuration;
    }

    /**
     * 开始录制
     */
    public void startRecording() {
        // Steps run in order: storage check, new clip file, one-time session setup, then encoder
        // and timing setup; each failing step reports its error code and returns before the
        // pipeline starts.
        int storageError = getStorageError();
        if (storageError != 0) {
            if (listener != null) {
                listener.onRecordError(storageError);
            }
            return;
        }

        String recordFile = createRecordPath();
        if (TextUtils.isEmpty(recordFile)) {
            if (listener != null) {
                listener.onRecordError(7);
            }
            return;
        }

        if (!prepareRecording()) {
            return;
        }

        processor.setOutputPath(recordFile);
        // The player runs at the inverse of the recording speed, so speed 2.0 plays music at 0.5.
        // It then becomes the timestamp source and the processor is switched to audio-driven mode;
        // without music both are cleared.
        if (!TextUtils.isEmpty(currentMusicPath)) {
            musicPlayer.setSpeed(1.0f / speed);
            pipeline.setPtsProvider(musicPlayer);
            processor.setAudioDriven(true);
        } else {
            pipeline.setPtsProvider(null);
            processor.setAudioDriven(false);
        }

        // The clip is only joined to the list by onStop, and only when a first audio or video
        // frame arrived.
        currentClip = new VideoClip();
        currentClip.filePath = recordFile;

        pipeline.setSpeed(speed);
        // isRecording takes the result of pipeline.start and is reset to false only in onStop.
        isRecording = pipeline.start();
        released = false;
    }

    /**
     * 是否到达最大长度
     */
    public boolean isMaxDurationReached() {
        return totalDuration >= maxDuration;
    }

    /**
     * Session setup happens only before the first clip, so later clips keep the music position and
     * audio file of the first one.
     */
    private boolean prepareRecording() {
        if (!isClipsEmpty()) {
            return true;
        }
        return prepareRecordingSession();
    }

    public boolean prepareRecordingSession() {
        ConfigCenter.getInstance().reset();
        if (!TextUtils.isEmpty(currentMusicPath)) {
            // When original audio is not saved, the caller-supplied audioFilePath is reused; an
            // empty path in either case fails with code 7.
            if (saveOriginalAudio) {
                BitmapLoader.deleteFile(audioFilePath);
                audioFilePath = createAudioPath();
            }
            if (TextUtils.isEmpty(audioFilePath)) {
                if (listener != null) {
                    listener.onRecordError(7);
                }
                return false;
            }
            // A player attached through the sticker player already has its source, so it is only
            // rewound; otherwise it is fully configured and a nonzero tryPrepare result fails the
            // session with code 4.
            if (musicAttached) {
                musicPlayer.seekTo(0);
            } else {
                musicPlayer.setSourcePath(currentMusicPath);
                musicPlayer.setOutputPath(audioFilePath);
                musicPlayer.setEncodeEnabled(true);
                musicPlayer.setOverwrite(saveOriginalAudio);
                musicPlayer.setKeepEos(loopMusic);
                if (musicPlayer.tryPrepare() != 0) {
                    if (listener != null) {
                        listener.onRecordError(4);
                    }
                    return false;
                }
                musicPlayer.setOnCompleteListener(playerCompleteListener);
            }
            maxDuration = targetDuration;
            // Both flags are true whenever music is set, and the second is false only for a duet
            // path recorded without music.
            pipeline.setRecordingFlags(true, true);
        } else {
            maxDuration = targetDuration;
            if (!TextUtils.isEmpty(duetVideoPath)) {
                pipeline.setRecordingFlags(true, false);
            } else {
                pipeline.setRecordingFlags(true, true);
            }
        }
        return true;
    }

    // 音乐播放完毕时视为已达到最大时长
    private AudioSpeedPlayer.OnPlayerCompleteListener playerCompleteListener = new AudioSpeedPlayer.OnPlayerCompleteListener() {
        @Override
        public void onComplete() {
            // Forcing totalDuration to maxDuration makes isMaxDurationReached return true even if
            // the encoder has reported less.
            totalDuration = maxDuration;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.reachMax();
                    }
                }
            });
        }
    };

    /**
     * cameraView must already be set, since its renderer is read unconditionally; stopping the
     * pipeline leads to onStop, which stores the clip.
     */
    public void pauseRecording() {
        if (!TextUtils.isEmpty(currentMusicPath)) {
            musicPlayer.pause();
        }
        BaseRenderer renderer = cameraView.getRenderer();
        if (renderer instanceof DuetVideoRenderer) {
            ((DuetVideoRenderer) renderer).pauseVideo();
        }
        pipeline.stop();
    }

    public boolean isMinDurationReached() {
        return totalDuration >= minDuration;
    }

    /**
     * 每次在录制停止后需要回退最后一个子片段时调用
     */
    public boolean undoLastClip() {
        // Undo is refused while recording or with no clips, so removeAllClips can loop on it
        // without running forever.
        if (isRecording) {
            return false;
        }
        if (clips.size() == 0) {
            return false;
        }
        // 删除最后一个子片段，并直接回退到此片段之前
        VideoClip lastClip = clips.removeLast();
        BitmapLoader.deleteFile(lastClip.filePath);
        // Example: a total of 8000 ms with a last clip of 3000 ms leaves 5000 ms in both totals.
        totalDuration = totalDuration  - lastClip.duration;
        completedDuration = completedDuration - lastClip.duration;

        // Removing the final clip reports reachZero, replays the duet view unless released, and
        // restarts attached music from the beginning.
        if (clips.size() == 0) {
            if (listener != null) {
                listener.reachZero();
            }
            if (cameraView != null) {
                if(!released){
                    cameraView.setPKReplay();
                }
            }

            if (musicAttached || musicResetRequired) {
                if (!TextUtils.isEmpty(currentMusicPath)) {
                    musicPlayer.resume();
                    musicPlayer.seekTo(0);
                    musicPlayer.start();
                }
            }
        }

        // 设置当前音乐开始的位置
        if (!TextUtils.isEmpty(currentMusicPath)) {
            // With no clips left the music rewinds to 0, otherwise it goes back by the removed
            // clip's length.
            if (clips.size() == 0) {
                musicPlayer.seekTo(0);
            } else {
                // The recorded length is not changed here. The seek position is the player
                // position in milliseconds minus the removed clip, so the
                // music resumes where that clip began. For example, a position of 12000000 us
                // gives 12000 ms, and removing a 3000 ms clip seeks to 9000.
                long seekPosition = musicPlayer.getCurrentPositionUs() / 1000
                        - lastClip.duration;
                musicPlayer.seekTo(seekPosition);
            }
        }
        return true;
    }

    /**
     * 设置倍速
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setFilter(FilterType filterType) {
        pipeline.setFilter(filterType);
    }

    /**
     * The joined file always gets a new path, and code 11 is reported when there are no clips or
     * no path can be created.
     */
    public void combineRecordedClips() {
        if (clips.size() == 0) {
            /*
             * 此时需要返回文件合成失败错误，告诉调用方无法合成。
			 * This should notify that you cannot composite the video file and needs to return the file compositing failure error.
			 */
            if (listener != null) {
                listener.onCombineError(11);
            }
            return;
        }
        final LinkedList<String> combineFileList = new LinkedList<>();
        for (VideoClip clip : clips) {
            combineFileList.add(clip.filePath);
        }
        // 每次创建新的混合路径
        BitmapLoader.deleteFile(combinedVideoPath);
        combinedVideoPath = createRecordPath();
        if (TextUtils.isEmpty(combinedVideoPath)) {
            if (listener != null) {
                listener.onCombineError(11);
            }
            return;
        }
        combiner.setInputPaths(combineFileList);
        combiner.setOutputPath(combinedVideoPath);
        // The second audio flag is true only when the video is not muted and no duet path is set.
        if(mutedVideo){
            combiner.setAudioFlags(true, false);
        }else if(TextUtils.isEmpty(duetVideoPath)){
            combiner.setAudioFlags(true, true);
        }else {
            combiner.setAudioFlags(true, false);
        }

        combiner.setCombineListener(combineListener);
        // A nonzero result from start is passed to the listener unchanged and combining does not
        // begin.
        int error = combiner.start();
        if (error == 0) {
            combiner.startCombine();
        } else {
            if (listener != null) {
                listener.onCombineError(error);
            }
        }
    }

    private VideoCombiner.OnVideoCombineListener combineListener = new VideoCombiner.OnVideoCombineListener() {
        @Override
        public void onFinish(boolean failed, long startTime) {
            // On failure only the joined file is deleted. Muted recordings and duet recordings
            // without hasDuetVideo go through muxing; all others report the joined path directly.
            if (failed) {
                BitmapLoader.deleteFile(combinedVideoPath);
            } else if(mutedVideo || (!TextUtils.isEmpty(duetVideoPath) && !hasDuetVideo)){
                muxFinalVideo();
                ConfigCenter.getInstance().setValue("audio-mixed", "1");
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onCombineStop(combinedVideoPath);
                        }
                    }
                });
            }
        }
    };

    /**
     * Any earlier mux output is deleted first. Without music but with a duet path, the duet video
     * supplies the audio; otherwise the music player's output file does.
     */
    private void muxFinalVideo(){
        BitmapLoader.deleteFile(muxOutputPath);
        // 第一步录完第二步合成之后将临时文件写入此文件
        muxOutputPath = createRecordPath();
        if (TextUtils.isEmpty(muxOutputPath)) {
            if (listener != null) {
                listener.onCombineError(14);
            }
            return;
        }
        if(TextUtils.isEmpty(currentMusicPath) && !TextUtils.isEmpty(duetVideoPath)){
            startMuxer(duetVideoPath);
        }else {
            startMuxer(musicPlayer.getOutputPath());
        }
    }

    private void startMuxer(String audioPath){
        muxer = new Mp4Muxer(audioPath, combinedVideoPath, muxOutputPath);
        // The original-path option is used only for duet recordings without hasDuetVideo while the
        // view is in DUET render mode.
        if(!TextUtils.isEmpty(duetVideoPath) && !hasDuetVideo){
            if(cameraView.getRenderMode() == RenderMode.DUET) {
                muxer.setUseOriginalPath(true);
            }
        }
        muxer.setListener(muxerListener);
        muxer.start();
    }

    private Mp4Muxer.OnMp4MuxerListener muxerListener = new Mp4Muxer.OnMp4MuxerListener() {
        @Override
        public void onFinished() {
            // After a successful mux the intermediate joined file is deleted and only the muxed
            // file is reported.
            BitmapLoader.deleteFile(combinedVideoPath);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onCombineStop(muxOutputPath);
                    }
                }
            });
        }

        @Override
        public void onInterrupted() {
            // An interrupted mux removes both files and posts no callback.
            BitmapLoader.deleteFile(combinedVideoPath);
            BitmapLoader.deleteFile(muxOutputPath);
        }

        @Override
        public void onError() {
            BitmapLoader.deleteFile(combinedVideoPath);
            BitmapLoader.deleteFile(muxOutputPath);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onCombineError(14);
                    }
                }
            });
        }

        @Override
        public void onProgress(int progress) {

        }
    };

    /**
     * Each undo removes one clip and deletes its file, so the loop ends once the list is empty.
     */
    private void removeAllClips() {
        if (isRecording) {
            return;
        }
        while (clips.size() > 0) {
            undoLastClip();
        }
    }

    /**
     * A null list is ignored. Example: adding clips of 2000 and 3000 ms raises both totals by
     * 5000, and the last one becomes currentClip.
     */
    public void addClips(List<VideoClip> clipsNew) {
        if (clipsNew != null) {
            int len = clipsNew.size();
            for (int i = 0; i < len; i++) {
                clips.add(clipsNew.get(i));
                totalDuration += clipsNew.get(i).duration;
                completedDuration += clipsNew.get(i).duration;
                currentClip = clipsNew.get(i);
            }
        }
    }

    /**
     * Callers get a copy of the list, so changing it does not affect the recorder's clips.
     */
    public List<VideoClip> getClips() {
        List<VideoClip> tempClips = new ArrayList<>();
        tempClips.addAll(clips);
        return tempClips;
    }

    /**
     * 是否不包含子片段
     */
    private boolean isClipsEmpty() {
        return clips.size() == 0;
    }

    /**
     * Returns 0 when storage is available and 6 otherwise.
     */
    private int getStorageError() {
        if (!BitmapLoader.isStorageAvailable()) {
            return 6;
        }
        return 0;
    }

    /**
     * Returns null when no file can be created, and every caller treats an empty result as an
     * error.
     */
    private String createRecordPath() {
        File videoFile = BitmapLoader.createRecordFile(context);
        if (videoFile == null) {
            return null;
        }
        return videoFile.getAbsolutePath();
    }

    private String createAudioPath() {
        File audioFile = BitmapLoader.createAudioFile(context);
        if (audioFile == null) {
            return null;
        }
        return audioFile.getAbsolutePath();
    }

    private DuetVideoListener duetListener = new DuetVideoListener() {
        @Override
        public void onFinish() {
            totalDuration = maxDuration;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.reachMax();
                    }
                }
            });
        }

        @Override
        public void onError(int error) {
            if (listener != null) {
                // Any duet playback error is reported as code 22, whatever code it carried.
                listener.onRecordError(22);
            }
        }
    };

    private Mp4Processor.OnUpdateListener processorUpdateListener = new Mp4Processor.OnUpdateListener() {
        @Override
        public void onUpdate(final long duration) {
            // The total never goes down: with 5000 ms of finished clips and 1200 ms in the current
            // clip it becomes 6200. Once past the minimum or maximum, every update posts reachMin
            // or reachMax again.
            if (totalDuration < completedDuration + duration) {
                totalDuration = completedDuration + duration;
            }
            if (totalDuration >= minDuration) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.reachMin();
                        }
                    }
                });
            }
            if (totalDuration >= maxDuration) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.reachMax();
                        }
                    }
                });
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // The reported time is always the finished clips plus the current clip's
                        // progress.
                        listener.onRecordTimeUpdate(completedDuration + duration);
                    }
                }
            });
        }
    };

    private IRecordListener recordListener = new RecordListenerAdapter() {
        // Marks that the current clip received at least one audio or video frame, which decides in
        // onStop whether the clip is kept.
        private boolean hasData;

        @Override
        public void onStart() {
            // An active player is resumed where it paused; a fresh one starts and then seeks to
            // the configured start position.
            if (!TextUtils.isEmpty(currentMusicPath)) {
                if (musicPlayer.isActive()) {
                    musicPlayer.resume();
                } else {
                    musicPlayer.start();
                    musicPlayer.seekTo(musicStartPosition);
                }
            }
            if (listener != null) {
                listener.onRecordStart();
            }
        }

        @Override
        public void onStop() {
            // A clip without frames has its file deleted and is not counted. Otherwise its length
            // comes from the processor's elapsed time and is added to completedDuration.
            if (!hasData) {
                Log.d("LfMedia", "mp4 no data, so delete");
                BitmapLoader.deleteFile(currentClip.filePath);
            } else {
                // 将此小段加入
                currentClip.duration = processor.getElapsedTime();
                completedDuration += currentClip.duration;
                clips.add(currentClip);
                Log.d("LfMedia", "record one mp4.");
            }
            isRecording = false;
            if (listener != null) {
                listener.onRecordStop(hasData);
            }
            // Cleared here, not in onStart, whose message can come after the first frame's.
            hasData = false;
        }

        @Override
        public void onFirstAudio() {
            hasData = true;
        }

        @Override
        public void onFirstVideo() {
            hasData = true;
        }

        @Override
        public void onError(int error) {
            // The failed clip's file is deleted and the pipeline's error code is forwarded
            // unchanged.
            BitmapLoader.deleteFile(currentClip.filePath);
            if (listener != null) {
                listener.onRecordError(error);
            }
        }
    };

    /**
     * musicAttached is set by musicChanged and cleared by setMusicPath; pendingMusicPath holds the
     * sticker-selected path until init adopts it.
     */
    private boolean musicAttached = false;
    private boolean musicLocked = false;
    private String pendingMusicPath;
    private IStickerMusicPlayer stickerMusicPlayer = new IStickerMusicPlayer() {
        private String lastMusicPath;

        @Override
        public void init() {
            // The player is touched only before any clip exists. The same path just resumes an
            // active player, while a new path is prepared with end-of-stream kept and then started
            // or resumed. currentMusicPath takes the pending path in every case.
            if (!TextUtils.isEmpty(pendingMusicPath)) {
                if (clips == null || clips.size() == 0) {
                    if (pendingMusicPath.equals(currentMusicPath)) {
                        if (musicPlayer.isActive()) {
                            musicPlayer.resume();
                        }
                    } else {
                        musicPlayer.setSourcePath(pendingMusicPath);
                        musicPlayer.setOutputPath(audioFilePath);
                        musicPlayer.setOverwrite(saveOriginalAudio);
                        musicPlayer.setKeepEos(true);
                        if (musicPlayer.tryPrepare() != 0) {
                            if (listener != null) {
                                listener.onRecordError(4);
                            }
                        }
                        musicPlayer.setOnCompleteListener(playerCompleteListener);
                        if (musicPlayer.isActive()) {
                            musicPlayer.resume();
                        } else {
                            musicPlayer.start();
                            musicPlayer.seekTo(musicStartPosition);
                        }
                    }
                }
                currentMusicPath = pendingMusicPath;
            }
        }

        @Override
        public void musicChanged(String musicPath, String tag) {
            if (musicLocked) {
                return;
            }
            if (TextUtils.isEmpty(musicPath)) {
                return;
            }
            musicPath = musicPath.replaceAll("file://", "");
            musicAttached = true;
            pendingMusicPath = lastMusicPath = musicPath;
            init();
        }

        @Override
        public void dispose() {
            // The player is paused only when the pending sticker path is the music currently in
            // use.
            if (!TextUtils.isEmpty(pendingMusicPath)
                    && pendingMusicPath.equals(currentMusicPath)) {
                musicPlayer.pause();
            }
        }
    };

    /**
     * Cancels combining and, when one exists, the current mux.
     */
    public void cancelProcessing() {
        combiner.cancel();
        if(muxer != null){
            muxer.cancel();
        }
    }

    public void release() {
        // Queued callbacks are cancelled first. released is set before the pipeline stops, and
        // removeAllClips then deletes every clip file without triggering the duet replay.
        mainHandler.cancelCallbacks(null);
        BitmapLoader.deleteFile(audioFilePath);
        BitmapLoader.deleteFile(tempFilePath);
        combiner.cancel();
        if(muxer != null){
            muxer.cancel();
        }
        released = true;
        pipeline.stop();
        pipeline.release();
        musicPlayer.release();
        saveOriginalAudio = true;
        removeAllClips();
        if (cameraView != null) {
            cameraView.stopDuetVideo();
        }
    }

    public boolean isRecording() {
        return isRecording;
    }
}
