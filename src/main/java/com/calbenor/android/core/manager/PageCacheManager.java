/*
 * Caches paged list models so that a feed, user, topic or music list opened again reuses the same
 * loader and data. The two feed models are created lazily; the four maps hold per-id pages that
 * the getOrCreate methods build, configure with loader params and store. getPage only looks up
 * existing entries by numeric key. clearAll releases and drops every topic and video page and
 * every user page except the current user's, while release only closes the follow feed.
 */
package com.calbenor.android.core.manager;

import android.text.TextUtils;

import com.calbenor.android.base.basefragment.page.MusicPageController;
import com.calbenor.android.base.basefragment.page.PagedListPage;
import com.calbenor.android.ui.ugc.feed.FollowFeedPage;
import com.calbenor.android.ui.ugc.feed.PopularFeedPage;
import com.calbenor.android.ui.ugc.topic.videolist.TopicVideoList;
import com.calbenor.android.ui.ugc.userinfo.feed.DraftVideoInjector;
import com.calbenor.android.ui.ugc.userinfo.feed.LikeUserIdInjector;
import com.calbenor.base.network.ServerUrls;
import com.calbenor.base.util.FP;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PageCacheManager {
    private PopularFeedPage feedModel;
    private FollowFeedPage followModel;
    private HashMap<String, DraftVideoInjector> userInfoPages = new HashMap<>();
    private HashMap<String, LikeUserIdInjector> userFollowPages = new HashMap<>();
    private Map<String, TopicVideoList> topicPages = new HashMap<>();
    private HashMap<String, MusicPageController> videoPages = new HashMap<>();

    private static class SingletonHolder {
        /**
         * The holder class creates the instance on the first getInstance call, and the JVM's class
         * initialization makes that creation happen once.
         */
        private static final PageCacheManager INSTANCE = new PageCacheManager();
    }

    public static PageCacheManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The constructor is public, so a separately created instance has its own empty caches, apart
     * from the shared one.
     */
    public PageCacheManager() {
    }

    public PopularFeedPage getFeedModel() {
        if (feedModel == null) {
            feedModel = new PopularFeedPage();
        }
        return feedModel;
    }

    public FollowFeedPage getFollowModel() {
        if (followModel == null) {
            followModel = new FollowFeedPage();
            // The page size param is added only when the model is first built; a rebuilt model
            // after release gets it again.
            Map<String, String> param = new HashMap<>();
            param.put("pgSize", "20");
            followModel.getLoader().addParams(param);
        }
        return followModel;
    }

    public PagedListPage getPage(int key, String userId, String topicId, String musicId) {
        PagedListPage pagedListPage = null;
        // Never creates a page: keys 0 and 1 return null until getFeedModel or getFollowModel has
        // run, and any key not listed, such as 5, returns null.
        switch (key) {
            case 0:
                pagedListPage = feedModel;
                break;
            case 1:
                pagedListPage = followModel;
                break;
            case 2:
                pagedListPage = userInfoPages.get(userId);
                break;
            case 3:
                pagedListPage = userFollowPages.get(userId);
                break;
            case 4:
                pagedListPage = topicPages.get(topicId);
                break;
            case 6:
                pagedListPage = videoPages.get(musicId);
                break;
        }
        return pagedListPage;
    }

    /**
     * 只是取出缓存中已保存的用户信息页面
     */
    public PagedListPage getCachedUserPage(String uid) {
        if (userInfoPages != null) {
            // String.valueOf turns a null uid into the string "null", which is then looked up as a
            // key.
            return userInfoPages.get(String.valueOf(uid));
        }
        return null;
    }

    /**
     * 获取用户信息页面，不存在时创建并缓存（uid为空时不缓存）
     */
    public DraftVideoInjector getOrCreateUserInfoPage(String uid, boolean isUserInfoPage) {
        DraftVideoInjector feedPage = userInfoPages.get(uid);
        if (feedPage == null) {
            feedPage = new DraftVideoInjector(uid, isUserInfoPage);
            Map<String, String> param = new HashMap<>();
            param.put("uid", uid);
            feedPage.getLoader().addParams(param);
            // A null or empty uid still gets a fresh page, but it is not cached, so each such call
            // builds a new one.
            if (!TextUtils.isEmpty(uid)) {
                userInfoPages.put(uid, feedPage);
            }
        }
        return feedPage;
    }

    /**
     * 清除用户信息页面（保留当前用户的页面）
     */
    public void clearUserInfoPages() {
        Iterator<Map.Entry<String, DraftVideoInjector>> iterator = userInfoPages.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, DraftVideoInjector> entry = iterator.next();
            // The current uid is read on every entry, and only the entry matching it survives;
            // keys are never empty because empty ids are not stored.
            if (!entry.getKey().equals(UserManager.getCurrentUid())) {
                closePage(entry.getValue());
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // map is traversed.
                iterator.remove();
            }
        }
    }

    /**
     * 清除关注页面（保留当前用户的页面）
     */
    public void clearUserFollowPages() {
        Iterator<Map.Entry<String, LikeUserIdInjector>> iterator = userFollowPages.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, LikeUserIdInjector> entry = iterator.next();
            if (!entry.getKey().equals(UserManager.getCurrentUid())) {
                closePage(entry.getValue());
                iterator.remove();
            }
        }
    }

    /**
     * 清除用户、话题和视频列表缓存页面
     */
    public void clearAll() {
        // The feed and follow models are not touched here; only release closes the follow model.
        clearUserInfoPages();
        clearUserFollowPages();
        closeAll(topicPages);
        closeAll(videoPages);
    }

    public PagedListPage getOrCreateUserFollowPage(String uid) {
        LikeUserIdInjector page = userFollowPages.get(uid);
        if (page == null) {
            page = new LikeUserIdInjector(uid);
            Map<String, String> param = new HashMap<>();
            param.put("targetUid", uid);
            page.getLoader().addParams(param);
            if (!TextUtils.isEmpty(uid)) {
                userFollowPages.put(uid, page);
            }
        }
        return page;
    }

    public TopicVideoList getOrCreateTopicPage(String topicId) {
        TopicVideoList page = topicPages.get(topicId);
        if (page == null) {
            page = new TopicVideoList(4, topicId);
            String url = ServerUrls.getUrl("/gateway/hashtag/v1/interactHot");
            page.getLoader().setUrl(url);
            Map<String, String> param = new HashMap<>();
            param.put("hashTagId", topicId);
            page.getLoader().addParams(param);
            // Unlike user pages, topic pages are cached even for a null or empty id.
            topicPages.put(topicId, page);
        }
        return page;
    }

    public MusicPageController getOrCreateVideoListPage(String musicId) {

        MusicPageController mc = videoPages.get(musicId);
        if (mc == null) {
            mc = new MusicPageController(musicId);

            Map<String, String> param = new HashMap<>();

            mc.getLoader().setUrl("/gateway/interact/v1/videoList");
            // The id is sent as musicId and is also the key getPage looks up as musicId.
            param.put("musicId", musicId);
            mc.getLoader().addParams(param);
            // Video pages are also cached without checking the id, so repeated calls with the same
            // id share one controller.
            videoPages.put(musicId, mc);
        }
        return mc;
    }

    public void release() {
        // Only the follow feed is released; the popular feed and all the maps keep their pages.
        closePage(followModel);
        followModel = null;
    }

    private void closeAll(Map<String, ? extends PagedListPage> pages) {
        if (FP.isEmpty(pages)) {
            return;
        }
        for (PagedListPage page : pages.values()) {
            closePage(page);
        }
        // The map is emptied after every page is released, so later getOrCreate calls build new
        // pages instead of returning released ones.
        pages.clear();
    }

    private void closePage(PagedListPage page) {
        // The null check lets release and the clear methods run before a page was ever created.
        if (page != null) {
            page.release();
        }
    }

}
