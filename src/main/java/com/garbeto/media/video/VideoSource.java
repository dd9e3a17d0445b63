/*
 * Plays a local video file through MediaSpeedPlayer and reads its display width and height from
 * the file's metadata. It exposes the player's texture updates, transform matrix and pts provider
 * so a renderer and encoders can follow playback. pause, resume, stop and release are posted to
 * PlaybackThread's handler; they run later on that thread, in the order posted, and return before
 * the player acts. open, start, seekToStart and the texture calls run on the caller's thread.
 */
package com.garbeto.media.video;

import android.annotation.TargetApi;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import com.garbeto.media.shortvideo.IPtsProvider;
import com.garbeto.media.shortvideo.player.DuetVideoListener;
import com.garbeto.media.shortvideo.player.MediaSpeedPlayer;

import java.io.IOException;

@TargetApi(18)
public class VideoSource {
    private MediaSpeedPlayer player;
    /**
     * Set only after prepare succeeds and cleared by stop's posted task, so a repeated stop does
     * nothing and seekToStart acts only between a successful open and stop.
     */
    private boolean prepared;
    /**
     * Recorded at the start of open; start, pause and resume only check that it is set.
     */
    private String path;
    private float speed = 1f;
    private int width;
    private int height;

    public VideoSource() {
        player = new MediaSpeedPlayer();
    }

    public IPtsProvider getPtsProvider(){
        // Encoders use this provider to stamp frames with the player's timeline.
        return player.getPtsProvider();
    }

    public void setListener(DuetVideoListener listener) {
        player.setPlaybackListener(listener);
    }

    public void setSpeed(float speed){
        this.speed = speed;
        player.setSpeed(this.speed);
    }

    /**
     * Returns false on any exception during metadata reading or prepare, such as a missing value
     * that makes parseInt fail.
     */
    public boolean open(String path) throws IOException {
        this.path = path;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if(Build.VERSION.SDK_INT >= 17) {
                // The rotation key needs API 17; on older devices the raw encoded size is kept.
                // For example, a 1920x1080 stream tagged with rotation 90 reports width 1080 and
                // height 1920.
                int rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                // Rotated by 90 or 270 degrees: swap width and height
                if (rotation % 180 != 0) {
                    int temp = this.height;
                    this.height = this.width;
                    this.width = temp;
                }
            }
            // The retriever is released before the player opens the same path.
            retriever.release();

            player.setDataSource(this.path);
            player.prepare();
            prepared = true;
            return true;
        } catch (Exception ex){
            return false;
        }
    }

    public int updateTexture() {
        return player.updateTexture();
    }

    public void start() throws IOException {
        if (this.path != null) {
            player.start();
        }
    }

    public void pause() {
        if (this.path != null) {
            // Posting runs pause on the playback thread after any calls posted earlier.
            PlaybackThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    player.pause();
                }
            });
        }
    }

    public void resume() {
        if (this.path != null) {
            PlaybackThread.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    player.resume();
                }
            });

        }
    }

    public void stop() {
        PlaybackThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs on the playback thread, so a stop posted before open
                // finishes still finds prepared false and does nothing.
                if(!prepared) {
                    return;
                }
                prepared = false;
                player.stop();
            }
        });
    }

    public void release() {
        PlaybackThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    player.release();
                }
            }
        });
    }

    public void getTransformMatrix(float[] mtx){
        player.getTransformMatrix(mtx);
    }

    public void seekToStart() {
        if(prepared) {
            // Seeking to position 0 happens only while the player is prepared.
            player.seekTo(0);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

}
