/*
 * Chooses between the Apollo player and the platform player and builds the matching IMediaPlayer
 * through one lazily created shared instance. selectPlayerType records the choice and createPlayer
 * reads it, so selectPlayerType should come first. createSystemPlayer and createApolloPlayer also
 * overwrite the recorded type.
 */
package com.calbenor.android.player.adapter;

import android.content.Context;

import com.calbenor.android.player.apollo.ApolloLoader;

public class PlayerFactory {

    private static final int PLAYER_TYPE_DEFAULT = 0;

    private static final int PLAYER_TYPE_APOLLO = 2;

    /**
     * Mutable state shared by every caller of the singleton; it holds 0 or 2 and is read by
     * createPlayer and getPlayerType.
     */
    private int playerType;

    private PlayerFactory(){
        playerType = PLAYER_TYPE_DEFAULT;
    }

    public static PlayerFactory getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Apollo is chosen only when forceDefault is false and ApolloLoader reports its native
     * libraries ready. For example, selectPlayerType(false, ctx) with a failed check stores and
     * returns 0.
     */
    public int selectPlayerType(boolean forceDefault, Context context) {

        if (forceDefault) {
            playerType = PLAYER_TYPE_DEFAULT;
        } else {
            boolean isInit = ApolloLoader.ensureInitialized(context);
            if (isInit) {
                playerType = PLAYER_TYPE_APOLLO;
            } else {
                playerType = PLAYER_TYPE_DEFAULT;
            }
        }

        return playerType;
    }

    public IMediaPlayer createPlayer(Context context) throws Throwable {

        IMediaPlayer mediaPlayer;

        if (playerType == PLAYER_TYPE_APOLLO) {
            mediaPlayer = createApolloPlayer(context);
        } else {
            mediaPlayer = createSystemPlayer(context);
        }

        return mediaPlayer;
    }

    public IMediaPlayer createSystemPlayer(Context context) {
        playerType = PLAYER_TYPE_DEFAULT;
        return new SystemMediaPlayer(context);
    }

    public IMediaPlayer createApolloPlayer(Context context) throws Throwable {

        IMediaPlayer mediaPlayer;

        playerType = PLAYER_TYPE_APOLLO;
        mediaPlayer = new MediaPlayerAdapter(context.getApplicationContext());

        return mediaPlayer;
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * Holder defers building the instance until getInstance first touches it, because the JVM runs
     * class initialization once, on first use.
     */
    private static class Holder {
        private static PlayerFactory INSTANCE = new PlayerFactory();
    }
}
