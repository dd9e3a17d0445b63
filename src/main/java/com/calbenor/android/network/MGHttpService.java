/*
 * Declares the Retrofit endpoints the app calls: video feeds, likes, background music, settings,
 * login and profile, follow lists, sharing, push registration, comments and messages. Retrofit
 * builds the implementation from the annotations, so each method's verb, path and parameter
 * annotations define the request, and its return type decides how the body is converted.
 * Form-encoded methods send each @Field as a name=value pair in the body, while @Query values go
 * into the URL. Call methods do nothing until the caller executes or enqueues them, and Observable
 * methods issue the request when subscribed.
 */
package com.calbenor.android.network;

import com.ali.android.record.bean.BGMHotWordListResponse;
import com.ali.android.record.bean.FavoriteBGMListResponse;
import com.ali.android.record.bean.HashTagSugResponse;
import com.ali.android.record.bean.OnlineMusicResponse;
import com.ali.android.record.bean.OnlineMusicTagResponse;
import com.ali.android.record.bean.PasterResponse;
import com.ali.android.record.bean.SearchMusicResponse;
import com.ali.android.record.bean.activity.BannerPos;
import com.calbenor.android.base.basefragment.model.FeedResponse;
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
import com.calbenor.android.manager.follow.FollowResponse;
import com.calbenor.android.manager.share.ShareReserved;
import com.calbenor.base.network.apimodel.base.BaseApiModel;
import com.calbenor.base.network.apimodel.base.BaseDataApiModel;
import com.calbenor.base.network.apimodel.base.BaseListDataApiModel;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Paths that start with "/" replace the base URL's path but keep its host. Methods that return
 * Observable rely on a call adapter for that type being registered on the Retrofit instance. The
 * Call methods need no adapter.
 */
public interface MGHttpService {

    /**
     * The body is delivered as a raw String, so parsing the video list is left to the caller. page
     * is sent as a decimal form field, and refresh_flag and slot are passed through unchanged.
     */
    @POST("/gateway/v1/ugc_video_list")
    @FormUrlEncoded
    Call<String> requestUserVideos(@Field("uploader_uid") String uploaderId,
                                   @Field("refresh_flag") String refreshFlag,
                                   @Field("page") int page,
                                   @Field("slot") String slot);
    /**
     * Takes the same four fields as requestUserVideos, so paging code can be shared between the
     * uploaded and liked lists; only the path differs.
     */
    @POST("/gateway/v1/ugc/likevideolist")
    @FormUrlEncoded
    Call<String> requestLikeVideos(@Field("uploader_uid") String uploaderId,
                                   @Field("refresh_flag") String refreshFlag,
                                   @Field("page") int page,
                                   @Field("slot") String slot);
    /**
     * Sends only the video id, under the same vid field name that the like, dislike and share
     * endpoints use.
     */
    @POST("/gateway/log/v1/feedback")
    @FormUrlEncoded
    Call<BaseApiModel> negativeFeedback(@Field("vid") String videoId);

    /**
     * Each map entry becomes one form field, so the caller controls the whole body. This path has
     * no /gateway prefix, unlike most endpoints here.
     */
    @POST("/log/v1/add")
    @FormUrlEncoded
    Call<String> requestLogContent(@FieldMap Map<String, String> params);

    /**
     * 点赞接口
     */
    @POST("/gateway/interact/v1/like/add")
    @FormUrlEncoded
    Call<LikeResponse> like(@Field("vid") String videoId);

    /**
     * 取消点赞接口
     */
    @POST("/gateway/interact/v1/like/delete")
    @FormUrlEncoded
    Call<LikeResponse> dislike(@Field("vid") String videoId);

    @POST
    Call<String> requestOnlineConfig(@Url String url);

    /**
     * 用户是否点赞过视频列表
     */
    @POST("/gateway/interact/v1/like/userVideos")
    @FormUrlEncoded
    Call<LikeResponse> islike(@Field("vids") String vids);

    /**
     * 获取音乐话题
     */
    @GET("/gateway/interact/v1/videoList")
    Call<BaseDataApiModel<MusicTopic>> requestMusicTopic(@QueryMap Map<String, String> params);

    /**
     * Takes no parameters, so the POST goes out with an empty body.
     */
    @POST("/gateway/follow/api/v1/getNewVideoCount")
    Call<BaseDataApiModel<FollowNewVideoCountResponse>> requestFollowNewVideoCount();

    /**
     * 获取热搜关键字
     */
    @GET("/gateway/interact/v1/search/hotwords")
    Call<BGMHotWordListResponse> requestBGMHotWordList();

