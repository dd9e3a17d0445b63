// Small working replacement of the app's server, which can't be had (see BackendServer): the
// answer of each server call the app makes (../shared/api.md), in the app's envelope, read from
// and written to BackendState.
package com.calbenor.backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calbenor.backend.BackendState.Asset;
import com.calbenor.backend.BackendState.Comment;
import com.calbenor.backend.BackendState.Hashtag;
import com.calbenor.backend.BackendState.Music;
import com.calbenor.backend.BackendState.Notice;
import com.calbenor.backend.BackendState.Place;
import com.calbenor.backend.BackendState.Upload;
import com.calbenor.backend.BackendState.User;
import com.calbenor.backend.BackendState.Video;
import com.calbenor.base.util.crypto.AesUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

final class BackendApi {

    /**
     * Values the answers carry under "status" (ok() sends 0 for success). The negative and
     * 10001/10002 values are the app's own failure codes; 401, 403 and 404 borrow the HTTP
     * meanings.
     */
    static final int NOT_LOGGED_IN = 401;
    static final int FORBIDDEN = 403;
    static final int NOT_FOUND = 404;
    static final int VIDEO_PRIVATE = 10001;
    static final int VIDEO_MISSING = 10002;
    static final int GUEST_DISABLED = -5;
    static final int WRONG_CODE = -20001;
    static final int BAD_PHONE = -30003;
    static final int TOO_FREQUENT = -30004;
    static final int AGENCY_NO_DELETE = -30006;
    static final int FOLLOW_LIMIT = -30011;
    static final int COVER_MISSING = 599;
    /**
     * Checked in follow only when adding a uid not yet followed, so re-following someone while at
     * the limit still succeeds.
     */
    static final int MAX_FOLLOWING = 2000;
    /**
     * Entities per page in entityPage; the user, music and hashtag lists page by their own size
     * parameters instead.
     */
    static final int PAGE_SIZE = 10;

    /**
     * Shared store that every handler reads and changes in place; nothing in this class
     * synchronizes on it.
     */
    final BackendState state;
    /**
     * Scheme and host put in front of every media, share and short link, and sent back as the
     * config's domain.
     */
    private final String origin;
    /**
     * Source of the traceIds and of the six-digit verification codes.
     */
    private final Random random = new Random();

    BackendApi(BackendState state, String origin) {
        this.state = state;
        this.origin = origin;
    }

    /** The parsed call: every query, form and multipart text field in params, multipart files in files. */
    static final class Call {
        /**
         * Matched exactly against the cases in handle, with no change of case or trailing slash; a
         * null path makes the switch throw NullPointerException.
         */
        String path;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        /** The caller, from the session cookie; null when there is none. */
        User viewer;
        /** Set by a login: the new session cookie value. */
        String newSession;

