/*
 * Wraps one Retrofit service in a process-wide singleton and exposes one method for each server
 * endpoint. Callback-style methods build a Call and pass it to enqueueCall. enqueueCall sorts each
 * response by its body type and either hands the body to the MGHttpCallback or turns the outcome
 * into an MGHttpException. handleResponse adds a check that the body's status field is 0. Rx-style
 * methods return the service's Observable, sometimes with io/main-thread schedulers or an
 * ApiTransformers step. The login and contact calls AES-encrypt sensitive fields, and the phone
 * calls also sign a timestamped parameter map.
 */
package com.calbenor.android.network;

import android.text.TextUtils;
import android.util.Log;

import com.ali.android.record.bean.BGMHotWordListResponse;
import com.ali.android.record.bean.FavoriteBGMListResponse;
import com.ali.android.record.bean.OnlineMusicResponse;
import com.ali.android.record.bean.OnlineMusicTagResponse;
import com.ali.android.record.bean.PasterResponse;
import com.ali.android.record.bean.SearchMusicResponse;
import com.ali.android.record.bean.activity.BannerPos;
import com.calbenor.android.base.basefragment.model.FeedResponse;
import com.calbenor.android.base.util.ApiTransformers;
import com.calbenor.android.entity.comment.CommentResponseAddDel;
import com.calbenor.android.entity.comment.CommentResponseItem;
import com.calbenor.android.entity.comment.QueryCommentResponse;
import com.calbenor.android.entity.firends.VakaContact;
import com.calbenor.android.entity.follow.FollowNewVideoCountResponse;
import com.calbenor.android.entity.follow.UGCFollowModel;
import com.calbenor.android.entity.hashtag.HashTagItem;
import com.calbenor.android.entity.hashtag.TopicDetailResponse;
import com.calbenor.android.entity.like.LikeResponse;
import com.calbenor.android.entity.msg.MsgDataListApiModel;
import com.calbenor.android.entity.music.MusicTopic;
import com.calbenor.android.entity.setting.PrivacyResponse;
import com.calbenor.android.entity.setting.SignInResponse;
import com.calbenor.android.entity.share.ShortLink;
import com.calbenor.android.entity.user.ServerCardModel;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.manager.follow.FollowResponse;
import com.calbenor.android.manager.share.ShareReserved;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.apimodel.base.BaseListDataApiModel;
import com.calbenor.base.network.base.common.MGHttpCallback;
import com.calbenor.base.network.base.common.MGHttpConst;
import com.calbenor.base.network.base.common.MGHttpException;
import com.calbenor.base.network.base.impl.retrofit.RetrofitClient;
import com.calbenor.base.network.base.impl.retrofit.converter.FastJsonConverterFactory;
import com.calbenor.base.util.crypto.AesUtil;
import com.calbenor.base.util.log.DebugLog;
import com.ta.utdid2.device.UTDevice;

import io.reactivex.Observable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.Response;

public class MGHttpManager {

    /**
     * Holder idiom: the JVM initialises this nested class, and so creates INSTANCE, only on the
     * first getInstance call, and does so thread-safely without explicit locking.
     */
    private static class InstanceHolder {
        private static final MGHttpManager INSTANCE = new MGHttpManager();
    }

    /**
     * Static and built once during class initialisation, so the base URL is read a single time and
     * every instance shares this service. The FastJson factory parses bodies, and the RxJava2
     * adapter lets service methods return Observable as well as Call.
     */
    private static MGHttpService apiService = RetrofitClient.getInstance().createService(MGHttpService.class, ServerUrls.getBaseUrl(), FastJsonConverterFactory.getInstance(),
            RxJava2CallAdapterFactory.create());

    public static MGHttpManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void fetchCountryList(MGHttpCallback<BaseDataApiModel<String>> callback) {
        Call<BaseDataApiModel<String>> call = apiService.getCountryList();
        // The two flags used throughout: false means the body's status field must be 0 before the
        // callback gets it; true means network failures reach the callback wrapped as a type-1
        // MGHttpException rather than as the raw Throwable.
        enqueueCall(call, callback, false, true);
    }