    /**
     * banner配置列表网络请求
     */
    @POST("/gateway/banner/v1/bannerPosList")
    Call<BaseDataApiModel<List<BannerPos>>> requestBannerPosList();

    /**
     * A parameterless POST like requestBannerPosList, but its result uses PasterResponse rather
     * than the generic BaseDataApiModel wrapper.
     */
    @POST("/gateway/interact/v1/bgimgList")
    Call<PasterResponse> requestBgImgList();

    /**
     * 背景音乐列表
     */
    @POST("/gateway/interact/v1/bgmusicList")
    @FormUrlEncoded
    Call<OnlineMusicResponse> requestBgMusicList(@Field("page") int pageNum, @Field("pagesize") int pageSize, @Field("caller") String caller);

    /**
     * 背景音乐分类列表
     */
    @GET("/gateway/interact/v2/bgmusic/tabList")
    Call<OnlineMusicTagResponse> requestBgMusicTag();

    /**
     * 背景音乐搜索列表
     */
    @POST("/gateway/interact/v1/search/bgmusic")
    @FormUrlEncoded
    Call<SearchMusicResponse> requestBgMusicSearch(@Field("page") int pageNum, @Field("pagesize") int pageSize,
                                                   @Field("query") String query, @Field("caller") String caller);


    /**
     * Uses the same page, pagesize and caller fields as requestBgMusicList, plus the numeric
     * tab_id, and shares its OnlineMusicResponse type. The favorites list below spells the size
     * field pageSize instead.
     */
    @POST("/gateway/interact/v1/songList")
    @FormUrlEncoded
    Call<OnlineMusicResponse> requestBgMusicTagList(@Field("page") int pageNum, @Field("pagesize") int pageSize,
                                                    @Field("tab_id") int tabId, @Field("caller") String caller);

    /**
     * 喜欢背景音乐列表
     */
    @POST("/gateway/interact/v1/favorites/music/list")
    @FormUrlEncoded
    Call<FavoriteBGMListResponse> requestFavoriteMusicList(@Field("page") int pageNum, @Field("pageSize") int pageSize);

    /**
     * 添加喜欢背景音乐
     */
    @POST("/gateway/interact/v1/favorites/music/add")
    @FormUrlEncoded
    Call<BaseApiModel> addFavoriteBGM(@Field("musicId") int musicId);

    /**
     * 删除喜欢背景音乐
     */
    @POST("/gateway/interact/v1/favorites/music/delete")
    @FormUrlEncoded
    Call<BaseApiModel>  removeFavoriteBGM(@Field("musicId") int musicId);

    /**
     * An empty POST; the outcome comes back as SignInResponse.
     */
    @POST("/gateway/settings/v1/signin")
    Call<SignInResponse> requestSignin();

    /**
     * 获取隐私设置
     */

    @POST("/gateway/settings/v1/getPrivacy")
    Call<PrivacyResponse> requestGetPrivacy();

    /**
     * 设置隐私设置
     */

    @POST("/gateway/settings/v1/setPrivacy")
    @FormUrlEncoded
    Call<PrivacyResponse> requestSetPrivacy(@Field("flag")int flag);

    /**
     * Guest registration sends no fields and sits outside /gateway, unlike the phone login below.
     */
    @POST("/user/v2/login/guest")
    Call<BaseDataApiModel<ServerCardModel>> requestGuestRegister();

    /**
     * The payload is typed as a String inside the wrapper, so the country list is left for the
     * caller to parse.
     */
    @POST("/gateway/interact/v1/geo/countrylist")
    Call<BaseDataApiModel<String>> getCountryList();

    /**
     * countryid goes into the URL query string even though this is a POST, so the body stays
     * empty.
     */
    @POST("/gateway/interact/v1/geo/provincecity")
    Call<BaseDataApiModel<String>> getProvinceCityList(@Query("countryid") int id);

    /**
     * Each text value must be wrapped in a RequestBody by the caller, and the avatar part carries
     * its own name and file headers. Retrofit skips null parts, so fields that are passed as null
     * are left out of the request.
     */
    @Multipart
    @POST("/user/v1/modifyinfo")
    Call<BaseDataApiModel<ServerCardModel>> modifyProfileData(
            @Part("username") RequestBody userName,
            @Part("gender") RequestBody gender,
            @Part("biography") RequestBody biography,
            @Part("birthday") RequestBody myBirthday,
            @Part("cityId") RequestBody myCityId,
            @Part("countryCode") RequestBody countryCode,
            @Part MultipartBody.Part avatar);


    /**
     * An overload on the same path that sends only email as a form field and returns an
     * Observable, unlike the multipart Call version above.
     */
    @POST("/user/v1/modifyinfo")
    @FormUrlEncoded
    Observable<BaseDataApiModel<ServerCardModel>> modifyProfileData(
            @Field("email") String email);

