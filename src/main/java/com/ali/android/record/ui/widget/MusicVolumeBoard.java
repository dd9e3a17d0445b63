/*
 * Wraps an existing view that holds two SeekBars, one for the original sound and one for the
 * music, plus a label; nothing is inflated here. User drags turn progress 0 to 100 into a volume
 * from 0.0 to 1.0 and report it to MusicVolumeBoardListener, both while dragging and once when the
 * drag ends. originalVolume and musicVolume keep each bar's level, so disabling a bar can set it
 * to zero and enabling it can restore that level. show and dismiss switch visibility with slide
 * animations, and dismiss also notifies the listener.
 */
package com.ali.android.record.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ali.android.R;

/**
 * 混音音量调整面板
 */
public class MusicVolumeBoard {
    /**
     * 混音音量UI回调接口
     */
    public interface MusicVolumeBoardListener {
        /**
         * 原音音量改变时回调
         */
        void onOriginalVolumeChanged(float volume);

        /**
         * Called once when the drag ends, with the bar's final level as a value from 0.0 to 1.0.
         */
        void onOriginalVolumeStopTrack(float volume);

        /**
         * 音乐音量改变时回调
         */
        void onMusicVolumeChanged(float volume);

        /**
         * Same as onOriginalVolumeStopTrack, for the music bar.
         */
        void onMusicVolumeStopTrack(float volume);

        /**
         * Called from dismiss right after the slide-out animation starts.
         */
        void onDismiss();
    }

    //音量调整UI
    private View view;
    /**
     * Last progress of each bar, from 0 to 100. It lets a disabled bar show 0 and get its level
     * back when enabled. Both fields start at 100, matching the bars' initial level.
     */
    private int musicVolume = 100;
    private int originalVolume = 100;
    /**
     * Both animations are loaded on first use and reused on later calls.
     */
    private Animation inAnimation;
    private Animation outAnimation;
    private MusicVolumeBoardListener listener;
    private Context context;
    private SeekBar musicVolumeBar;
    private SeekBar originalVolumeBar;
    private TextView changeMusicText;

    /**
     * The view must contain the three ids used in initViews, because the bars are used without a
     * null check.
     */
    public MusicVolumeBoard(Context context, View view) {
        this.context = context;
        this.view = view;

        initViews();
    }

    private void initViews() {
        changeMusicText = (TextView) this.view.findViewById(R.id.tv_change_music);

        originalVolumeBar = (SeekBar) this.view.findViewById(R.id.edit_original_weight);
        // A maximum of 100 makes progress a percentage; setVolumes scales by getMax, so it follows
        // this value.
        originalVolumeBar.setMax(100);
        originalVolumeBar.setProgress(100);
        originalVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Setting progress in code (setVolumes or enabling and disabling) skips the
                // listener and the saved field; without this check, disabling would save 0 and a
                // later enable would restore 0.
                if (!fromUser) {
                    return;
                }

                originalVolume = progress;
                // For example, progress 35 gives a volume of 0.35.
                float volume = progress / 100.0f;
                if (MusicVolumeBoard.this.listener != null) {
                    MusicVolumeBoard.this.listener.onOriginalVolumeChanged(volume);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (MusicVolumeBoard.this.listener != null) {
                    // Reads the bar itself; after a user drag this equals the saved
                    // originalVolume.
                    MusicVolumeBoard.this.listener.onOriginalVolumeStopTrack(seekBar.getProgress() / 100.0f);
                }
            }
        });

        musicVolumeBar = (SeekBar) this.view.findViewById(R.id.ugc_edit_music_weight);
        musicVolumeBar.setMax(100);
        musicVolumeBar.setProgress(100);
        musicVolumeBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (!fromUser) {
                            return;
                        }

                        musicVolume = progress;
                        float volume = progress / 100.0f;
                        if (MusicVolumeBoard.this.listener != null) {
                            MusicVolumeBoard.this.listener.onMusicVolumeChanged(volume);

                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        if (MusicVolumeBoard.this.listener != null) {

                            MusicVolumeBoard.this.listener.onMusicVolumeStopTrack(seekBar.getProgress() / 100.0f);
                        }
                    }
                });
    }

    /**
     * changeMusicText must have been found in initViews, or this throws.
     */
    public void setChangeMusicState(boolean isChange) {
        if(isChange){
            changeMusicText.setText(context.getText(R.string.ugc_dialog_change_music));
        }else{
            changeMusicText.setText(context.getText(R.string.ugc_dialog_select_music));
        }
    }

    public void setMusicVolumeEnabled(boolean enabled) {
        musicVolumeBar.setEnabled(enabled);
        // Enabling restores the saved level. Because musicVolume starts at 100, enabling before any
        // drag, setVolumes or disable leaves the bar at its initial 100.
        if (enabled) {
            musicVolumeBar.setProgress(musicVolume);
            musicVolumeBar.setThumb(context.getResources().getDrawable(R.drawable.ugc_seekbar_thum));
        } else {
            musicVolume = musicVolumeBar.getProgress();
            musicVolumeBar.setProgress(0);
            musicVolumeBar.setThumb(context.getResources().getDrawable(R.drawable.ugc_seekbar_thum_dis));
        }
    }

    /**
     * Works the same way as setMusicVolumeEnabled. Disabling twice in a row saves 0 on the second
     * call, so the next enable restores 0, not the earlier level.
     */
    public void setOriginalVolumeEnabled(boolean enabled) {
        originalVolumeBar.setEnabled(enabled);
        if (enabled) {
            originalVolumeBar.setProgress(originalVolume);
            originalVolumeBar.setThumb(context.getResources().getDrawable(R.drawable.ugc_seekbar_thum));
        } else {
            originalVolume = originalVolumeBar.getProgress();
            originalVolumeBar.setProgress(0);
            originalVolumeBar.setThumb(context.getResources().getDrawable(R.drawable.ugc_seekbar_thum_dis));
        }
    }

    public void setVolumes(float originalVolume, float musicVolume) {
        // The cast truncates: 0.555 times 100 gives 55. SeekBar keeps progress within 0 to max, so
        // out-of-range input is limited by the bar.
        this.originalVolumeBar.setProgress((int) (originalVolume * this.originalVolumeBar.getMax()));
        this.musicVolumeBar.setProgress((int) (musicVolume * this.musicVolumeBar.getMax()));
        // Reading back from the bars stores the same whole-number 0 to 100 level that a user drag
        // would store.
        this.originalVolume = this.originalVolumeBar.getProgress();
        this.musicVolume = this.musicVolumeBar.getProgress();
    }

    public void setListener(MusicVolumeBoardListener listener) {
        this.listener = listener;
    }

    public View getView() {
        return view;
    }

    public boolean isShowing() {
        // Reflects visibility only; dismiss sets GONE at once, so this is false during the
        // slide-out.
        return (view.getVisibility() == View.VISIBLE);
    }

    public void show() {


        // Made visible before the animation starts, so the slide-in can be seen.
        view.setVisibility(View.VISIBLE);
        if (inAnimation == null) {
            inAnimation = AnimationUtils.loadAnimation(context, R.anim.in_from_bottom);
        }
        view.startAnimation(inAnimation);
    }

    public void dismiss() {
        // Visibility changes immediately, so isShowing and onDismiss do not wait for the slide-out
        // to end.
        view.setVisibility(View.GONE);
        if (outAnimation == null) {
            outAnimation = AnimationUtils.loadAnimation(context, R.anim.out_to_bottom);
        }
        view.startAnimation(outAnimation);

        if (listener != null) {
            listener.onDismiss();
        }
    }

}
