/*
 * Holds the state of one topic page. parseIntent clears earlier state, reads the referrer, topic
 * id, title and log info from the intent extras, publishes the id and title to TopicSession, then
 * requests the topic detail by id. The outcome reaches the ITopicModelListener in one of two ways.
 * onIntentParseFail fires for an empty id, a failed request, a non-zero status, or a user detail
 * missing uid, identity or username; otherwise the detail is kept, loaded becomes true and
 * onIntentParseSuccess fires. Until a detail arrives, the getters return defaults or the intent
 * values.
 */
package com.calbenor.android.ui.ugc.topic;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.calbenor.android.entity.hashtag.TopicDetailResponse;
import com.calbenor.android.network.MGHttpManager;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.network.base.common.MGHttpCallback;

import java.util.Locale;

public class TopicModel {

    /**
     * Set to any response with status 0, even when its user then fails hasValidUser, so the
     * getters can read it while loaded stays false.
     */
    private TopicDetailResponse detail;

    /**
     * True only once a status-0 detail with a complete user has arrived; reset clears it.
     */
    private boolean loaded = false;

    private String referrer;

    private String topicId;
    private String topicTitle;

    private BaseLogInfo logInfo;

    /**
     * Each call starts from reset, so nothing from an earlier intent survives; listener may be
     * null.
     */
    public void parseIntent(Intent intent, ITopicModelListener listener) {
        reset();
        readIntentExtras(intent);
        if (hasValidUser()) {
            if (listener != null) {
                listener.onIntentParseSuccess();
            }
        }
        fetchTopicDetail(listener);
    }

    public TopicDetailResponse getDetail() {
        return detail;
    }

    public String getReferrer() {
        return referrer;
    }

    /**
     * Before any detail arrives, this falls back to the id read from the extras.
     */
    public String getHashTagId() {
        return detail == null ? topicId : detail.getHashTagId();
    }

    public String getHashTag() {
        return detail == null ? "" : detail.getHashTag();
    }

    public BaseLogInfo getLogInfo() {
        return logInfo;
    }

    /**
     * With no detail the type is 1, so isSingleTemplate reports true.
     */
    public int getTemplateType() {
        return detail != null ? detail.getTemplateType() : 1;
    }

    public boolean isSingleTemplate() {
        return getTemplateType() == 1;
    }

    public String getCoverImgUrl() {
        return detail != null ? detail.getCoverImgUrl() : "";
    }

    public String getShootButtonTip() {
        String tip = "";
        if (detail != null) {
            String s;
            // Only the language is compared, so any English default, including en_US, gets the
            // English tip; any other language gets the Arabic one.
            if (Locale.ENGLISH.getLanguage().equals(Locale.getDefault().getLanguage())) {
                s = detail.getShootButtonTipEn();
            } else {
                s = detail.getShootButtonTipAr();
            }
            // A null or empty tip for the chosen language gives "", never null.
            if (TextUtils.isEmpty(s)) {
                return "";
            }
            tip = s;
        }
        return tip;
    }

    public boolean isHost() {
        // The identity must equal "Host" exactly, case included.
        if (detail != null && detail.getUserDetail() != null && "Host".equals(detail.getUserDetail().getIdentity())) {
            return true;
        }
        return false;
    }

    public boolean isLoaded() {
        return loaded;
    }


    private void readIntentExtras(Intent intent) {
        // Without extras the reset values stay, including the empty id, so fetchTopicDetail
        // reports failure; TopicSession is left untouched.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle bundle = intent.getExtras();
        referrer = bundle.getString("refer", "");
        topicId = bundle.getString("id", "");
        // "id" wins; "hashtagid" is read only when "id" is missing or empty.
        if (TextUtils.isEmpty(topicId)) {
            topicId = bundle.getString("hashtagid", "");
        }
        topicTitle =  bundle.getString("title","");
        logInfo = bundle.getParcelable("log_info");

        // Tags the passed log info with the topic id, which may be "".
        if (logInfo != null) {
            logInfo.addParam("hashtag_id", topicId);
        }

        // Publishes this topic globally. The hashtag type is cleared because it is only known after
        // the detail loads.
        TopicSession.setHashTagId(topicId);
        TopicSession.setTopicTitle(topicTitle);
        TopicSession.setHashTagType("");
    }

    private void fetchTopicDetail(final ITopicModelListener listener) {
        // An empty id fails at once without a network request.
        if (TextUtils.isEmpty(topicId)) {
            if (listener != null) {
                listener.onIntentParseFail();
            }
            return;
        }
        MGHttpManager.getInstance().fetchHashtagDetail(topicId, new MGHttpCallback() {
                    @Override
                    public void handleResponse(Object response) {
                        onDetailResponse((TopicDetailResponse) response);
                    }

                    public void onDetailResponse(final TopicDetailResponse response) {
                        // Status 0 means success; a null response or any other status is a
                        // failure.
                        if (response == null || response.getStatus() != 0) {
                            if (listener != null) {
                                listener.onIntentParseFail();
                            }
                        } else {
                            onDetailLoaded(response, listener);
                        }
                    }

                    @Override
                    public void onResponseFail(Throwable error) {
                        if (listener != null) {
                            listener.onIntentParseFail();
                        }
                    }
                }
        );
    }

    private void onDetailLoaded(TopicDetailResponse response, ITopicModelListener listener) {
        if (response.getStatus() == 0) {
            detail = response;
            if (hasValidUser()) {
                loaded = true;
                if (listener != null) {
                    listener.onIntentParseSuccess();
                }
            } else {
                if (listener != null) {
                    listener.onIntentParseFail();
                }
            }
        } else {
            if (listener != null) {
                listener.onIntentParseFail();
            }
        }
    }

    public boolean hasValidUser() {
        if (detail == null || detail.getUserDetail() == null) {
            return false;
        }
        // All three of uid, identity and username must be non-empty.
        return !TextUtils.isEmpty(detail.getUserDetail().getUid())
                && !TextUtils.isEmpty(detail.getUserDetail().getIdentity())
                && !TextUtils.isEmpty(detail.getUserDetail().getUsername());
    }

    private void reset() {
        // Strings go back to "" rather than null, matching the defaults used for missing extras.
        detail = null;
        referrer = "";
        topicId = "";
        topicTitle = "";
        loaded = false;
        logInfo = null;
    }
}