    public void fetchProvinceCityList(int code, MGHttpCallback<BaseDataApiModel<String>> callback) {
        Call<BaseDataApiModel<String>> call = apiService.getProvinceCityList(code);
        enqueueCall(call, callback, false, true);
    }

    public void modifyProfile(String username, int gender, String biography, String birthday, String cityId, String countryCode, File file,
            MGHttpCallback<BaseDataApiModel<ServerCardModel>> callback) {
        MultipartBody.Part filePart;
        // The avatar is optional; without a file the part is passed as null alongside the text
        // parts.
        if(file != null){
            // Sent under form field "file" with filename "avatar", always labelled image/png
            // whatever the file actually contains.
            filePart = MultipartBody.Part.createFormData("file", "avatar", RequestBody.create(MediaType.parse("image/png"), file));
        }else{
            filePart = null;
        }
        // Each text field is sent as a text/plain part, with gender as its decimal string, e.g. 1
        // becomes "1".
        Call<BaseDataApiModel<ServerCardModel>> call = apiService.modifyProfileData(RequestBody.create(MediaType.parse("text/plain"), username),
                RequestBody.create(MediaType.parse("text/plain"), gender + ""), RequestBody.create(MediaType.parse("text/plain"), biography), RequestBody.create(MediaType.parse("text/plain"), birthday), RequestBody.create(MediaType.parse("text/plain"), cityId), RequestBody.create(MediaType.parse("text/plain"), countryCode), filePart);
        enqueueCall(call, callback, false, true);
    }

    public void guestRegister(MGHttpCallback<BaseDataApiModel<ServerCardModel>> callback) {
        Call<BaseDataApiModel<ServerCardModel>> call = apiService.requestGuestRegister();
        enqueueCall(call, callback, false, true);
    }

    public void thirdLogin(String openId, String thirdType, String token, String name, String secret,
            MGHttpCallback<BaseDataApiModel<ServerCardModel>> callback) {
        // Falls back to an empty string when no user is current, so the uid argument is never
        // null.
        String uid = TextUtils.isEmpty(UserManager.getCurrentUid()) ? "" : UserManager.getCurrentUid();
        // openId, token, name and secret are AES-encrypted before sending; thirdType goes as plain
        // text.
        Call<BaseDataApiModel<ServerCardModel>> call = apiService
                .requestThirdLogin(uid, AesUtil.encrypt(openId), thirdType, AesUtil.encrypt(token), AesUtil.encrypt(name), AesUtil.encrypt(secret));
        DebugLog.debug("MGHttpManager",
                "openid = " + openId + ",thirdType = " + thirdType + ",name = " + name);
        enqueueCall(call, callback, false, true);
    }

    public void fetchMessages(long cursor, MGHttpCallback<MsgDataListApiModel> callback) {
        // Page size is fixed at 10; the cursor is passed through unchanged from the caller.
        Call<MsgDataListApiModel> call = apiService.getMessages(10, cursor);
        enqueueCall(call, callback, false, true);
    }

    public void fetchVideoDetail(String itemId, MGHttpCallback<FeedResponse> callback) {
        System.currentTimeMillis();
        Call<FeedResponse> call = apiService.getVideoDetail(itemId);
        // With the status check bypassed, any HTTP-successful BaseApiModel body reaches the
        // callback even if its status is nonzero, so the caller must inspect it.
        enqueueCall(call, callback, true, true);
    }

    public void deleteVideo(String vid, MGHttpCallback<BaseApiModel> callback) {
        Call<BaseApiModel> call = apiService.deleteVideo(vid);
        // Both flags false: the status must be 0, and network failures reach the callback as the
        // raw Throwable.
        enqueueCall(call, callback, false, false);

    }

    public void queryCommentPermission(String vid, String anchor_uid, MGHttpCallback<BaseDataApiModel<QueryCommentResponse>> callback) {
        Call<BaseDataApiModel<QueryCommentResponse>> call = apiService.queryCommentPermission(vid, anchor_uid);
        enqueueCall(call, callback, false, true);

    }

