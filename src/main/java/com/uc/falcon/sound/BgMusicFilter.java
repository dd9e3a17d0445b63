/*
 * glInit preloads sound effects and starts untriggered music at once. onEvent starts and stops
 * triggered music. dispose stops whatever is playing. start and stop route background music to the
 * IBgMusicPlayer and everything else to the ISoundPlayer. The playing flag keeps starts and stops
 * paired.
 */
package com.uc.falcon.sound;

import com.uc.falcon.base.FBO;
import com.uc.falcon.base.ISoundPlayer;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.context.EngineContext;
import com.uc.falcon.graphics.filter.TriggerFilter;

/**
 * The filter of a "music" element. It draws nothing: it starts the music when built (or when its
 * start trigger fires) and stops it on the stop trigger or on dispose. Background music goes to
 * the engine's IBgMusicPlayer, which hands it to the recorder; other music is a sound effect
 * played by the engine's ISoundPlayer.
 */
public class BgMusicFilter extends TriggerFilter {

    private String path;
    private int loopTimes;
    private boolean isBgMusic;
    private String tag;
    /**
     * Set by start even when no player exists, so a later stop still runs its cleanup.
     */
    private boolean playing = false;
    /**
     * Stays true for the filter's life once the background player has been given the path.
     */
    private boolean handedOver = false;

    /**
     * loopTimes is the element's "loop" (-1 loops forever) and isBgMusic its "isBgMusic".
     */
    public BgMusicFilter(EngineContext context, String path, int loopTimes, boolean isBgMusic) {
        super(context);
        this.path = path;
        this.loopTimes = loopTimes;
        this.isBgMusic = isBgMusic;
    }

    /**
     * The tag goes with the path to the background music player and to State as the current
     * music tag.
     */
    public BgMusicFilter changeMusic(String tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public int glInit() {
        if (!isBgMusic && context.getPlayer() != null) {
            // Only sound effects are preloaded; background music goes to its own player.
            context.getPlayer().preload(path);
        }
        // glInit runs again on a new GL context or a scene restart; music already playing goes on.
        if (trigger == null && !playing) {
            // With no trigger, music starts at init and runs until dispose.
            start();
        }
        return 0;
    }

    @Override
    public void onEvent(FalconEvent event) {
        if (trigger == null) {
            return;
        }
        // The start trigger is checked only while stopped and the stop trigger only while playing,
        // so an event cannot start and stop it at once.
        if (!playing && trigger.triggerPrimary(-1, event)) {
            start();
        } else if (playing && trigger.triggerSecondary(-1, event)) {
            stop();
        }
    }

    @Override
    public void glProcess(FBO fbo, int width, int height, int textureId) {
    }

    @Override
    public void dispose() {
        // Goes through stop, so disposing a filter that never played does nothing.
        stop();
    }

    private void start() {
        playing = true;
        if (isBgMusic) {
            IBgMusicPlayer player = context.getBgMusicPlayer();
            // The tag and path are recorded in State before the null-player check, so they are set
            // even without a player.
            context.getState().setCurrentMusicTag(tag, path);
            if (player == null) {
                return;
            }
            // The first start hands the music over; later starts resume it.
            if (handedOver) {
                // Resumes through onInit instead of handing over the same music again.
                player.onInit();
            } else {
                player.onMusicChanged(path, tag);
                handedOver = true;
            }
        } else {
            ISoundPlayer player = context.getPlayer();
            if (player != null) {
                player.play(path, loopTimes);
            }
        }
    }

    private void stop() {
        // Guards against a double stop, for example a stop trigger followed by dispose.
        if (!playing) {
            return;
        }
        playing = false;
        if (isBgMusic) {
            IBgMusicPlayer player = context.getBgMusicPlayer();
            if (player != null) {
                // Background music is ended by disposing its player, not by passing the path.
                player.dispose();
            }
        } else {
            ISoundPlayer player = context.getPlayer();
            if (player != null) {
                // Sound effects are stopped by path, matching the path passed to play.
                player.stop(path);
            }
        }
    }
}
