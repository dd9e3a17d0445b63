/*
 * Builds the user video section's two pages and hands them to UserVideosView in order: published
 * videos at key 0, liked videos at key 1. initPages has to run before the other calls find any
 * page. After that, the presenter broadcasts refreshes, forwards upload changes to the
 * published-videos page, and shows or hides the page the view reports as current. The IPresenter
 * lifecycle callbacks are left empty.
 */
package com.calbenor.android.ui.ugc.userinfo.uservideos;

import android.os.Bundle;
import android.util.SparseArray;

import com.calbenor.android.base.arch.IPresenter;
import com.calbenor.android.base.basefragment.model.Model;
import com.calbenor.android.ui.ugc.userinfo.CurrentUserUtils;

import java.util.ArrayList;
import java.util.List;

public class UserVideoPresenter implements IPresenter {

    private String uid;
    private String refer;
    /**
     * Keys are page positions; because they are 0 and 1 with no gap, valueAt(i) and key i refer to
     * the same page.
     */
    private SparseArray<FragmentHolder> fragmentMap = new SparseArray<>();

    private UserVideosView videosView;

    public UserVideoPresenter(UserVideosView videosView, String uid, String refer) {
        this.uid = uid;
        this.refer = refer;
        this.videosView = videosView;
    }

    protected static class FragmentHolder {
        public UserVideoBaseFragment fragment;

        public FragmentHolder() {
        }

        public FragmentHolder(UserVideoBaseFragment fragment) {
            this.fragment = fragment;
        }
    }

    public SparseArray<FragmentHolder> getFragmentMap() {
        return fragmentMap;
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
    }

    public boolean isSelfUid(String uid) {
        return CurrentUserUtils.isCurrentUserId(uid);
    }

    public void initPages() {
        populatePages(videosView, uid, refer);
    }

    public void refreshAll() {
        int size = getFragmentMap().size();
        for (int i = 0; i < size; i++) {
            // refresh(true) goes to every page, shown or not.
            getFragmentMap().valueAt(i).fragment.refresh(true);
        }
    }

    public void notifyUploadError(Model model) {
        int size = getFragmentMap().size();
        for (int i = 0; i < size; i++) {
            FragmentHolder holder = getFragmentMap().valueAt(i);
            // Only the first UserVideoNewFragment found gets the model; with none present the call
            // does nothing.
            if (holder.fragment instanceof UserVideoNewFragment) {
                UserVideoNewFragment newFragment = (UserVideoNewFragment) holder.fragment;
                newFragment.uploadError(model);
                break;
            }
        }
    }

    public void notifyContinueUpload(Model model) {
        int size = getFragmentMap().size();
        for (int i = 0; i < size; i++) {
            FragmentHolder holder = getFragmentMap().valueAt(i);
            if (holder.fragment instanceof UserVideoNewFragment) {
                UserVideoNewFragment newFragment = (UserVideoNewFragment) holder.fragment;
                newFragment.continueUpload(model);
                break;
            }
        }
    }

    private void populatePages(UserVideosView view, String uid, String refer) {
        // Clearing first means a second initPages replaces both pages with new instances instead
        // of adding more.
        getFragmentMap().clear();
        getFragmentMap().put(0, new FragmentHolder(UserVideoNewFragment.newInstance(uid, refer)));
        getFragmentMap().put(1, new FragmentHolder(UserVideoLikeFragment.newInstance(uid, refer)));

        List<UserVideoBaseFragment> fragments = new ArrayList<>();
        for (int i = 0, count = getFragmentMap().size(); i < count; i++) {
            fragments.add(getFragmentMap().valueAt(i).fragment);
        }

        view.setFragments(fragments);
    }

    public int getCurrentIndex() {
        return videosView.getCurrentIndex();
    }

    private UserVideoBaseFragment getCurrentFragment() {
        int index = getCurrentIndex();
        // The view's tab index is used as a map position, which matches the keys set in
        // populatePages.
        FragmentHolder holder = getFragmentMap().valueAt(index);
        return holder != null ? holder.fragment : null;
    }

    public void hideCurrentFragment() {
        UserVideoBaseFragment currentFragment = getCurrentFragment();
        // Pages not yet initialised are skipped, so onPageHide and onPageShow only reach pages
        // whose content exists.
        if (currentFragment != null && currentFragment.isPageInit()) {
            currentFragment.onPageHide();
        }
    }

    public void showCurrentFragment() {
        UserVideoBaseFragment currentFragment = getCurrentFragment();
        if (currentFragment != null && currentFragment.isPageInit()) {
            currentFragment.onPageShow();
        }
    }

}