        /**
         * Never null: a missing key gives "", so handlers test isEmpty rather than null, and
         * surrounding spaces are always trimmed.
         */
        String get(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        /**
         * Falls back to def for a missing, empty or non-numeric value, or one beyond int range;
         * e.g. page=abc with def 1 gives 1.
         */
        int getInt(String key, int def) {
            try {
                return Integer.parseInt(get(key));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /**
         * Many handlers pass this straight to state lookups, so those receive null for a caller
         * without a session.
         */
        String viewerUid() {
            return viewer == null ? null : viewer.uid;
        }
    }

    /**
     * Builds an insertion-ordered JSONObject (the true flag) from alternating keys and values; an
     * odd count throws ArrayIndexOutOfBoundsException and a non-String key throws
     * ClassCastException.
     */
    static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    /**
     * A fresh object on each call, so handlers may put their own fields on it.
     */
    static JSONObject ok() {
        return obj("status", 0, "message", "ok");
    }

    /**
     * The text goes under both "message" and "errMsg", so a reader of either key finds it.
     */
    static JSONObject fail(int status, String message) {
        return obj("status", status, "message", message, "errMsg", message);
    }

    /** Answers one call; null when no such path is served. */
    JSONObject handle(Call c) {
        // handle does no login check of its own; each handler that needs a user tests c.viewer
        // itself and answers NOT_LOGGED_IN.
        switch (c.path) {
            // bootstrap and settings
            case "/gateway/settings/v1/config": return config(c);
            case "/gateway/settings/v1/signin": return signIn(c);
            case "/gateway/banner/v1/bannerPosList": return banners();
            case "/notice/push/update":
            case "/notice/push/register": return pushToken(c);
            case "/log/v1/add": return log(c);
            // account
            case "/user/v2/login/guest": return guestLogin(c);
            case "/user/v2/login/third": return thirdLogin(c);
            case "/gateway/user/v1/sendVerificationCode": return sendCode(c);
            case "/gateway/user/v2/login/phone": return phoneLogin(c);
            case "/user/v1/modifyinfo": return modifyInfo(c);
            case "/gateway/interact/v1/geo/countrylist": return countryList();
            case "/gateway/interact/v1/geo/provincecity": return provinceCity(c);
            case "/gateway/settings/v1/getPrivacy":
            case "/gateway/settings/v1/setPrivacy": return privacy(c);
            // feeds and videos
            case "/gateway/homepage/v1/popular": return popular(c);
            case "/gateway/follow/api/v1/ifollowvideolist": return followFeed(c);
            case "/gateway/play/v1/detail": return detail(c);
            case "/gateway/interact/v1/like/add": return like(c, true);
            case "/gateway/interact/v1/like/delete": return like(c, false);
            case "/gateway/interact/v1/like/userVideos": return isLike(c);
            case "/gateway/interact/v1/share/add": return share(c);
            case "/gateway/interact/v1/shortLink/generate": return shortLink(c);
            // Both paths give the same list and differ only in the parameter that names the user.
            case "/gateway/user/v1/getvideos": return userVideos(c, c.get("uid"));
            case "/gateway/v1/ugc_video_list": return userVideos(c, c.get("uploader_uid"));
            // As above: the two liked-video paths differ only in the parameter holding the uid.
            case "/gateway/interact/v1/like/selectByUid": return likedVideos(c, c.get("targetUid"));
            case "/gateway/v1/ugc/likevideolist": return likedVideos(c, c.get("uploader_uid"));
            case "/gateway/play/v1/delete": return deleteVideo(c);
            case "/gateway/log/v1/feedback": return notInterested(c);
            case "/gateway/play/v1/updateVideoPrivateStatus": return privateStatus(c);
            case "/gateway/spam/v1/submit": return report(c);
            case "/gateway/media/v1/debug/video/info": return debugInfo(c);
            // follows and users
            case "/gateway/follow/api/v1/follow_add": return follow(c, true);
            case "/gateway/follow/api/v1/follow_del": return follow(c, false);
            case "/gateway/follow/api/v1/isfollow": return isFollow(c);
            case "/gateway/follow/api/v1/getNewVideoCount": return newVideoCount(c);
            case "/gateway/follow/api/v1/ifollowlist": return followList(c, true);
            case "/gateway/follow/api/v1/followmelist": return followList(c, false);
            case "/gateway/follow/api/v1/search/ifollowuser": return searchFollowing(c);
            case "/gateway/user/v1/getinfo": return userInfo(c);
            case "/gateway/search/v1/user": return searchUsers(c);
            case "/gateway/user/v1/contacts/findVakaUser": return findContacts(c);
            // comments
            case "/gateway/settings/v1/videoCommentFlag": return commentFlag(c);
            case "/gateway/comment/v1/list_stack": return comments(c);
            case "/gateway/comment/v1/set": return addComment(c);
            case "/gateway/comment/v1/del": return deleteComment(c);
            case "/gateway/comment/v1/like": return likeComment(c, true);
            case "/gateway/comment/v1/unlike": return likeComment(c, false);
            // hashtags, discover, music topics
            case "/gateway/hashtag/v1/detailHead": return hashtagHead(c);
            case "/gateway/hashtag/v1/interactHot": return hashtagVideos(c);
            case "/gateway/hashtag/v1/sugg": return hashtagSuggest(c);
            case "/gateway/interact/v1/discovery/list": return discover(c);
            case "/gateway/interact/v1/videoList": return musicTopic(c);
            // recording assets
            case "/gateway/interact/v2/bgmusic/tabList": return musicTabs();
            // Tab 0 means every track, ranked by use; songList filters by tab_id, and a missing
            // tab_id also reads as 0, so it then lists every track.
            case "/gateway/interact/v1/bgmusicList": return musicList(c, 0);
            case "/gateway/interact/v1/songList": return musicList(c, c.getInt("tab_id", 0));
            case "/gateway/interact/v1/search/bgmusic": return musicSearch(c);
            case "/gateway/interact/v1/search/hotwords": return musicHotWords();
            case "/gateway/interact/v1/favorites/music/list": return favoriteMusic(c);
            case "/gateway/interact/v1/favorites/music/add": return favorite(c, true);
            case "/gateway/interact/v1/favorites/music/delete": return favorite(c, false);
            // the catalogues of stickers and magic effects
            case "/gateway/interact/v1/bgimgList": return stickers();
            case "/interact/v1/gifBgimgList": return magicEffects();
            // messages
            case "/gateway/notice/v1/list": return notices(c);
            // upload
            case "/upload/v1/ugc_upload": return upload(c);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- media addresses and views

    String coverUrl(Video v) {
        // The extension follows the stored bytes: a JPEG start marker gives .jpg, anything else
        // .png. v.cover must be set, or isJpeg throws.
        return origin + "/media/cover/" + v.id + (isJpeg(v.cover) ? ".jpg" : ".png");
    }

    String avatarUrl(User u) {
        // avatarVersion is part of the name and modifyInfo raises it on each new avatar, so every
        // new image gets a new address.
        return origin + "/media/avatar/" + u.uid + "-" + u.avatarVersion + ".png";
    }

    static boolean isJpeg(byte[] data) {
        // Looks only at the first two bytes, 0xFF 0xD8, the JPEG start-of-image marker; & 0xff
        // turns Java's signed bytes into 0–255 before comparing.
        return data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
    }

    /**
     * Every id in v.hashtagIds must resolve in state.hashtags, or h is null and this throws. The
     * tags are joined with single spaces, e.g. tags fun and cat give "#fun #cat".
     */
    JSONObject videoDetail(Video v, String viewerUid) {
        JSONArray tags = new JSONArray();
        StringBuilder tagText = new StringBuilder();
        for (String id : v.hashtagIds) {
            Hashtag h = state.hashtags.get(id);
            tags.add(obj("id", h.id, "tag", "#" + h.tag));
            tagText.append(tagText.length() == 0 ? "" : " ").append('#').append(h.tag);
        }
        // One address serves both playing and sharing, and the cover doubles as the first-frame
        // image.
        String playUrl = origin + "/media/video/" + v.id + ".mp4";
        String cover = coverUrl(v);
        // Comment and like counts are recomputed from state on every call rather than kept on the
        // video; "like" is for this viewer only. Times and the byte size go out as strings,
        // publishedTime repeats createTime and auditStatus is always "pass".
        return obj("id", v.id, "title", v.title, "vvCount", v.vvCount,
                "commentCount", state.commentsOf(v.id).size(), "likeCount", state.likeCount(v.id),
                "shareCount", v.shareCount, "createTime", String.valueOf(v.createTime),
                "publishedTime", String.valueOf(v.createTime),
                "imageCover", obj("url", cover, "width", v.width, "height", v.height, "firstFrameUrl", cover),
                "width", v.width, "height", v.height, "hashTag", tagText.toString(), "hashTags", tags,
                "like", state.liked(viewerUid, v.id), "playUrl", playUrl, "sharePlayUrl", playUrl,
                "shareUrl", origin + "/share/video/" + v.id, "privateStatus", v.privateStatus,
                "auditStatus", "pass", "duration", v.duration, "featuredStatus", v.featuredStatus,
                "videoSize", String.valueOf(v.mp4.length));
    }

    JSONObject userDetail(User u, String viewerUid) {
        // The owner block used inside feed entities; "followed" is as seen by viewerUid.
        return obj("uid", u.uid, "username", u.username, "icon", avatarUrl(u), "followed", state.follows(viewerUid, u.uid));
    }

    JSONObject musicInfo(Music m, String viewerUid) {
        // A null viewer, or a viewer with no favourites set, gives favoriteStatus 0.
        Set<Integer> favorites = viewerUid == null ? null : state.favoriteMusic.get(viewerUid);
        // musicAudio runs before the fields are read, so md5 and filesize describe the audio made
        // on first use.
        byte[] audio = musicAudio(m);
        return obj("id", m.id, "tabId", m.tabId, "title", m.title, "singer", m.singer,
                "poster", origin + "/media/poster/" + m.id + ".png", "url", origin + "/media/music/" + m.id + ".wav",
                "md5", m.md5, "duration", m.seconds, "filesize", audio.length,
                "favoriteStatus", favorites != null && favorites.contains(m.id) ? 1 : 0);
    }

    /**
     * Makes the track's WAV on first use and keeps it with its md5 on the Music object; later
     * calls return the same bytes. wav and md5 must stay set together, since musicInfo sends m.md5
     * as is.
     */
    static byte[] musicAudio(Music m) {
        if (m.wav == null) {
            m.wav = BackendMedia.wav(m.seconds, m.frequency);
            m.md5 = BackendMedia.md5(m.wav);
        }
        return m.wav;
    }

    /**
     * One feed item: the video, its owner and, when musicId names a track, that music;
     * templateType is also sent as reportType. The owner must exist in state.users, or userDetail
     * throws.
     */
    JSONObject entity(Video v, String viewerUid, String templateType) {
        JSONObject e = obj("templateType", templateType, "reportType", templateType,
                "videoDetail", videoDetail(v, viewerUid), "userDetail", userDetail(state.users.get(v.ownerUid), viewerUid));
        Music m = state.music.get(v.musicId);
        if (m != null) {
            e.put("musicDetail", musicInfo(m, viewerUid));
        }
        return e;
    }

    JSONObject place(Place p) {
        // A missing place becomes id 0 with empty name and code, so a hometown always has all
        // three parts.
        return p == null ? obj("id", 0, "name", "", "code", "") : obj("id", p.id, "name", p.name, "code", p.code);
    }

    JSONObject user(User u, String viewerUid) {
        // The province is derived as the parent of the user's city, so a user with no city gets
        // empty province and city even when a country is set.
        Place city = state.cities.get(u.cityId);
        Place province = city == null ? null : state.provinces.get(city.parentId);
        Set<String> liked = state.likes.get(u.uid);
        int likeNum = 0;
        // likeNum counts only the liked videos this viewer can see, so one user's figure can
        // differ between viewers.
        if (liked != null) {
            for (String vid : liked) {
                likeNum += state.visibleVideo(vid, viewerUid) != null ? 1 : 0;
            }
        }
        // The values of a user's follows map are the follow sources, which followSource reports
        // for this viewer.
        LinkedHashMap<String, String> viewerFollows = viewerUid == null ? null : state.follows.get(viewerUid);
        return obj("uid", u.uid, "username", u.username, "avatarUrl", avatarUrl(u), "gender", u.gender,
                "identityType", u.identityType, "biography", u.biography, "birthday", u.birthday, "age", age(u.birthday),
                "followFlag", state.follows(viewerUid, u.uid) ? 1 : 0,
                "followSource", viewerFollows != null && viewerFollows.containsKey(u.uid) ? viewerFollows.get(u.uid) : "",
                "likeNum", likeNum, "videoNum", state.videoCount(u.uid, viewerUid),
                "followNum", state.following(u.uid).size(), "followedNum", state.followers(u.uid).size(),
                "likedNum", state.likesReceived(u.uid),
                "hometown", obj("country", place(state.countries.get(u.countryId)), "province", place(province), "city", place(city)),
                "shareUrl", origin + "/share/user/" + u.uid, "userType", u.userType, "register", u.register,
                "userSource", u.userSource);
    }

    /**
     * The year is the first four characters, taken from the current calendar year; a birthday
     * starting with 1990 gives the current year minus 1990. A null, short or non-numeric birthday
     * throws inside and gives 0.
     */
    static int age(String birthday) {
        try {
            int year = Integer.parseInt(birthday.substring(0, 4));
            return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - year;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    JSONObject followItem(User u, String viewerUid) {
        // follow_source is the source this viewer stored when following u, or "" when the viewer
        // doesn't follow u or is anonymous.
        Map<String, String> viewerFollows = viewerUid == null ? null : state.follows.get(viewerUid);
        return obj("user_id", u.uid, "nickname", u.username, "avatar_url", avatarUrl(u),
                "follow_flag", state.follows(viewerUid, u.uid) ? 1 : 0, "gender", u.gender,
                "follow_source", viewerFollows != null && viewerFollows.containsKey(u.uid) ? viewerFollows.get(u.uid) : "",
                "biography", u.biography);
    }

    /** One page (from 1) of entities, with the header the list loaders page by. */
    JSONObject entityPage(List<Video> list, int page, String viewerUid, String templateType) {
        JSONArray data = new JSONArray();
        // A page below 1 is clamped to index 0, so pages 0 and 1 give the same slice. With 23
        // videos, page 2 shows items 10–19 with nextParams "page=3", page 3 shows items 20–22 with
        // hasMore false, and page 4 gives empty data with total still 23.
        int from = Math.max(0, (page - 1) * PAGE_SIZE);
        for (int i = from; i < Math.min(list.size(), from + PAGE_SIZE); i++) {
            data.add(entity(list.get(i), viewerUid, templateType));
        }
        boolean more = from + PAGE_SIZE < list.size();
        JSONObject r = ok();
        // A new random hex traceId on every page.
        r.put("traceId", Long.toHexString(random.nextLong()));
        r.put("header", obj("total", list.size(), "hasMore", more, "nextParams", more ? "page=" + (page + 1) : ""));
        r.put("data", data);
        return r;
    }

    /**
     * A copy of one slice, so later changes to the source list don't show through. from is clamped
     * to the list size so a page past the end gives an empty list rather than subList throwing;
     * e.g. size 5, page 3 of 12 items gives items 10 and 11.
     */
    static <T> List<T> page(List<T> list, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return new ArrayList<>(list.subList(Math.min(from, list.size()), Math.min(list.size(), from + size)));
    }

    // ---------------------------------------------------------------- bootstrap and settings

    private JSONObject config(Call c) {
        // Country defaults to "eg" and is lowercased; the rest are fixed switches and limits, and
        // lastupdatetime is the current time on every call. This envelope carries errMsg but no
        // message.
        String country = c.get("country").isEmpty() ? "eg" : c.get("country").toLowerCase(Locale.ROOT);
        JSONObject data = obj("country", country, "lastupdatetime", BackendState.now(), "domain", origin,
                "preload", 1, "cover_only_http", 1, "feed_refresh_time", 15, "feed_req_retry_count", 1,
                "preload_first_frame_cover_num", 4, "phone_login_switch", 1, "max_guest_interaction", 3,
                "video_repeat_times_show_share", 3, "glide_down_engine", 1, "preload_msg_video_enable", 1,
                "login_retry_config", obj("authorization", 3, "server", 3),
                "ugc_generate", obj("rec_local_watermark", 1, "encode_resolution_ratio", 1,
                        "high_bitrate", 4000, "normal_bitrate", 3000, "low_bitrate", 2000, "undefined_bitrate", 2500));
        return obj("status", 0, "errMsg", "", "data", data);
    }

    /**
     * The current release when the caller's version (vn) is older than it, by the rule the app's
     * UpgradeChecker compares versions by; no detail otherwise.
     */
    private JSONObject signIn(Call c) {
        BackendState.Release r = state.release;
        // An empty vn splits to one empty part, which reads as 0, so it counts as older than any
        // release whose first part is above 0.
        if (!olderVersion(c.get("vn"), r.appVer)) {
            return obj("status", 0, "errMsg", "", "data", null);
        }
        JSONObject data = obj("appver", r.appVer, "title", r.title, "content", r.content, "size", r.size,
                "md5", r.md5, "url", r.downloadUrl, "isforce", r.isForce, "freq", r.freq, "createtime", r.createTime);
        return obj("status", 0, "errMsg", "", "data", data);
    }

    /** Dotted versions compared part by part as numbers, so "1.9" is older than "1.10". */
    static boolean olderVersion(String version, String than) {
        // The regex escapes the dot; split drops trailing empty parts, so "1.2." reads as "1.2".
        String[] a = version.split("\\.");
        String[] b = than.split("\\.");
        // Missing parts count as 0, so "1.2" equals "1.2.0"; e.g. "1.9" against "1.10": part 0 is
        // equal, part 1 gives 9 − 10 < 0, so older.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int diff = versionPart(a, i) - versionPart(b, i);
            if (diff != 0) {
                return diff < 0;
            }
        }
        // Equal versions are not older, so a caller on the current release gets no upgrade detail.
        return false;
    }

    /** The number part i starts with; 0 when it is missing or starts with none. */
    private static int versionPart(String[] parts, int i) {
        // Keeps only the leading digits, e.g. "3-beta" gives 3 and "rc1" gives 0; a digit run
        // beyond int range throws NumberFormatException.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** Banner position 6 (discover) shows the hashtag with the most videos. */
    private JSONObject banners() {
        JSONArray positions = new JSONArray();
        Hashtag top = null;
        for (Hashtag h : state.hashtags.values()) {
            // Only a strictly larger count replaces top, so on a tie the earlier hashtag in the
            // map wins.
            if (top == null || state.hashtagVideos(h.id).size() > state.hashtagVideos(top.id).size()) {
                top = h;
            }
        }
        if (top != null) {
            long now = System.currentTimeMillis();
            // The id is the hashtag id parsed as an int, so a non-numeric id throws
            // NumberFormatException here. The banner is live from one day before now to one day
            // after (86400000 ms), and %23 is the URL-encoded '#'.
            JSONObject banner = obj("id", Integer.parseInt(top.id), "coverUrl", origin + "/media/hashtag/" + top.id + ".png",
                    "beginTime", now - 86400000L, "endTime", now + 86400000L,
                    "jumpUrl", "vaka://topic?id=" + top.id + "&title=%23" + top.tag, "activityId", 0);
            positions.add(obj("id", 6, "type", 6, "bannerList", new JSONArray(java.util.Collections.singletonList(banner))));
        }
        return obj("status", 0, "data", positions);
    }

    private JSONObject pushToken(Call c) {
        // The token is stored under the uid in the form, not the session's user; an empty uid is
        // skipped, and the answer is ok either way.
        if (!c.get("uid").isEmpty()) {
            state.pushTokens.put(c.get("uid"), c.get("agooToken"));
        }
        return ok();
    }

    private JSONObject log(Call c) {
        // Kept as sent, untrimmed: a gzipped batch comes as Latin-1 chars and ends in its length,
        // whose zero bytes a trim would drop.
        state.logs.add(c.params.getOrDefault("log_data", ""));
        // Keeps at most 1000 batches, dropping the oldest first.
        if (state.logs.size() > 1000) {
            state.logs.remove(0);
        }
        return ok();
    }

    // ---------------------------------------------------------------- account

    private JSONObject loggedIn(Call c, User u) {
        // Sets both the session and the viewer on the call, so the rest of this call's handling
        // sees the new user; the user block is built as seen by that user.
        c.newSession = state.newSession(u.uid);
        c.viewer = u;
        JSONObject r = ok();
        r.put("data", obj("userDetail", user(u, u.uid)));
        return r;
    }

    private JSONObject guestLogin(Call c) {
        // Every call makes a new guest; userType 2 is what thirdLogin and searchUsers treat as a
        // guest.
        return loggedIn(c, state.newUser("guest", 2));
    }

    /** Finds the account by its third-party key; a guest that signs in becomes that account. */
    private JSONObject thirdLogin(Call c) {
        String third = c.get("third");
        if (third.isEmpty() || c.get("openid").isEmpty()) {
            return fail(FORBIDDEN, "missing account");
        }
        // One account per provider and openid, e.g. "third:" + provider + ":" + openid; an
        // existing account skips the block below and keeps its name.
        String key = "third:" + third + ":" + c.get("openid");
        User u = state.users.get(state.accounts.get(key));
        if (u == null) {
            User guest = state.users.get(c.get("uid"));
            // The caller's guest is taken over only if it is still a guest (userType 2) and no
            // account key points at it yet; otherwise a new user is made. Either way it becomes a
            // regular user named "user" plus its uid.
            u = guest != null && guest.userType == 2 && !state.accounts.containsValue(guest.uid) ? guest : state.newUser(third, 0);
            u.identityType = third;
            u.userType = 0;
            u.username = "user" + u.uid;
            state.accounts.put(key, u.uid);
        }
        return loggedIn(c, u);
    }

    private JSONObject sendCode(Call c) {
        // countryCode must be an optional '+' and one to four digits; phoneNum need only be
        // non-empty.
        if (c.get("phoneNum").isEmpty() || !c.get("countryCode").matches("\\+?\\d{1,4}")) {
            return fail(BAD_PHONE, "invalid phone number");
        }
        // The key uses phoneNum exactly as sent (phoneLogin decrypts it only for u.phone), so both
        // calls must send the identical string.
        String key = c.get("countryCode") + ":" + c.get("phoneNum");
        String[] last = state.verificationCodes.get(key);
        long now = System.currentTimeMillis();
        // A second request for the same key within 60000 ms (one minute) is refused.
        if (last != null && now - Long.parseLong(last[1]) < 60000) {
            return fail(TOO_FREQUENT, "too frequent");
        }
        // Zero-padded to six digits, e.g. 4213 becomes "004213"; stored with its send time in
        // milliseconds.
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        state.verificationCodes.put(key, new String[]{code, String.valueOf(now)});
        // There is no SMS gateway: the code is written to the server's log.
        System.out.println("backend: verification code for " + key + " is " + code);
        return ok();
    }

    private JSONObject phoneLogin(Call c) {
        if (c.get("phoneNum").isEmpty()) {
            return fail(BAD_PHONE, "invalid phone number");
        }
        String key = c.get("countryCode") + ":" + c.get("phoneNum");
        String[] sent = state.verificationCodes.get(key);
        // A code is good for 600000 ms (ten minutes) after sending; a wrong code leaves it in
        // place for further tries.
        if (sent == null || !sent[0].equals(c.get("verificationCode"))
                || System.currentTimeMillis() - Long.parseLong(sent[1]) > 600000) {
            return fail(WRONG_CODE, "wrong verification code");
        }
        // Removed on success, so each code logs in once.
        state.verificationCodes.remove(key);
        User u = state.users.get(state.accounts.get("phone:" + key));
        // register is 1 only on the first login with this number and 0 on each later one.
        if (u == null) {
            u = state.newUser("phone", 0);
            u.register = 1;
            state.accounts.put("phone:" + key, u.uid);
        } else {
            u.register = 0;
        }
        // The stored phone is the country code followed by the decrypted number, rewritten on
        // every login; findContacts compares against it.
        u.phone = c.get("countryCode") + AesUtil.decrypt(c.get("phoneNum"));
        return loggedIn(c, u);
    }

    private JSONObject modifyInfo(Call c) {
        User u = c.viewer;
        if (u == null) {
            return fail(NOT_LOGGED_IN, "login required");
        }
        // Email changes only when the key is present, so an empty value clears it but a missing
        // one keeps it.
        if (c.params.containsKey("email")) {
            u.email = c.get("email");
        }
        // The profile block runs whenever username is sent, even empty: an empty name keeps the
        // old one, but biography, birthday and hometown take whatever was sent, empties included,
        // and a missing gender keeps the current one.
        if (c.params.containsKey("username")) {
            if (!c.get("username").isEmpty()) {
                u.username = c.get("username");
            }
            u.gender = c.getInt("gender", u.gender);
            u.biography = c.get("biography");
            u.birthday = c.get("birthday");
            int countryId = 0;
            // No break: when several countries share a code the last one wins; none gives id 0.
            for (Place p : state.countries.values()) {
                if (p.code.equalsIgnoreCase(c.get("countryCode"))) {
                    countryId = p.id;
                }
            }
            state.setHometown(u, c.getInt("cityId", 0), countryId);
            u.register = 0;
        }
        byte[] avatar = c.files.get("file");
        // Only a non-empty file replaces the avatar; the version bump gives it a new address in
        // avatarUrl.
        if (avatar != null && avatar.length > 0) {
            u.avatar = avatar;
            u.avatarVersion++;
        }
        JSONObject r = ok();
        r.put("data", obj("userDetail", user(u, u.uid)));
        return r;
    }

    /** Countries grouped by the first letter of their name. */
    private JSONObject countryList() {
        JSONObject sections = new JSONObject(true);
        for (Place p : state.countries.values()) {
            // A country with an empty name throws here. Letters appear in the order first met,
            // since the object keeps insertion order.
            String letter = p.name.substring(0, 1).toUpperCase(Locale.ROOT);
            JSONArray list = sections.getJSONArray(letter);
            if (list == null) {
                list = new JSONArray();
                sections.put(letter, list);
            }
            list.add(place(p));
        }
        // data is the sections serialised to a JSON string, not a nested object.
        return obj("status", 0, "data", sections.toJSONString());
    }

    private JSONObject provinceCity(Call c) {
        JSONObject provinces = new JSONObject(true);
        // A missing countryid gives 0, which lists the provinces whose parentId is 0.
        int countryId = c.getInt("countryid", 0);
        for (Place p : state.provinces.values()) {
            if (p.parentId == countryId) {
                JSONArray cities = new JSONArray();
                for (Place city : state.cities.values()) {
                    if (city.parentId == p.id) {
                        cities.add(place(city));
                    }
                }
                // Keyed by province name, so two provinces with the same name keep only the later
                // one's cities.
                provinces.put(p.name, cities);
            }
        }
        return obj("status", 0, "data", provinces.toJSONString());
    }

    private JSONObject privacy(Call c) {
        if (c.viewer == null) {
            return fail(NOT_LOGGED_IN, "login required");
        }
        // Reading and setting share this handler; only 0, 1 and 2 are accepted, and a missing flag
        // reads as -1 and is refused.
        if (c.path.endsWith("setPrivacy")) {
            int flag = c.getInt("flag", -1);
            if (flag < 0 || flag > 2) {
                return fail(FORBIDDEN, "unknown privacy flag");
            }
            c.viewer.commentPrivacy = flag;
        }
        // Both forms answer with the value now in force.
        return obj("status", 0, "errMsg", "", "data", obj("comment_privacy", c.viewer.commentPrivacy));
    }

    // ---------------------------------------------------------------- feeds and videos

    private JSONObject popular(Call c) {
        // Hides what the viewer marked not interested or reported (report also adds to this set);
        // the rest keep publicVideos' order.
        Set<String> hidden = state.notInterestedOf(c.viewerUid());
        List<Video> list = new ArrayList<>();
        for (Video v : state.publicVideos()) {
            if (!hidden.contains(v.id)) {
                list.add(v);
            }
        }
        return entityPage(list, c.getInt("page", 1), c.viewerUid(), "UGC_FEED");
    }

    private JSONObject followFeed(Call c) {
        if (c.viewer == null) {
            return fail(NOT_LOGGED_IN, "login required");
        }
        List<String> following = state.following(c.viewer.uid);
        List<Video> list = new ArrayList<>();
        for (Video v : state.publicVideos()) {
            // A list contains check per video, so the cost grows with videos times follows.
            if (following.contains(v.ownerUid)) {
                list.add(v);
            }
        }
        // Stamped on every fetch of any page; newVideoCount counts only videos newer than this
        // stamp.
        state.followFeedSeen.put(c.viewer.uid, BackendState.now());
        return entityPage(list, c.getInt("page", 1), c.viewerUid(), "FOLLOW_FEED");
    }

    private JSONObject detail(Call c) {
        Video v = state.videos.get(c.get("videoId"));
        // A missing or deleted video gives VIDEO_MISSING; one that exists but this viewer can't
        // see gives VIDEO_PRIVATE.
        if (v == null || v.deleted) {
            return fail(VIDEO_MISSING, "video not found");
        }
        if (state.visibleVideo(v.id, c.viewerUid()) == null) {
            return fail(VIDEO_PRIVATE, "video is private");
        }
        JSONObject r = ok();
        // This answer carries its single entity under "entities" at the top level, not under data.
        r.put("entities", new JSONArray(java.util.Collections.singletonList(entity(v, c.viewerUid(), "UGC_FEED"))));
        return r;
    }

    private JSONObject like(Call c, boolean add) {
        if (c.viewer == null) {
            return fail(NOT_LOGGED_IN, "login required");
        }
        Video v = state.visibleVideo(c.get("vid"), c.viewerUid());
        if (v == null) {
            return fail(VIDEO_MISSING, "video not found");
        }
        if (add) {
            state.like(c.viewer.uid, v.id);
        } else {
            state.unlike(c.viewer.uid, v.id);
        }
        // Adding twice or removing a like that isn't there still answers ok with the current
        // count; "like" echoes the request rather than reading state.
        int count = state.likeCount(v.id);
        JSONObject r = ok();
        r.put("likeNum", count);
        r.put("items", new JSONArray(java.util.Collections.singletonList(obj("vid", v.id, "likeNum", count, "like", add))));
        return r;
    }

    private JSONObject isLike(Call c) {
        JSONArray items = new JSONArray();
        // Each comma-separated id is trimmed; ids that are unknown or not visible to the viewer
        // are left out without an error.
        for (String vid : c.get("vids").split(",")) {
            if (state.visibleVideo(vid.trim(), c.viewerUid()) != null) {
                items.add(obj("vid", vid.trim(), "likeNum", state.likeCount(vid.trim()), "like", state.liked(c.viewerUid(), vid.trim())));
            }
        }
        JSONObject r = ok();
        r.put("items", items);
        return r;
    }

    private JSONObject share(Call c) {
        Video v = state.visibleVideo(c.get("vid"), c.viewerUid());
        if (v == null) {
            return fail(VIDEO_MISSING, "video not found");
        }
        // Shares count even from anonymous callers; the owner gets a type 7 notice only when the
        // sharer is logged in.
        v.shareCount++;
        if (c.viewer != null) {
            state.notify(v.ownerUid, 7, c.viewer.uid, v.id, null);
        }
        return ok();
    }

    private JSONObject shortLink(Call c) {
        String url = c.get("originURL");
        // Only http, https or vaka links, in any case.
        if (!url.matches("(?i)(https?|vaka)://.+")) {
            return fail(FORBIDDEN, "not a link");
        }
        String code = null;
        // An identical URL already stored reuses its code; no break, so the last match wins.
        for (Map.Entry<String, String> e : state.shortLinks.entrySet()) {
            code = e.getValue().equals(url) ? e.getKey() : code;
        }
        if (code == null) {
            // 1296 is 36², so codes start at three base-36 characters: the first is "100", the
            // next "101"; they stay distinct while no entry is removed.
            code = Integer.toString(state.shortLinks.size() + 1296, 36);
            state.shortLinks.put(code, url);
        }
        JSONObject r = ok();
        r.put("data", obj("shortURL", origin + "/s/" + code));
        return r;
    }

    private JSONObject userVideos(Call c, String uid) {
        if (!state.users.containsKey(uid)) {
            return fail(NOT_FOUND, "no such user");
        }
        // state.userVideos decides which of the user's videos this viewer may see.
        return entityPage(state.userVideos(uid, c.viewerUid()), c.getInt("page", 1), c.viewerUid(), "USER_VIDEO");
    }

    /** Videos the user liked, the latest like first. */
    private JSONObject likedVideos(Call c, String uid) {
        if (!state.users.containsKey(uid)) {
            return fail(NOT_FOUND, "no such user");
        }
        List<Video> list = new ArrayList<>();
        Set<String> liked = state.likes.get(uid);
        if (liked != null) {
            for (String vid : liked) {
                Video v = state.visibleVideo(vid, c.viewerUid());
                if (v != null) {
                    // Prepending reverses the stored order; videos the viewer can't see are
                    // skipped.
                    list.add(0, v);
                }
            }
        }
        return entityPage(list, c.getInt("page", 1), c.viewerUid(), "LIKE_VIDEO");
    }

    /**
     * Null for a missing or deleted video, an anonymous caller or someone else's video, so callers
     * can't tell these apart.
     */
    private Video ownVideo(Call c, String vid) {
        Video v = state.videos.get(vid);
        return v != null && !v.deleted && c.viewer != null && v.ownerUid.equals(c.viewer.uid) ? v : null;
    }

    private JSONObject deleteVideo(Call c) {
        if (c.viewer == null) {
            return fail(NOT_LOGGED_IN, "login required");
        }
        Video v = ownVideo(c, c.get("videoId"));
        if (v == null) {
            return fail(FORBIDDEN, "not your video");
        }
        // Accounts with userSource 1 may not delete.
        if (c.viewer.userSource == 1) {
            return fail(AGENCY_NO_DELETE, "agency videos cannot be deleted");
        }
        // Only flagged: the video stays in state.videos, and detail then answers VIDEO_MISSING.
        v.deleted = true;
        return ok();
    }

    private JSONObject notInterested(Call c) {
        // Anonymous callers and unknown ids still get ok; the set ignores repeats.
        if (c.viewer != null && state.videos.containsKey(c.get("vid"))) {
            state.notInterested.computeIfAbsent(c.viewer.uid, k -> new LinkedHashSet<>()).add(c.get("vid"));
        }
        return ok();
    }

    private JSONObject privateStatus(Call c) {
        Video v = ownVideo(c, c.get("videoId"));
        String status = c.get("privateStatus");
        if (v == null) {
            // Anonymous callers get NOT_LOGGED_IN, others whose video this isn't get FORBIDDEN.
            return fail(c.viewer == null ? NOT_LOGGED_IN : FORBIDDEN, "not your video");
        }
        // Only "private" and "anybody" are accepted.
        if (!status.equals("private") && !status.equals("anybody")) {
            return fail(FORBIDDEN, "unknown status");
        }
        v.privateStatus = status;
        return ok();
    }

    private JSONObject report(Call c) {
        if (!state.videos.containsKey(c.get("vid"))) {
            return fail(VIDEO_MISSING, "video not found");
        }
        // Keeps every sent field; String.valueOf makes an anonymous reporter the text "null".
        Map<String, String> r = new LinkedHashMap<>(c.params);
        r.put("reporter", String.valueOf(c.viewerUid()));
        state.reports.add(r);
        // The reporter is not shown the video again.
        if (c.viewer != null) {
            state.notInterested.computeIfAbsent(c.viewer.uid, k -> new LinkedHashSet<>()).add(c.get("vid"));
        }
        return ok();
    }

    private JSONObject debugInfo(Call c) {
        Video v = state.visibleVideo(c.get("vid"), c.viewerUid());
        if (v == null) {
            return fail(VIDEO_MISSING, "video not found");
        }
        byte[] mp4 = v.mp4;
        JSONObject r = ok();
        r.put("data", obj("id", v.id, "owner", v.ownerUid, "createTime", v.createTime, "privateStatus", v.privateStatus,
                "musicId", v.musicId, "hashtagIds", v.hashtagIds, "size", mp4.length, "md5", BackendMedia.md5(mp4),
                "likes", state.likeCount(v.id), "reports", countReports(v.id)));
        return r;
    }

    private int countReports(String vid) {
        int n = 0;
        for (Map<String, String> r : state.reports) {
            n += vid.equals(r.get("vid")) ? 1 : 0;
        }
        return n;
    }

    // ---------------------------------------------------------------- follows and users

    private JSONObject follow(Call c, boolean add) {
        if (c.viewer == null) {
            return fail(NOT_LOGGED_IN, "login required");
        }
        String target = c.get("following_uid");
        // The target must exist and must not be the caller.
        if (!state.users.containsKey(target) || target.equals(c.viewer.uid)) {
            return fail(FORBIDDEN, "cannot follow this user");
        }
        String source = c.get("follow_source");
        if (add) {
            if (!state.follows(c.viewer.uid, target) && state.following(c.viewer.uid).size() >= MAX_FOLLOWING) {
                return fail(FOLLOW_LIMIT, "follow limit reached");
            }
            state.follow(c.viewer.uid, target, source);
        } else {
            // Unfollowing someone not followed still answers ok, and no notice is made.
            Map<String, String> map = state.follows.get(c.viewer.uid);
            if (map != null) {
                map.remove(target);
            }
        }
        JSONObject r = ok();
        // follow_flag reflects the request, and the sent source is echoed even on unfollow.
        r.put("follow_flag", add ? 1 : 0);
        r.put("follow_source", source);
        return r;
    }

    private JSONObject isFollow(Call c) {
        // Either following_uid or uid names the target, the former winning.
        String target = c.get("following_uid").isEmpty() ? c.get("uid") : c.get("following_uid");
        JSONObject r = ok();
        r.put("follow_flag", state.follows(c.viewerUid(), target) ? 1 : 0);
        return r;
    }

    private JSONObject newVideoCount(Call c) {
        if (c.viewer == null) {
            return fail(NOT_LOGGED_IN, "login required");
        }
        // A viewer who never opened the follow feed has stamp 0, so every public video of followed
        // users with a positive createTime counts.
        long seen = state.followFeedSeen.getOrDefault(c.viewer.uid, 0L);
        List<String> following = state.following(c.viewer.uid);
        int count = 0;
        for (Video v : state.publicVideos()) {
            count += following.contains(v.ownerUid) && v.createTime > seen ? 1 : 0;
        }
        JSONObject r = ok();
        r.put("data", obj("newVideoCount", count));
        return r;
    }

    /**
     * Every uid must resolve in state.users, or followItem throws. hasMore is page*size < total:
     * 45 uids at size 20 give true on page 2 (40 < 45) and false on page 3 (60).
     */
    private JSONObject followPage(List<String> uids, int page, int size, String viewerUid) {
        JSONArray list = new JSONArray();
        for (String uid : page(uids, page, size)) {
            list.add(followItem(state.users.get(uid), viewerUid));
        }
        JSONObject r = ok();
        r.put("data", obj("userDetailList", list));
        r.put("page", page);
        r.put("hasMore", page * size < uids.size());
        return r;
    }

    private JSONObject followList(Call c, boolean following) {
        // The target defaults to the caller; an anonymous call without targetUid gets NOT_FOUND.
        String target = c.get("targetUid").isEmpty() ? c.viewerUid() : c.get("targetUid");
        if (target == null || !state.users.containsKey(target)) {
            return fail(NOT_FOUND, "no such user");
        }
        List<String> uids = following ? state.following(target) : state.followers(target);
        // Reversed in place before paging.
        java.util.Collections.reverse(uids);
        // Page and pageSize are raised to at least 1; pageSize defaults to 20.
        return followPage(uids, Math.max(1, c.getInt("page", 1)), Math.max(1, c.getInt("pageSize", 20)), c.viewerUid());
    }

    private JSONObject searchFollowing(Call c) {
        String target = c.get("targetUid").isEmpty() ? c.viewerUid() : c.get("targetUid");
        // A case-insensitive substring test; an empty query matches every followed user.
        String query = c.get("query").toLowerCase(Locale.ROOT);
        List<String> uids = new ArrayList<>();
        for (String uid : state.following(target)) {
            if (state.users.get(uid).username.toLowerCase(Locale.ROOT).contains(query)) {
                uids.add(uid);
            }
        }
        // All matches go on one page whose size equals the match count (at least 1), so hasMore is
        // always false.
        return followPage(uids, 1, Math.max(1, uids.size()), c.viewerUid());
    }

    private JSONObject userInfo(Call c) {
        // With no uid the caller's own profile is returned.
        User u = state.users.get(c.get("uid").isEmpty() ? c.viewerUid() : c.get("uid"));
        if (u == null) {
            return fail(NOT_FOUND, "no such user");
        }
        JSONObject r = ok();
        r.put("data", obj("userDetail", user(u, c.viewerUid())));
        return r;
    }

    private JSONObject searchUsers(Call c) {
        String query = c.get("user").toLowerCase(Locale.ROOT);
        List<String> uids = new ArrayList<>();
        for (User u : state.users.values()) {
            // Guests never appear, and an empty query finds nobody. A user matches by name
            // substring or by a uid equal to the lowercased query.
            if (u.userType != 2 && !query.isEmpty()
                    && (u.username.toLowerCase(Locale.ROOT).contains(query) || u.uid.equals(query))) {
                uids.add(u.uid);
            }
        }
        return followPage(uids, Math.max(1, c.getInt("page", 1)), Math.max(1, c.getInt("pageSize", 20)), c.viewerUid());
    }

    /**
     * The phone numbers arrive as one AesUtil value, "num1,num2,"; each number whose digits are a
     * user's is answered with that user, under the number as sent, which is what the app matches.
     */
    private JSONObject findContacts(Call c) {
        JSONArray found = new JSONArray();
        for (String phone : AesUtil.decrypt(c.get("phones")).split(",")) {
            // Numbers are compared by digits only, so "+20 100-123" matches a stored "+20100123";
            // a number with no digits is skipped. split drops the trailing empty part left by the
            // final comma.
            String digits = phone.replaceAll("\\D", "");
            for (User u : state.users.values()) {
                if (!digits.isEmpty() && digits.equals(u.phone.replaceAll("\\D", ""))) {
                    // A number shared by several users gives one entry per user.
                    found.add(obj("phone", phone, "vakaUserId", u.uid, "follow", state.follows(c.viewerUid(), u.uid)));
                }
            }
        }
        JSONObject r = ok();
        r.put("data", found);
        return r;
    }

    // ---------------------------------------------------------------- comments

    private JSONObject commentFlag(Call c) {
        Video v = state.visibleVideo(c.get("video_id"), c.viewerUid());
        if (v == null) {
            return fail(VIDEO_MISSING, "video not found");
        }
        // Anonymous callers always get false; state.mayComment applies the author's comment
        // privacy.
        boolean allowed = c.viewer != null && state.mayComment(c.viewer.uid, v);
        JSONObject r = ok();
        r.put("data", obj("flag", allowed, "msg", allowed ? "" : "The author limits who can comment"));
        return r;
    }

    /**
     * The author must exist in state.users, or this throws. isLike is 1 only for a viewer who
     * liked the comment.
     */
    JSONObject comment(Comment cm, String viewerUid) {
        User author = state.users.get(cm.uid);
        JSONObject o = obj("cid", cm.cid, "body", cm.body, "tm", String.valueOf(cm.tm), "uid", cm.uid, "vid", cm.vid,
                "userinfo", obj("uid", author.uid, "avatar", avatarUrl(author), "nick", author.username),
                "ref", cm.refCid == null ? "" : cm.refCid, "likeNum", cm.likes.size(),
                "isLike", viewerUid != null && cm.likes.contains(viewerUid) ? 1 : 0);
        // Only replies carry refroot, refuid and replyTo; the user replied to must exist.
        if (cm.rootCid != null) {
            User to = state.users.get(cm.replyToUid);
            o.put("refroot", cm.rootCid);
            o.put("refuid", cm.replyToUid);
            o.put("replyTo", obj("uid", to.uid, "nick", to.username, "avatar", avatarUrl(to)));
        }
        return o;
    }

    /** Root comments older than cid_start, newest first, each with all of its replies. */
    private JSONObject comments(Call c) {
        Video v = state.visibleVideo(c.get("vid"), c.viewerUid());
        if (v == null) {
            return fail(VIDEO_MISSING, "video not found");
        }
        List<Comment> all = state.commentsOf(v.id);
        List<Comment> roots = new ArrayList<>();
        for (Comment cm : all) {
            if (cm.rootCid == null) {
                // Prepending reverses commentsOf's order among the roots.
                roots.add(0, cm);
            }
        }
        String start = c.get("cid_start");
        Comment head = state.comments.get(c.get("headCids"));
        // headCids may name a reply: it resolves to its root thread, and a comment of another
        // video is ignored.
        head = head == null || !head.vid.equals(v.id) ? null : head.rootCid == null ? head : state.comments.get(head.rootCid);
        if (start.isEmpty() && head != null) {
            // opened from a notice: that thread comes first
            roots.remove(head);
            roots.add(0, head);
        }
        // num limits root threads only; each root brings all of its replies, whatever their
        // number.
        int num = Math.max(1, c.getInt("num", 30));
        JSONArray data = new JSONArray();
        for (Comment root : roots) {
            // Root cids must be numeric once a cursor is sent; a non-numeric cid_start reads as 0,
            // so no root is older and the page is empty.
            boolean older = start.isEmpty() || Long.parseLong(root.cid) < parseId(start);
            // On later pages the head thread is skipped, since the first page already showed it
            // out of order.
            if (data.size() < num && older && (start.isEmpty() || root != head)) {
                JSONObject item = comment(root, c.viewerUid());
                JSONArray replies = new JSONArray();
                for (Comment cm : all) {
                    if (root.cid.equals(cm.rootCid)) {
                        replies.add(comment(cm, c.viewerUid()));
                    }
                }
                item.put("replys", replies);
                data.add(item);
            }
        }
        JSONObject r = ok();
        r.put("data", data);
        return r;
    }

    /**
     * A non-numeric id reads as 0.
     */
    static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private JSONObject addComment(Call c) {
        if (c.viewer == null) {
            return fail(NOT_LOGGED_IN, "login required");
        }
        // Checks run in order: login, visible video, non-empty body, the author's comment limit,
        // then a ref on the same video.
        Video v = state.visibleVideo(c.get("vid"), c.viewerUid());
        if (v == null) {
            return fail(VIDEO_MISSING, "video not found");
        }
        if (c.get("body").isEmpty()) {
            return fail(FORBIDDEN, "empty comment");
        }
        if (!state.mayComment(c.viewer.uid, v)) {
            return fail(FORBIDDEN, "The author limits who can comment");
        }
        Comment ref = null;
        if (!c.get("ref").isEmpty()) {
            ref = state.comments.get(c.get("ref"));
            if (ref == null || !ref.vid.equals(v.id)) {
                return fail(NOT_FOUND, "comment not found");
            }
        }
        // A reply is made by passing ref; state.addComment does the threading.
        Comment cm = state.addComment(v.id, c.viewer.uid, c.get("body"), ref);
        JSONObject r = ok();
        r.put("cid", cm.cid);
        r.put("data", comment(cm, c.viewerUid()));
        return r;
    }

    private JSONObject deleteComment(Call c) {
        Comment cm = state.comments.get(c.get("cid"));
        // The sent vid must match the comment's own video.
        if (cm == null || !cm.vid.equals(c.get("vid"))) {
            return fail(NOT_FOUND, "comment not found");
        }
        Video v = state.videos.get(cm.vid);
        // Either the commenter or the video's owner may delete.
        if (c.viewer == null || !(c.viewer.uid.equals(cm.uid) || c.viewer.uid.equals(v.ownerUid))) {
            return fail(FORBIDDEN, "not your comment");
        }
        state.deleteComment(cm);
        JSONObject r = ok();
        r.put("cid", cm.cid);
        return r;
    }

    private JSONObject likeComment(Call c, boolean add) {
        if (c.viewer == null) {
            return fail(NOT_LOGGED_IN, "login required");
        }
        Comment cm = state.comments.get(c.get("cid"));
        if (cm == null || state.visibleVideo(cm.vid, c.viewerUid()) == null) {
            return fail(NOT_FOUND, "comment not found");
        }
        // Set.add is true only for a new like, so repeated likes don't notify again; unliking one
        // not liked still answers ok.
        if (add && cm.likes.add(c.viewer.uid)) {
            state.notify(cm.uid, 15, c.viewer.uid, cm.vid, cm);
        } else if (!add) {
            cm.likes.remove(c.viewer.uid);
        }
        return ok();
    }

    // ---------------------------------------------------------------- hashtags, discover, music topics

    private int totalLikes(List<Video> list) {
        int n = 0;
        for (Video v : list) {
            n += state.likeCount(v.id);
        }
        return n;
    }

    private JSONObject hashtagHead(Call c) {
        // The creator must exist in state.users, or building userDetail throws.
        Hashtag h = state.hashtags.get(c.get("hashTagId"));
        if (h == null) {
            return fail(NOT_FOUND, "no such hashtag");
        }
        List<Video> list = state.hashtagVideos(h.id);
        User creator = state.users.get(h.creatorUid);
        JSONObject r = ok();
        r.put("hashTagId", h.id);
        r.put("hashTag", "#" + h.tag);
        r.put("shareUrl", origin + "/share/topic/" + h.id);
        r.put("shareMsg", "#" + h.tag);
        r.put("templateType", 1);
        r.put("brief", "Videos tagged #" + h.tag);
        r.put("briefEn", "Videos tagged #" + h.tag);
        r.put("coverImgUrl", origin + "/media/hashtag/" + h.id + ".png");
        r.put("totalLike", totalLikes(list));
        r.put("totalVideo", list.size());
        r.put("userDetail", obj("uid", creator.uid, "username", creator.username, "avatarUrl", avatarUrl(creator),
                "followedNum", state.followers(creator.uid).size(), "followNum", state.following(creator.uid).size(),
                "identity", creator.identityType, "followed", state.follows(c.viewerUid(), creator.uid)));
        // Added only when the hashtag names a track that exists.
        Music bound = state.music.get(h.musicId);
        if (bound != null) {
            r.put("bindingMusicDetail", musicInfo(bound, c.viewerUid()));
        }
        return r;
    }

    private JSONObject hashtagVideos(Call c) {
        if (!state.hashtags.containsKey(c.get("hashTagId"))) {
            return fail(NOT_FOUND, "no such hashtag");
        }
        return entityPage(state.hashtagVideos(c.get("hashTagId")), c.getInt("page", 1), c.viewerUid(), "HASH_TAG");
    }

    /** Hashtags by the number of their videos, most first. */
    private List<Hashtag> rankedHashtags() {
        List<Hashtag> list = new ArrayList<>(state.hashtags.values());
        // Negation sorts by count, most first; List.sort is stable, so ties keep map order.
        list.sort(Comparator.comparingInt((Hashtag h) -> -state.hashtagVideos(h.id).size()));
        return list;
    }

    private JSONObject hashtagSuggest(Call c) {
        // '#' is removed and the test is a case-insensitive prefix; an empty keyword lists only
        // hashtags with videos, a non-empty one also lists empty hashtags.
        String key = c.get("keyWord").replace("#", "").toLowerCase(Locale.ROOT);
        List<JSONObject> matches = new ArrayList<>();
        for (Hashtag h : rankedHashtags()) {
            List<Video> list = state.hashtagVideos(h.id);
            if (h.tag.toLowerCase(Locale.ROOT).startsWith(key) && (!key.isEmpty() || !list.isEmpty())) {
                // users_total counts distinct owners among the tagged videos.
                Set<String> owners = new LinkedHashSet<>();
                for (Video v : list) {
                    owners.add(v.ownerUid);
                }
                matches.add(obj("oriHashTag", "#" + h.tag, "cleanHashTag", h.tag, "videos_total", list.size(),
                        "users_total", owners.size()));
            }
        }
        // pageSize defaults to 10 and pageId to 1, both raised to at least 1; nextParams is always
        // empty here.
        int size = Math.max(1, c.getInt("pageSize", 10));
        int page = Math.max(1, c.getInt("pageId", 1));
        JSONObject r = ok();
        r.put("header", obj("total", matches.size(), "hasMore", page * size < matches.size(), "nextParams", ""));
        r.put("data", new JSONArray(new ArrayList<>(page(matches, page, size))));
        return r;
    }

    /** Hashtags and music, each with its top videos, ranked by views. */
    private JSONObject discover(Call c) {
        List<JSONObject> items = new ArrayList<>();
        for (Hashtag h : state.hashtags.values()) {
            // Type 1 is a hashtag and type 2 a track; both ids go out as strings.
            items.add(discoverItem(h.id, "#" + h.tag, 1, state.hashtagVideos(h.id), c.viewerUid()));
        }
        for (Music m : state.music.values()) {
            items.add(discoverItem(String.valueOf(m.id), m.title, 2, state.musicVideos(m.id), c.viewerUid()));
        }
        // Items without videos are dropped before ranking.
        items.removeIf(item -> item.getJSONArray("entities").isEmpty());
        items.sort(Comparator.comparingInt((JSONObject item) -> -item.getIntValue("totalViewNum")));
        for (int i = 0; i < items.size(); i++) {
            // HOT marks the top three overall, so only the first page can show it.
            items.get(i).put("tag", i < 3 ? "HOT" : "");
        }
        int page = Math.max(1, c.getInt("page", 1));
        // A fixed page size; the caller can't change it.
        int size = 5;
        JSONObject r = ok();
        boolean more = page * size < items.size();
        r.put("header", obj("total", items.size(), "hasMore", more, "nextParams", more ? "page=" + (page + 1) : ""));
        r.put("data", new JSONArray(new ArrayList<>(page(items, page, size))));
        return r;
    }

    private JSONObject discoverItem(String id, String title, int type, List<Video> list, String viewerUid) {
        int views = 0;
        JSONArray entities = new JSONArray();
        for (Video v : list) {
            // Views sum every video, but at most six are sent as entities.
            views += v.vvCount;
            if (entities.size() < 6) {
                entities.add(entity(v, viewerUid, type == 2 ? "MUSIC_VIDEO" : "HASH_TAG"));
            }
        }
        return obj("id", id, "title", title, "type", type, "totalViewNum", views, "totalVideoSize", list.size(),
                "entities", entities);
    }

    private JSONObject musicTopic(Call c) {
        // A missing musicId reads as -1.
        Music m = state.music.get(c.getInt("musicId", -1));
        if (m == null) {
            return fail(NOT_FOUND, "no such music");
        }
        List<Video> list = state.musicVideos(m.id);
        int page = Math.max(1, c.getInt("page", 1));
        JSONObject r = entityPage(list, page, c.viewerUid(), "MUSIC_VIDEO");
        // The page's entities move under data next to the track; header and traceId stay at the
        // top level.
        JSONObject data = obj("musicDetail", musicInfo(m, c.viewerUid()), "entities", r.remove("data"),
                "shareUrl", origin + "/share/music/" + m.id, "totalVideo", list.size(), "totalLike", totalLikes(list));
        if (!list.isEmpty()) {
            // The user shown is the owner of the last video in the list.
            data.put("userDetail", userDetail(state.users.get(list.get(list.size() - 1).ownerUid), c.viewerUid()));
        }
        r.put("data", data);
        return r;
    }

    // ---------------------------------------------------------------- recording assets

    private JSONObject musicTabs() {
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, String> tab : state.musicTabs.entrySet()) {
            // arabicName repeats the name.
            list.add(obj("categoryId", tab.getKey(), "name", tab.getValue(), "arabicName", tab.getValue(),
                    "imgUrl", origin + "/media/category/" + tab.getKey() + ".png"));
        }
        JSONObject r = ok();
        r.put("data", obj("categoryList", list));
        return r;
    }

    /**
     * sizeKey differs by caller ("pagesize" or "pageSize"), default 20; next is the following page
     * number, or 0 when none is left.
     */
    private JSONObject musicPage(List<Music> list, Call c, String sizeKey) {
        int page = Math.max(1, c.getInt("page", 1));
        int size = Math.max(1, c.getInt(sizeKey, 20));
        JSONArray data = new JSONArray();
        for (Music m : page(list, page, size)) {
            data.add(musicInfo(m, c.viewerUid()));
        }
        boolean more = page * size < list.size();
        JSONObject r = ok();
        r.put("data", data);
        r.put("total", list.size());
        r.put("next", more ? page + 1 : 0);
        r.put("header", obj("total", list.size(), "hasMore", more, "nextParams", ""));
        return r;
    }

    private JSONObject musicList(Call c, int tabId) {
        List<Music> list = new ArrayList<>();
        for (Music m : state.music.values()) {
            if (tabId == 0 || m.tabId == tabId) {
                list.add(m);
            }
        }
        // Only the all-tracks list is ranked by use; a single tab keeps map order.
        if (tabId == 0) {
            list.sort(Comparator.comparingInt((Music m) -> -state.musicVideos(m.id).size()));
        }
        return musicPage(list, c, "pagesize");
    }

    private JSONObject musicSearch(Call c) {
        String query = c.get("query").toLowerCase(Locale.ROOT);
        List<Music> found = new ArrayList<>();
        for (Music m : state.music.values()) {
            // An empty query finds nothing; the test is a case-insensitive substring of title or
            // singer.
            if (!query.isEmpty() && (m.title.toLowerCase(Locale.ROOT).contains(query)
                    || m.singer.toLowerCase(Locale.ROOT).contains(query))) {
                found.add(m);
            }
        }
        JSONObject r = musicPage(found, c, "pagesize");
        JSONArray recommend = new JSONArray();
        // With no match the first five tracks in map order are offered instead.
        if (found.isEmpty()) {
            for (Music m : page(new ArrayList<>(state.music.values()), 1, 5)) {
                recommend.add(musicInfo(m, c.viewerUid()));
            }
        }
        // data is rebuilt as search plus recommend; total and next describe the search results.
        r.put("data", obj("search", r.remove("data"), "recommend", recommend));
        return r;
    }

    /** The titles of the most used tracks. */
    private JSONObject musicHotWords() {
        List<Music> list = new ArrayList<>(state.music.values());
        // The five tracks used by the most videos, most first.
        list.sort(Comparator.comparingInt((Music m) -> -state.musicVideos(m.id).size()));
        JSONArray words = new JSONArray();
        for (Music m : page(list, 1, 5)) {
            words.add(obj("id", m.id, "searchKeyword", m.title));
        }
        JSONObject r = ok();
        r.put("data", obj("hotSearchKeywords", words));
        return r;
    }

    private JSONObject favoriteMusic(Call c) {
        if (c.viewer == null) {
            return fail(NOT_LOGGED_IN, "login required");
        }
        List<Music> list = new ArrayList<>();
        Set<Integer> ids = state.favoriteMusic.get(c.viewer.uid);
        if (ids != null) {
            for (int id : ids) {
                // Prepending lists the most recently added favourite first; re-adding an id
                // already held doesn't move it.
                list.add(0, state.music.get(id));
            }
        }
        return musicPage(list, c, "pageSize");
    }

    private JSONObject favorite(Call c, boolean add) {
        if (c.viewer == null) {
            return fail(NOT_LOGGED_IN, "login required");
        }
        int id = c.getInt("musicId", -1);
        if (!state.music.containsKey(id)) {
            return fail(NOT_FOUND, "no such music");
        }
        LinkedHashSet<Integer> set = state.favoriteMusic.computeIfAbsent(c.viewer.uid, k -> new LinkedHashSet<>());
        // Both adding and removing are idempotent and answer ok.
        if (add) {
            set.add(id);
        } else {
            set.remove(id);
        }
        return ok();
    }

    // ---------------------------------------------------------------- stickers and magic effects

    /** The sticker board's list; the version is part of the folder a sticker unpacks to. */
    private JSONObject stickers() {
        JSONArray list = new JSONArray();
        for (Asset a : state.stickers.values()) {
            list.add(obj("name", a.name, "arabic", a.arabicName, "url", origin + "/media/sticker/" + a.id + ".zip",
                    "preview", origin + "/media/sticker/" + a.id + ".png", "v", 1));
        }
        return obj("status", 0, "data", list, "next", 0);
    }

    /** The magic board's list; the md5 names the file and folder an effect unpacks to. */
    private JSONObject magicEffects() {
        JSONArray list = new JSONArray();
        for (Asset a : state.magicEffects.values()) {
            list.add(obj("id", String.valueOf(a.id), "name", a.name, "img", origin + "/media/magic/" + a.id + ".png",
                    "zip", origin + "/media/magic/" + a.id + ".zip", "md5", a.md5));
        }
        return obj("status", 0, "msg", "ok", "count", list.size(), "data", list);
    }

    // ---------------------------------------------------------------- messages

    private JSONObject notices(Call c) {
        if (c.viewer == null) {
            return fail(NOT_LOGGED_IN, "login required");
        }
        long cursor = 0;
        try {
            // A missing or non-numeric message_id gives 0, the first page; otherwise only notices
            // with a smaller id are listed.
            cursor = Long.parseLong(c.get("message_id"));
        } catch (NumberFormatException ignored) {
            // first page
        }
        int size = Math.max(1, c.getInt("pageSize", 10));
        List<Notice> mine = new ArrayList<>();
        for (Notice n : state.notices) {
            if (n.toUid.equals(c.viewer.uid) && (cursor <= 0 || n.id < cursor)) {
                // Prepending reverses the order of state.notices.
                mine.add(0, n);
            }
        }
        JSONArray data = new JSONArray();
        long last = 0;
        for (Notice n : page(mine, 1, size)) {
            // Follows in a row make one notice that names each new follower.
            JSONObject previous = data.isEmpty() ? null : data.getJSONObject(data.size() - 1);
            // E.g. three follow notices in a row make one entry with three users, so data can hold
            // fewer entries than pageSize.
            if (n.type == 5 && previous != null && previous.getIntValue("notice_type") == 5) {
                previous.getJSONArray("users").add(noticeUser(n, c.viewer.uid));
            } else {
                data.add(notice(n, c.viewer.uid));
            }
            // message_id is the last id on this page, 0 when empty, and is the cursor for the next
            // call.
            last = n.id;
        }
        JSONObject r = ok();
        r.put("data", data);
        r.put("total", mine.size());
        r.put("pageSize", size);
        // True when more notices remain below this page than pageSize.
        r.put("hasMore", mine.size() > size);
        r.put("message_id", last);
        return r;
    }

    private JSONObject noticeUser(Notice n, String viewerUid) {
        User actor = state.users.get(n.actorUid);
        return obj("uid", actor.uid, "rs", state.follows(viewerUid, actor.uid) ? 1 : 0, "avatar_url", avatarUrl(actor),
                "nickname", actor.username);
    }

    private JSONObject notice(Notice n, String viewerUid) {
        JSONArray users = new JSONArray();
        users.add(noticeUser(n, viewerUid));
        JSONObject o = obj("ctime", String.valueOf(n.ctime), "notice_type", n.type, "users", users);
        // The video block needs only the id to be in state.videos; the deleted flag isn't checked.
        Video v = n.vid == null ? null : state.videos.get(n.vid);
        if (v != null) {
            o.put("video", obj("id", v.id, "title", v.title, "poster", coverUrl(v), "width", String.valueOf(v.width),
                    "height", String.valueOf(v.height), "userId", v.ownerUid));
        }
        if (n.commentBody != null) {
            o.put("comment", obj("content", n.commentBody, "comment_id", n.cid, "reply_id", n.replyId));
        }
        return o;
    }

    // ---------------------------------------------------------------- upload

    /** The upload steps, chosen by the form field "method"; every answer carries its status. */
    private JSONObject upload(Call c) {
        if (c.viewer == null) {
            return fail(NOT_LOGGED_IN, "login required");
        }
        // The order is getuploadtoken first, then uploadimg and uploadvideo chunks (getinfo and
        // getvideoinfo tell where to resume), then saverecord.
        String method = c.get("method");
        if (method.equals("getuploadtoken")) {
            Upload u = new Upload();
            // A random token tied to the caller; every later step needs it from the same user.
            u.token = java.util.UUID.randomUUID().toString();
            u.ownerUid = c.viewer.uid;
            state.uploads.put(u.token, u);
            return obj("status", 0, "data", u.token);
        }
        Upload u = state.uploads.get(c.get("token"));
        if (u == null || !u.ownerUid.equals(c.viewer.uid)) {
            return fail(FORBIDDEN, "unknown upload token");
        }
        switch (method) {
            case "getinfo":
                return obj("status", 0, "data", obj("img_have_upload", u.cover.size(), "video_have_upload", u.video.size()));
            case "getvideoinfo":
                return obj("status", 0, "data", obj("have_upload", u.video.size()));
            case "uploadimg":
                return appendChunk(c, u.cover);
            case "uploadvideo":
                return appendChunk(c, u.video);
            case "saverecord":
                return saveRecord(c, u);
            default:
                return fail(NOT_FOUND, "unknown method");
        }
    }

    /**
     * Appends the part "data" when it starts where the stored bytes end. check_md5 is true once
     * total_length bytes are stored and their md5 is the one the app sent.
     */
    private JSONObject appendChunk(Call c, java.io.ByteArrayOutputStream stored) {
        byte[] data = c.files.get("data");
        // A missing offset reads as -1 and never matches; a missing total reads as 0, so any
        // non-empty part is refused. A non-numeric value throws NumberFormatException.
        long offset = Long.parseLong(c.get("offset").isEmpty() ? "-1" : c.get("offset"));
        long total = Long.parseLong(c.get("total_length").isEmpty() ? "0" : c.get("total_length"));
        // The offset must equal the stored size exactly, so repeated or out-of-order parts are
        // refused, still with status 0, and have_upload tells where to resume; e.g. 200 bytes
        // stored, a part at 150 is refused.
        if (data == null || offset != stored.size() || offset + data.length > total) {
            return obj("status", 0, "data", obj("have_upload", stored.size(), "check_md5", false));
        }
        stored.write(data, 0, data.length);
        // The md5 is checked when the app sent one; some of its paths put other values in that field.
        String md5 = c.get("md5");
        // Without a 32-hex md5 the upload completes on size alone.
        boolean complete = stored.size() == total
                && (!md5.matches("[0-9a-fA-F]{32}") || BackendMedia.md5(stored.toByteArray()).equalsIgnoreCase(md5));
        if (stored.size() == total && !complete) {
            // The bytes do not match what the app meant to send: start again from nothing.
            stored.reset();
        }
        return obj("status", 0, "data", obj("have_upload", stored.size(), "check_md5", complete));
    }

    private JSONObject saveRecord(Call c, Upload u) {
        // A video is required; a cover only when user_upload_snapshot is "1".
        if (u.video.size() == 0) {
            return fail(FORBIDDEN, "no video uploaded");
        }
        if ("1".equals(c.get("user_upload_snapshot")) && u.cover.size() == 0) {
            return fail(COVER_MISSING, "cover missing");
        }
        long duration = 0;
        try {
            // A fractional duration is cut down, e.g. "12.8" gives 12; a missing or bad one gives
            // 0.
            duration = (long) Double.parseDouble(c.get("duration"));
        } catch (NumberFormatException ignored) {
            // unknown duration
        }
        Video v = state.addVideo(u.ownerUid, c.get("title"), c.get("hashtag"), c.getInt("bgmusic_song_id", 0),
                duration, BackendState.now());
        v.mp4 = u.video.toByteArray();
        // Without a cover of the user's the video gets a placeholder frame in its own colour.
        v.cover = u.cover.size() > 0 ? u.cover.toByteArray() : BackendMedia.png(v.width, v.height, v.color);
        // Any value but "private" makes the video public.
        v.privateStatus = "private".equals(c.get("privateStatus")) ? "private" : "anybody";
        // The token is dropped, so a second saverecord with it gets FORBIDDEN.
        state.uploads.remove(u.token);
        return obj("status", 0, "data", obj("id", v.id, "title", v.title));
    }

    static String toJson(JSONObject o) {
        // Objects built by obj keep their key order in the output.
        return JSON.toJSONString(o);
    }
}
