/*
 * Presents a user profile: it loads the user through a UseCase keyed by the user id, sends clicks
 * to navigation and analytics, and patches the cached user for local changes without fetching it
 * again. Loading starts in the constructor and is cancelled on exit from scope. Each patch method
 * reads the user from useCase.getValue, changes it and writes it back with useCase.setValue, doing
 * nothing when no user has loaded yet. Some patches apply only when the profile belongs to the
 * signed-in user.
 */
package com.calbenor.android.ui.ugc.userinfo.userdetail;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.calbenor.android.base.arch.BasePresenter;
import com.calbenor.android.base.arch.BaseView;
import com.calbenor.android.base.arch.UseCase;
import com.calbenor.android.core.manager.Navigation;
import com.calbenor.android.core.manager.UserManager;
import com.calbenor.android.entity.user.User;
import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;
import com.calbenor.base.analytics.ClickLogInfo;
import com.calbenor.base.analytics.LogDispatcher;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UserDetailPresenter extends BasePresenter<User, String> {

    private UserViewCallback callback;
    /**
     * Set by onThrowable and only cleared through setHasError; the presenter itself never resets
     * it on a successful load.
     */
    private boolean hasError;

    public UserDetailPresenter(Context context, UseCase<User, String> useCase,
            BaseView<User> view, String param, UserViewCallback callback) {
        super(context, useCase, view, param);
        this.callback = callback;
        // The fetch starts as soon as the presenter is built; loadUser repeats it with the same
        // id.
        useCase.execute(param);
    }

    @Override
    public void onLoad(Bundle bundle) {

    }

    @Override
    public void onSave(Bundle bundle) {

    }

    @Override
    public void onEnterScope() {

    }

    @Override
    public void onExitScope() {
        super.onExitScope();
        // Cancels the use case so a load still running does not deliver its result after the
        // screen leaves scope.
        useCase.cancel();
    }

    public boolean isOwnProfile() {
        // Compares the id the presenter was built with, so it works before the user has loaded.
        return CurrentUserUtils.isCurrentUserId(params);
    }

    @Override
    public void onThrowable(Throwable e) {
        hasError = true;
    }

    public void onClickEdit() {
        User user = useCase.getValue();
        if (user == null) {
            return;
        }
        // Only the signed-in user's own profile opens the editor; on another profile the click
        // does nothing and is not logged.
        if (CurrentUserUtils.isCurrentUserId(user.getUid())) {
            Navigation.openProfileEdit(getContext(), 1);
            logClickEvent("top", "edit");
        }
    }

    public void onClickFollowing() {
        User user = useCase.getValue();
        if (user == null) {
            return;
        }
        // The second argument selects the list: 0 here for following, 1 in onClickFollower for
        // followers, both for the loaded profile's uid.
        Navigation.openMeFollow(getContext(), 0, user.getUid());
        logClickEvent("top", "following");
    }

    public void onClickFollower() {
        User user = useCase.getValue();
        if (user == null) {
            return;
        }
        Navigation.openMeFollow(getContext(), 1, user.getUid());
        logClickEvent("top", "follower");
    }

    public void onClickBack() {
        if (callback != null) {
            callback.onClickBackBtn();
        }
    }

    public void loadUser() {
        useCase.execute(params);
    }

    public void syncProfileFromCurrentUser() {
        if (!isOwnProfile()) {
            return;
        }
        User profileUser = useCase.getValue();
        if (profileUser == null) {
            return;
        }
        User currentUser = UserManager.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        profileUser.setNickname(currentUser.getNickname());
        // The age is the difference in calendar years only, with month and day ignored, so a
        // birthday later in the current year still counts a full year; a birthday in the future
        // gives a negative number that is clamped to 0. If parsing fails, the old age stays and
        // the other fields are still copied.
        if (!TextUtils.isEmpty(currentUser.getBirthday())) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            try {
                Date date = simpleDateFormat.parse(currentUser.getBirthday());
                profileUser.setAge(new Date().getYear() - date.getYear());
                if (profileUser.getAge() < 0) {
                    profileUser.setAge(0);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // The header hands this user back to UserManager, so the edited birthday and hometown go
        // with it.
        profileUser.setBirthday(currentUser.getBirthday());
        profileUser.setGender(currentUser.getGender());
        profileUser.setHometown(currentUser.getHometown());
        profileUser.setHomeTownStr(currentUser.getHomeTownStr());
        profileUser.setAvatarUrl(currentUser.getAvatarUrl());
        profileUser.setBiography(currentUser.getBiography());
        useCase.setValue(profileUser);
    }

    public void updateLikeNum(boolean like) {
        if (!isOwnProfile()) {
            return;
        }
        User profileUser = useCase.getValue();
        if (profileUser == null) {
            return;
        }
        // Changes the count by exactly one each call with no lower limit, so an unlike at zero
        // gives -1.
        int likeNum = profileUser.getLikeNum();
        if (like) {
            likeNum += 1;
            profileUser.setLikeNum(likeNum);
        } else {
            likeNum -= 1;
            profileUser.setLikeNum(likeNum);
        }
        useCase.setValue(profileUser);
    }

    /**
     * Unlike the like count, this applies to any loaded profile, not just the signed-in user's,
     * and can go below zero.
     */
    public void decreaseVideoNum() {
        User profileUser = useCase.getValue();
        if (profileUser == null) {
            return;
        }
        profileUser.setVideoNum(profileUser.getVideoNum() - 1);
        useCase.setValue(profileUser);
    }

    public void updateFollowState(int followState) {
        // Only 0 and 1 are accepted; any other value is ignored and nothing is written back.
        if (followState != 0 && followState != 1) {
            return;
        }
        User user = useCase.getValue();
        if (user == null) {
            return;
        }
        // The follower count changes only when the flag really changes, so repeated calls do not
        // count twice: flag 0 with 10 followers, then updateFollowState(1), gives flag 1 and 11;
        // calling it again leaves 11.
        if (user.getFollowFlag() != followState) {
            user.setFollowFlag(followState);
            int flowNum = user.getFollowedNum();
            if (followState == 1) {
                user.setFollowedNum(flowNum + 1);
            } else {
                user.setFollowedNum(flowNum - 1);
            }
        }
        // Written back even when nothing changed.
        useCase.setValue(user);
    }

    public void updateFollowNum(int follow) {
        if (follow != 0 && follow != 1) {
            return;
        }
        User user = useCase.getValue();
        if (user == null) {
            return;
        }
        // Unlike updateFollowState, this adjusts the following count on every valid call without
        // comparing against a stored flag.
        int followNum = user.getFollowNum();
        if (follow == 1) {
            user.setFollowNum(followNum + 1);
        } else {
            user.setFollowNum(followNum - 1);
        }
        useCase.setValue(user);
    }

    public void logClickEvent(String area, String title) {
        ClickLogInfo clickLogInfo = new ClickLogInfo();
        clickLogInfo.setArea(area);
        clickLogInfo.setTitle(title);
        // getProfileUser returns the loaded profile user, so these extras describe the profile
        // shown, not necessarily the signed-in user.
        if (getProfileUser() != null) {
            clickLogInfo.addExtra("avatar_id", getProfileUser().getUid());
            clickLogInfo.addExtra("avatar_title", getProfileUser().getNickname());
        }
        LogDispatcher.logClick(clickLogInfo);
    }

    public User getProfileUser() {
        return useCase.getValue();
    }

    public void notifyRefresh(final String type, final boolean isRefresh) {
        // Assumes the presenter's view is a UserDetailHeader; any other view type throws
        // ClassCastException here.
        final UserDetailHeader header = (UserDetailHeader) view;
        header.refreshRedPoint();
    }

    public boolean getHasError() {
        return hasError;
    }

    public void setHasError(boolean hasError) {
        this.hasError = hasError;
    }
}