    public void fetchCommentList(String vid, String cursor, String headCids, MGHttpCallback<BaseDataApiModel<List<CommentResponseItem>>> callback) {
        // Comments are requested 30 at a time.
        Call<BaseDataApiModel<List<CommentResponseItem>>> call = apiService.getCommentListStack(vid, 30, cursor, headCids);
        enqueueCall(call, callback, false, true);
    }

    public void addComment(String vid, String ownerUid, String content, String replyCid, MGHttpCallback<CommentResponseAddDel> callback) {
        Call<CommentResponseAddDel> call = apiService.addComment(vid, ownerUid, content, replyCid);
        enqueueCall(call, callback, false, true);
    }

    public void delComment(String vid, String cid, MGHttpCallback<CommentResponseAddDel> callback) {
        Call<CommentResponseAddDel> call = apiService.delComment(vid, cid);
        enqueueCall(call, callback, false, true);
    }

    public void likeComment(String vid, String commentId, String uid, MGHttpCallback<BaseApiModel> callback) {
        Call<BaseApiModel> call = apiService.likeComment(vid, commentId, uid);
        enqueueCall(call, callback, false, true);
    }

    public void dislikeComment(String vid, String commentId, String uid, MGHttpCallback<BaseApiModel> callback) {
        Call<BaseApiModel> call = apiService.disLikeComment(vid, commentId, uid);
        enqueueCall(call, callback, false, true);
    }

    public void fetchHashtagDetail(String hashtagId, MGHttpCallback<TopicDetailResponse> callback) {
        Call<TopicDetailResponse> call = apiService.requestHashtagDetail(hashtagId);
        enqueueCall(call, callback, false, true);
    }

    public void fetchUserDetail(String targetUid, MGHttpCallback<BaseDataApiModel<ServerCardModel>> callback) {
        Call<BaseDataApiModel<ServerCardModel>> call = apiService.requestUserDetail(targetUid);
        enqueueCall(call, callback, false, true);
    }

    /**
     * Unlike the fire-and-forget methods, this returns the Call so the caller can cancel it. It
     * skips enqueueCall, always enforces the status check through handleResponse, and has no null
     * guard, so callback must be non-null.
     */
    public Call<BaseDataApiModel<ServerCardModel>> enqueueUserDetail(final String targetUid,
            final MGHttpCallback<BaseDataApiModel<ServerCardModel>> callback) {
        final Call<BaseDataApiModel<ServerCardModel>> call = apiService.requestUserDetail(targetUid);
        call.enqueue(new Callback<BaseDataApiModel<ServerCardModel>>() {
            @Override
            public void onResponse(Call<BaseDataApiModel<ServerCardModel>> call, Response<BaseDataApiModel<ServerCardModel>> response) {
                handleResponse(response, callback);
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // Network failures are always wrapped as type 1 here, matching enqueueCall's
                // wrap=true behaviour.
                callback.onResponseFail(createException(1, t));
            }
        });
        return call;
    }

    public void likeVideo(String vid, MGHttpCallback<LikeResponse> callback) {
        Call<LikeResponse> call = apiService.like(vid);
        // Like and dislike bypass the status check, so a nonzero status still arrives through
        // handleResponse of the callback.
        enqueueCall(call, callback, true, true);
    }

    public void dislikeVideo(String vid, MGHttpCallback<LikeResponse> callback) {
        Call<LikeResponse> call = apiService.dislike(vid);
        enqueueCall(call, callback, true, true);
    }

    public void reportShare(String id, MGHttpCallback<ShareReserved> callback) {
        Call<ShareReserved> call = apiService.shareReport(id);
        enqueueCall(call, callback, true, true);
    }

    public void sendNegativeFeedback(String vid) {
        // A null callback makes this fire-and-forget: enqueueCall drops the response, and
        // onFailure only logs.
        enqueueCall(apiService.negativeFeedback(vid), null, true, true);
    }

