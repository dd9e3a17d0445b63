/*
 * Decides whether Apollo may be used, based on a network-type whitelist and a channel blacklist
 * that are fixed in code. One eagerly created instance loads both whitelists and the channel
 * verdict once, in its constructor, and logs them. After that, each call to isApolloAllowed checks
 * the current network type against the stored Apollo whitelist.
 */
package com.calbenor.android.player.core;

import android.text.TextUtils;

import com.calbenor.android.player.apollo.ApolloLoader;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.crypto.NetworkUtil;
import com.calbenor.base.util.log.DebugLog;

public class PlayerWhitelist {
    private static final String TAG = "b";
    /**
     * Built when the class loads, so the channel id is read from RunTime only at that moment.
     */
    private static PlayerWhitelist instance = new PlayerWhitelist();
    private String youtubeNativeWhitelist;
    private String apolloPreloadWhitelist;
    private boolean apolloEnabled;

    public static PlayerWhitelist getInstance() {
        return instance;
    }

    private PlayerWhitelist() {
        youtubeNativeWhitelist = loadYoutubeWhitelist();
        apolloPreloadWhitelist = loadApolloWhitelist();
        apolloEnabled = checkChannelAllowed();
        DebugLog.debug(TAG, "youtube native播放网络白名单=" + youtubeNativeWhitelist + "||apollo预加载网络白名单=" + apolloPreloadWhitelist);
    }

    private String loadYoutubeWhitelist() {

        String whiteName = "all";

        if (!TextUtils.isEmpty(whiteName)) {
            return whiteName.toLowerCase();
        }
        return "all";
    }

    /**
     * Returns false when the runtime channel id is empty or equals any ';'-separated blacklist
     * entry. An empty blacklist allows every channel.
     */
    private boolean checkChannelAllowed() {
        String blackChannel = "com.uc.vmate.app.gp";
        DebugLog.debug(TAG, "渠道号黑名单=" + blackChannel);
        if (!TextUtils.isEmpty(blackChannel)) {
            String currentChannel = RunTime.getValue("channel_id");
            if (TextUtils.isEmpty(currentChannel)) {
                return false;
            }
            String[] disallowedChannels = blackChannel.split(";");
            for (String disallowedChannel : disallowedChannels) {
                if (currentChannel.equals(disallowedChannel)) {
                    DebugLog.debug(TAG, "渠道号为" + currentChannel + "不允许使用apollo播放");
                    return false;
                }
            }
        }

        return true;
    }

    private String loadApolloWhitelist() {
        String whiteName = "wifi;4g;3g";

        if (!TextUtils.isEmpty(whiteName)) {
            return whiteName.toLowerCase();
        }
        return "wifi;4g;3g";
    }

    /**
     * Needs a non-empty whitelist and a true result from ApolloLoader.ensureInitialized. That call
     * is made before the "all"/"none" checks, so it still runs when the answer is "none".
     */
    public boolean isApolloAllowed() {
        if (!TextUtils.isEmpty(apolloPreloadWhitelist) && ApolloLoader.ensureInitialized(AppHolder.getContext())) {
            if ("all".equals(apolloPreloadWhitelist)) {
                return true;
            } else if ("none".equals(apolloPreloadWhitelist)) {
                return false;
            } else {
                String netType = NetworkUtil.getNetworkType();
                // This is a substring test on the whole whitelist. A type of "4G" lowercases to
                // "4g", which is found in "wifi;4g;3g", so the result is true. A null type gives
                // false.
                if (netType != null && apolloPreloadWhitelist.contains(netType.toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }
}