    /**
     * Takes the same countryCode, phoneNum, ts and sn fields as sendVerificationCode, plus the
     * received code under verificationCode.
     */
    @POST("/gateway/user/v2/login/phone")
    @FormUrlEncoded
    Observable<BaseDataApiModel<ServerCardModel>> loginWithPhone(@Field("countryCode") String countryCode,
                                                        @Field("phoneNum") String phoneNum,
                                                        @Field("verificationCode") String code,
                                                        @Field("ts") String timestamp,
                                                        @Field("sn") String sn);

    /**
     * Six form fields describe the third-party account. Retrofit leaves null values out of the
     * form body, so a missing token secret is simply not sent.
     */
    @POST("/user/v2/login/third")
    @FormUrlEncoded
    Call<BaseDataApiModel<ServerCardModel>> requestThirdLogin(@Field("uid") String uid,
                                                              @Field("openid") String openid,
                                                              @Field("third") String third,
                                                              @Field("thirdToken") String token,
                                                              @Field("thirdName") String thirdName,
                                                              @Field("thirdTokenSecret") String thirdTokenSecret);

    /**
     * Fetches a profile by uid and returns the same ServerCardModel wrapper as the login and
     * profile-edit calls.
     */
    @POST("/gateway/user/v1/getinfo")
    @FormUrlEncoded
    Call<BaseDataApiModel<ServerCardModel>> requestUserDetail(@Field("uid") String uid);

    //follow
    @POST("/gateway/follow/api/v1/isfollow")
    @FormUrlEncoded
    Call<FollowResponse> requestIsFollow(@FieldMap Map<String, String> params);
    /**
     * Uses the same map-based form and FollowResponse type as requestIsFollow and
     * requestDeleteFollow.
     */
    @POST("/gateway/follow/api/v1/follow_add")
    @FormUrlEncoded
    Call<FollowResponse> requestAddFollow(@FieldMap Map<String, String> params);
    /**
     * Mirrors requestAddFollow on the follow_del path.
     */
    @POST("/gateway/follow/api/v1/follow_del")
    @FormUrlEncoded
    Call<FollowResponse> requestDeleteFollow(@FieldMap Map<String, String> params);
    /**
     * Pages through the map the caller builds, and returns Observable instead of Call.
     */
    @POST("/gateway/follow/api/v1/followmelist")
    @FormUrlEncoded
    Observable<UGCFollowModel> requestFollowMeList(@FieldMap Map<String, String> params);
    /**
     * keyword is sent as the query field, and toUid as targetUid.
     */
    @POST("/gateway/follow/api/v1/search/ifollowuser")
    @FormUrlEncoded
    Call<UGCFollowModel> requestUgcMeFollowSearchList(@Field("query") String keyword, @Field("targetUid") String toUid);
    /**
     * Works like requestFollowMeList for the other direction, and returns Observable.
     */
    @POST("/gateway/follow/api/v1/ifollowlist")
    @FormUrlEncoded
    Observable<UGCFollowModel> requestMyFollowList(@FieldMap Map<String, String> params);

    /**
     * Reports a share of a video by id. The result type is ShareReserved, unlike the like calls
     * that post the same vid field.
     */
    @POST("/gateway/interact/v1/share/add")
    @FormUrlEncoded
    Call<ShareReserved> shareReport(@Field("vid") String videoId);
    /**
     * linkType is sent as a decimal int alongside the full original URL, and the short link comes
     * back inside BaseDataApiModel.
     */
    @POST("/gateway/interact/v1/shortLink/generate")
    @FormUrlEncoded
    Observable<BaseDataApiModel<ShortLink>> requestShortLink(@Field("originURL") String originUrl, @Field("linkType") int linkType);
    /**
     * Returns the raw String body, while noticeUpdate below returns BaseApiModel. Both send the
     * push token as agooToken together with the uid.
     */
    @POST("/notice/push/register")
    @FormUrlEncoded
    Call<String> noticeRegister(@Field("agooToken") String agooToken, @Field("uid") String uid);
    @POST("/notice/push/update")
    @FormUrlEncoded
    Call<BaseApiModel> noticeUpdate(@Field("agooToken") String agooToken, @Field("uid") String uid);

    /**
     * 视频详情
     */
    @POST("/gateway/play/v1/detail")
    @FormUrlEncoded
    Call<FeedResponse> getVideoDetail(@Field("videoId") String videoId);

    /**
     * 话题详情页Header请求
     */
    @POST("/gateway/hashtag/v1/detailHead")
    @FormUrlEncoded
    Call<TopicDetailResponse> requestHashtagDetail(@Field("hashTagId") String hashTagId);