    /**
     * The request runs on the io scheduler, the body goes through apiModelTransformer, and
     * subscribers receive results on the Android main thread.
     */
    public Observable<UGCFollowModel> searchUsers(String keyword, int page, int pageSize) {
        return apiService.requestUserSearch(keyword, page, pageSize)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(ApiTransformers.apiModelTransformer())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public void addFollow(Map<String, String> paramMap, MGHttpCallback<FollowResponse> callback) {
        Call<FollowResponse> call = apiService.requestAddFollow(paramMap);
        enqueueCall(call, callback, true, true);
    }

    public void deleteFollow(Map<String, String> paramMap, MGHttpCallback<FollowResponse> callback) {
        Call<FollowResponse> call = apiService.requestDeleteFollow(paramMap);
        enqueueCall(call, callback, true, true);
    }

    /**
     * No ApiTransformers step here, so subscribers get the raw model on the main thread and must
     * check its status themselves.
     */
    public Observable<UGCFollowModel> fetchMyFollowList(Map<String, String> paramMap) {
        return apiService.requestMyFollowList(paramMap)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public Observable<UGCFollowModel> fetchFollowMeList(Map<String, String> paramMap) {
        return apiService.requestFollowMeList(paramMap).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * 用于搜索用户关注列表
     *
     * @param keyword
     * @param meUid
     * @param callback
     */
    public void searchUgcFollowList(String keyword, String meUid, MGHttpCallback<UGCFollowModel> callback) {
        Call<UGCFollowModel> call = apiService.requestUgcMeFollowSearchList(keyword, meUid);
        enqueueCall(call, callback, false, true);
    }

    public void fetchBgMusicTags(MGHttpCallback<OnlineMusicTagResponse> callback) {
        Call<OnlineMusicTagResponse> call = apiService.requestBgMusicTag();
        // Music and sticker calls use (true, false): no status check, and network failures are
        // delivered as the raw Throwable.
        enqueueCall(call, callback, true, false);
    }

    public void signIn(MGHttpCallback<SignInResponse> callback) {
        Call<SignInResponse> call = apiService.requestSignin();
        enqueueCall(call, callback, true, true);
    }

    public void fetchBgMusicList(int page, int pageSize, MGHttpCallback<OnlineMusicResponse> callback) {
        // The third service argument is the literal "test" for this list, for the tag list and for
        // search.
        Call<OnlineMusicResponse> call = apiService.requestBgMusicList(page, pageSize, "test");
        enqueueCall(call, callback, true, false);
    }

    public void fetchFavoriteMusicList(int page, int pageSize, MGHttpCallback<FavoriteBGMListResponse> callback) {
        Call<FavoriteBGMListResponse> call = apiService.requestFavoriteMusicList(page, pageSize);
        enqueueCall(call, callback, true, false);
    }

    public void addFavoriteBgm(int id, MGHttpCallback<BaseApiModel> callback) {
        Call<BaseApiModel> call = apiService.addFavoriteBGM(id);
        enqueueCall(call, callback, true, false);
    }

    public void removeFavoriteBgm(int id, MGHttpCallback<BaseApiModel> callback) {
        Call<BaseApiModel> call = apiService.removeFavoriteBGM(id);
        enqueueCall(call, callback, true, false);
    }

    public void fetchBgMusicByTag(int page, int pageSize, int tabId, MGHttpCallback<OnlineMusicResponse> callback) {
        Call<OnlineMusicResponse> call = apiService.requestBgMusicTagList(page, pageSize, tabId, "test");
        enqueueCall(call, callback, true, false);
    }

    public void searchBgMusic(int page, int pageSize, String name, MGHttpCallback<SearchMusicResponse> callback) {
        Call<SearchMusicResponse> call = apiService.requestBgMusicSearch(page, pageSize, name, "test");
        enqueueCall(call, callback, true, false);
    }

    public void fetchBgmHotWords(MGHttpCallback<BGMHotWordListResponse> callback) {
        Call<BGMHotWordListResponse> call = apiService.requestBGMHotWordList();
        enqueueCall(call, callback, true, false);
    }

    public void fetchPasterList(MGHttpCallback<PasterResponse> callback) {
        Call<PasterResponse> call = apiService.requestBgImgList();
        enqueueCall(call, callback, true, false);
    }

    public void fetchOnlineConfig(String key, MGHttpCallback<String> callback) {
        Call<String> call = apiService.requestOnlineConfig(key);
        // String bodies are delivered whenever the HTTP response is successful; no status field
        // exists to check.
        enqueueCall(call, callback, true, false);
    }

    /***
     * 获取隐私设置信息
     *
     * @param callback
     */
    public void fetchPrivacy(MGHttpCallback<PrivacyResponse> callback) {
        Call<PrivacyResponse> call = apiService.requestGetPrivacy();
        // Privacy calls bypass the status check but wrap network failures.
        enqueueCall(call, callback, true, true);
    }

    /***
     * 设置隐私设置值
     *
     * @param level
     * @param callback
     */
    public void setPrivacy(int level, MGHttpCallback<PrivacyResponse> callback) {
        Call<PrivacyResponse> call = apiService.requestSetPrivacy(level);
        enqueueCall(call, callback, true, true);
    }

    /***
     * 获取活动位置列表
     *
     * @param callback
     */
    public void fetchBannerPosList(MGHttpCallback<BaseDataApiModel<List<BannerPos>>> callback) {
        Call<BaseDataApiModel<List<BannerPos>>> call = apiService.requestBannerPosList();
        enqueueCall(call, callback, false, true);
    }

    /**
     * Lets callers outside enqueueCall apply the same rule. A status other than 0 throws a type-2
     * exception; for example, status 3 gives the message "API Error Code: 3" with apiErrorCode 3.
     */
    public void checkStatus(BaseApiModel apiModel) {
        if (!isSuccess(apiModel)) {
            MGHttpException exception = new MGHttpException("API Error Code: " + apiModel.getStatus());
            exception.setErrorType(2);
            exception.setApiErrorCode(apiModel.getStatus());
            throw exception;
        }
    }

    public void reportUgcVideo(String vid, String uid, int type, String desc, MGHttpCallback<BaseApiModel> callback) {
        Call<BaseApiModel> call = apiService.reportUgcVideo(vid, uid, type, desc);
        // Reporting and push-token calls use (true, false): a successful HTTP response is enough,
        // and raw Throwables are passed on failure.
        enqueueCall(call, callback, true, false);
    }

    public void registerNotice(String token, String uid, MGHttpCallback<String> callback) {
        Call<String> call = apiService.noticeRegister(token, uid);
        enqueueCall(call, callback, true, false);
    }

    public void updateNotice(String token, String uid, MGHttpCallback<BaseApiModel> callback) {
        Call<BaseApiModel> call = apiService.noticeUpdate(token, uid);
        enqueueCall(call, callback, true, false);
    }

    public void fetchMusicTopic(Map<String, String> paramMap, MGHttpCallback<BaseDataApiModel<MusicTopic>> callback) {
        Call<BaseDataApiModel<MusicTopic>> call = apiService.requestMusicTopic(paramMap);
        enqueueCall(call, callback, false, true);
    }

    public void fetchFollowNewVideoCount(MGHttpCallback<BaseDataApiModel<FollowNewVideoCountResponse>> callback) {
        Call<BaseDataApiModel<FollowNewVideoCountResponse>> call = apiService.requestFollowNewVideoCount();
        enqueueCall(call, callback, false, true);
    }

    /**
     * The request is subscribed on the io scheduler and then passed through apiModelTransformer.
     * No observeOn is added in this method.
     */
    public Observable<BaseListDataApiModel<HashTagItem>> fetchHashTagList(Map<String, String> paramMap) {
        return apiService.getHashTagList(paramMap)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(ApiTransformers.apiModelTransformer());
    }

    public Observable<ShortLink> fetchShortLink(String url, int type) {
        // Uses dataTransformer rather than apiModelTransformer, so the Observable emits ShortLink
        // instead of the wrapper model.
        return apiService.requestShortLink(url, type)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(ApiTransformers.dataTransformer());
    }

    /**
     * Status 0 is the only success value, and a null model counts as failure.
     */
    private boolean isSuccess(BaseApiModel apiModel) {
        if (apiModel != null && apiModel.getStatus() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Type 1 marks transport or HTTP failures and type 2 marks API status failures; the message is
     * prefixed with t's message. Every caller in this class passes 1.
     */
    public MGHttpException createException(int type, Throwable t) {
        MGHttpException exception = null;
        switch (type) {
            case 1:
                exception = new MGHttpException("HTTP Error Code: " + t.getMessage());
                break;
            case 2:
                exception = new MGHttpException("API Error Code: " + t.getMessage());
                break;
        }
        exception.setErrorType(type);
        return exception;
    }

    /**
     * There are three outcomes. An HTTP 200 with status 0 hands the body to the callback. An HTTP
     * 200 with status 5 yields a type-2 exception with apiErrorCode 5. An HTTP 404 yields a type-1
     * exception with httpErrorCode 404.
     */
    private <T extends BaseApiModel> void handleResponse(Response<T> response, MGHttpCallback<T> callback) {
        if (response.isSuccessful()) {
            if (isSuccess(response.body())) {
                callback.handleResponse(response.body());
            } else {
                MGHttpException exception = new MGHttpException("API Error Code: " + response.body().getStatus());
                exception.setErrorType(2);
                exception.setApiErrorCode(response.body().getStatus());
                callback.onResponseFail(exception);
            }
        } else {
            MGHttpException exception = new MGHttpException("HTTP Error Code: " + response.code());
            exception.setErrorType(1);
            exception.setHttpErrorCode(response.code());
            callback.onResponseFail(exception);
        }
    }

    /**
     * Dispatches a call asynchronously and routes the result by the runtime type of the body,
     * since T is unbounded. bypassApiStatusCheck and wrapHttpExceptionBeforeCallback choose the
     * status rule and the failure form as described above.
     */
    private <T> void enqueueCall(Call<T> call, final MGHttpCallback<T> callback, final boolean bypassApiStatusCheck,
            final boolean wrapHttpExceptionBeforeCallback) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // A null callback means the caller wants no result, so the response is discarded
                // here before any checks.
                if (callback == null) {
                    return;
                }

                // Defensive path that reports a missing response through the same failure route as
                // the other errors.
                if (response == null) {
                    handleFailedResponse(call, response);
                    return;
                }

                T retBody = response.body();
                if (retBody instanceof BaseApiModel) {
                    // In bypass mode only the HTTP status matters, and the body's own status field
                    // is ignored.
                    if (bypassApiStatusCheck) {
                        if (response.isSuccessful()) {
                            callback.handleResponse(retBody);
                        } else {
                            handleFailedResponse(call, response);
                        }
                    } else {
                        // Raw casts are needed because T is not declared as a BaseApiModel
                        // subtype; the instanceof check above ensures the body really is one.
                        handleResponse((Response) response, (MGHttpCallback) callback);
                    }
                } else if (retBody instanceof ShareReserved) {
                    if (response.isSuccessful()) {
                        callback.handleResponse(retBody);
                    } else {
                        handleFailedResponse(call, response);
                    }
                } else if (retBody instanceof String) {
                    if (response.isSuccessful()) {
                        callback.handleResponse(retBody);
                    } else {
                        handleFailedResponse(call, response);
                    }
                } else {
                    // Retrofit leaves body() null for non-2xx responses, so every HTTP error lands
                    // here regardless of the flags. A 2xx response with an empty body or an
                    // unlisted body type lands here too.
                    handleFailedResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Logged before the null check, so failures are recorded even for fire-and-forget
                // calls.
                DebugLog.error("onFailure:" + Log.getStackTraceString(t));
                if (callback != null) {
                    if (wrapHttpExceptionBeforeCallback) {
                        // Response failures come in as the MGHttpException built by
                        // handleFailedResponse and get wrapped again. For example, a 500 reaches
                        // the callback as "HTTP Error Code: Request failed, code: 500 , message:
                        // ..." with error type 1.
                        callback.onResponseFail(createException(1, t));
                    } else {
                        callback.onResponseFail(t);
                    }
                }
            }

            // Builds a readable reason and then reuses onFailure, so response-level failures share
            // its logging and its choice of wrapped or raw delivery.
            private void handleFailedResponse(Call<T> call, Response<T> response) {
                StringBuilder sb = new StringBuilder();
                sb.append("Request failed");
                if (response == null) {
                    sb.append(", response is null");
                } else if (!response.isSuccessful()) {
                    sb.append(", code: ").append(response.code()).append(" , message: ").append(response.message()).append(" , errorBody: ")
                            .append(response.errorBody());
                } else if (response.body() == null) {
                    // A successful response with a non-null body of an unlisted type matches no
                    // branch, leaving just "Request failed".
                    sb.append(", response.isSuccessful() is true, but response body is null");
                }
                onFailure(call, new MGHttpException(sb.toString()));
            }
        });
    }

    public Observable<List<VakaContact>> findVakaUsers(String contacts) {
        // The full secure-gateway URL is built here and passed to the service call together with
        // the encrypted contacts. No scheduler is set in this method.
        String apiUrl = ServerUrls.getSecureUrl("/gateway/user/v1/contacts/findVakaUser");
        final String encrypt = AesUtil.encrypt(contacts);
        return apiService.findVakaUserByContact(apiUrl, encrypt).compose(ApiTransformers.dataTransformer());
    }


    public Observable<BaseApiModel> sendVerificationCode(String countryCode, String phoneNumber) {
        // One timestamp feeds both the signed map and the request arguments, so the signature and
        // the request carry the same ts value.
        String ts = String.valueOf(System.currentTimeMillis());
        String utdid = UTDevice.getUtdid(AppHolder.getContext());
        Map<String, String> params = new HashMap<>();
        params.put("utdid", utdid);
        params.put("ts", ts);
        params.put("countryCode", countryCode);
        params.put("phoneNum", phoneNumber);
        // The signed map holds the device utdid and the plaintext phone number, while the request
        // sends the AES-encrypted number plus ts and the signature.
        String signature = MGHttpConst.signParams(params);
        return apiService.sendVerificationCode(countryCode, AesUtil.encrypt(phoneNumber), ts, signature)
                .compose(ApiTransformers.<BaseApiModel>apiModelTransformer());
    }

    public Observable<BaseDataApiModel<ServerCardModel>> loginWithPhone(String countryCode, String phoneNumber, String verificationCode) {
        String ts = String.valueOf(System.currentTimeMillis());
        String utdid = UTDevice.getUtdid(AppHolder.getContext());
        Map<String, String> params = new HashMap<>();
        params.put("utdid", utdid);
        params.put("ts", ts);
        params.put("countryCode", countryCode);
        params.put("phoneNum", phoneNumber);
        params.put("verificationCode", verificationCode);
        // Same signing scheme as sendVerificationCode, with the verification code added to both
        // the signed map and the request.
        String signature = MGHttpConst.signParams(params);
        return apiService.loginWithPhone(countryCode, AesUtil.encrypt(phoneNumber), verificationCode, ts, signature)
                .compose(ApiTransformers.<BaseDataApiModel<ServerCardModel>>apiModelTransformer());
    }

    public Observable<User> updateProfile(String name) {
        // The new name is AES-encrypted, and after the status check the wrapper is narrowed to its
        // User.
        return apiService.modifyProfileData(AesUtil.encrypt(name))
                .compose(ApiTransformers.<BaseDataApiModel<ServerCardModel>>apiModelTransformer())
                .map(new io.reactivex.functions.Function<BaseDataApiModel<ServerCardModel>, User>() {
                    @Override
                    public User apply(BaseDataApiModel<ServerCardModel> modifyResult) throws Exception {
                        // Throwing here turns a missing data object or user into onError for
                        // subscribers instead of emitting null, which RxJava2 would not allow
                        // anyway.
                        if (modifyResult == null || modifyResult.getData() == null || modifyResult.getData().getUser() == null) {
                            throw new Exception("user data is null");
                        }
                        return modifyResult.getData().getUser();
                    }
                });
    }

    public Observable<BaseApiModel> updateVideoPrivateStatus(String vid, String privateValue) {
        // Status is checked by apiModelTransformer; no scheduler is set, so the subscriber's
        // thread applies.
        return apiService.updateVideoPrivateStatus(vid, privateValue).compose(ApiTransformers.<BaseApiModel>apiModelTransformer());
    }

    public Observable<BaseDataApiModel<Object>> fetchDebugVideoInfo(String videoID){
        // Returns the data untyped as Object after the standard status check.
        return apiService.getDebugVideoInfo(videoID).compose(ApiTransformers.<BaseDataApiModel<Object>>apiModelTransformer());
    }
}