    /**
     * 发送验证码
     */
    @POST("/gateway/user/v1/sendVerificationCode")
    @FormUrlEncoded
    Observable<BaseApiModel> sendVerificationCode(@Field("countryCode") String countryCode, @Field("phoneNum") String phoneNum,
                                         @Field("ts") String timestamp, @Field("sn") String sn);

    /**
     * 举报视频
     */
    @POST("/gateway/spam/v1/submit")
    @FormUrlEncoded
    Call<BaseApiModel> reportUgcVideo(@Field("vid") String vid, @Field("uid") String uid, @Field("reasonId") int reasonId, @Field("reason") String reason);

    /**
     * 用户搜索
     */
    @GET("/gateway/search/v1/user")
    Observable<UGCFollowModel> requestUserSearch(@Query("user") String user, @Query("page") int page, @Query("pageSize") int pageSize);

    /**
     * 话题联想
     */

    @GET("/gateway/hashtag/v1/sugg")
    Call<HashTagSugResponse> requestHasTagSug(@Query("pageId") int pageId, @Query("pageSize") int pageSize, @Query("keyWord") String keyWord);



    /**
     * Every map entry becomes a query parameter, so paging and filters are whatever the caller
     * puts in the map.
     */
    @GET("/gateway/interact/v1/discovery/list")
    Observable<BaseListDataApiModel<HashTagItem>> getHashTagList(@QueryMap Map<String, String> params);


    /**
     * 根据通讯录查找vaka用户
     */
    @FormUrlEncoded
    @POST
    Observable<BaseDataApiModel<List<VakaContact>>> findVakaUserByContact(@Url String url, @Field("phones") String phoneNums);
    /**
     * 保存用户电话列表
     */
    @FormUrlEncoded
    @POST
    Observable<BaseApiModel> saveContacts(@Url String url, @Field("contactsItemList") String encParams);

    /*
    * debug 信息获取
    * */
    @POST("/gateway/media/v1/debug/video/info")
    @FormUrlEncoded
    Observable<BaseDataApiModel<Object>> getDebugVideoInfo(@Field("vid") String vid);

    //get messages
    @POST("/gateway/notice/v1/list")
    @FormUrlEncoded
    Call<MsgDataListApiModel> getMessages(@Field("pageSize") int pageSize, @Field("message_id") long lastMessageId);

    //update video private status
    @POST("/gateway/play/v1/updateVideoPrivateStatus")
    @FormUrlEncoded
    Observable<BaseApiModel> updateVideoPrivateStatus(@Field("videoId") String videoId, @Field("privateStatus") String status);

    /**
     * 拉取评论的权限
     */
    @POST("/gateway/settings/v1/videoCommentFlag")
    @FormUrlEncoded
    Call<BaseDataApiModel<QueryCommentResponse> > queryCommentPermission(@Field("video_id") String vid, @Field("video_uid") String videoUid);

    /**
     * 获取评论Stack
     */
    @POST("/gateway/comment/v1/list_stack")
    @FormUrlEncoded
    Call<BaseDataApiModel<List<CommentResponseItem>> > getCommentListStack(@Field("vid") String vid,
                                                                        @Field("num") int num,
                                                                        @Field("cid_start") String cid,
                                                                        @Field("headCids") String headCids);


    /**
     * 删除评论
     */
    @POST("/gateway/comment/v1/del")
    @FormUrlEncoded
    Call<CommentResponseAddDel> delComment(@Field("vid") String vid,
                                           @Field("cid") String cid);


    /**
     * 添加评论
     */
    @POST("/gateway/comment/v1/set")
    @FormUrlEncoded
    Call<CommentResponseAddDel> addComment(@Field("vid") String vid,
                                           @Field("vuid") String vuid,
                                           @Field("body") String body,
                                           @Field("ref") String ref);


    /**
     * 点赞评论
     */
    @POST("/gateway/comment/v1/like")
    @FormUrlEncoded
    Call<BaseApiModel> likeComment(@Field("vid") String vid,
                                   @Field("cid") String cid,
                                   @Field("uid") String uid);


    /**
     * 取消点赞评论
     */
    @POST("/gateway/comment/v1/unlike")
    @FormUrlEncoded
    Call<BaseApiModel> disLikeComment(@Field("vid") String vid,
                                      @Field("cid") String cid,
                                      @Field("uid") String uid);

    /**
     * The field is named videoId here, as in getVideoDetail, not vid as in the like and comment
     * calls.
     */
    @POST("/gateway/play/v1/delete")
    @FormUrlEncoded
    Call<BaseApiModel> deleteVideo(@Field("videoId") String vid);

}
