/*
 * Switches which fragment is visible in the child container of one fragment manager, hiding the
 * previously shown fragment rather than removing it. The helper remembers the tag of the last
 * fragment it switched to and looks that fragment up again on every switch. showFragmentByTag
 * reuses a fragment the manager already holds under the tag and only asks the provider to build
 * one when none exists. Fragments leave the manager only through removeFragmentByTag.
 */
package com.calbenor.android.ui.mainframe.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.alibaba.vaka.video.R;
import com.calbenor.base.fragment.BaseFragment;

/**
 * 1. manage fragment transaction
 */
public class FragmentTransactionHelper {
    /**
     * The class name of the fragment last switched to by showFragment; it stays null until the
     * first switch.
     */
    private String currentFragmentTag;
    private IFragmentProvider fragmentProvider;
    private FragmentManager fragmentManager;

    public FragmentTransactionHelper(FragmentManager fragmentManager, IFragmentProvider fragmentProvider) {
        this.fragmentManager = fragmentManager;
        this.fragmentProvider = fragmentProvider;

        if (this.fragmentManager == null) {
            throw new RuntimeException("FragmentManager Should Not Be Null!");
        }

        if (this.fragmentProvider == null) {
            throw new RuntimeException("FragmentProvider Should Not Be Null!");
        }
    }

    /**
     * Show {@param fragment}, and be care that only the last round's fragment will be left, others will be hide
     */
    public void showFragment(BaseFragment fragment, Intent intent) {
        if (fragment == null) return;

        BaseFragment currentFragment = (BaseFragment) fragmentManager.findFragmentByTag(currentFragmentTag);

        // Passing the instance that is already current skips the transaction, but the notification
        // below still runs.
        if (currentFragment != fragment) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (currentFragment != null && currentFragment.isAdded()) {
                ft.hide(currentFragment);
            }

            // Each fragment is added under its class name, the same value stored in
            // currentFragmentTag. Committing with state loss allowed lets the switch go through
            // even after the host's state has been saved.
            if (!fragment.isAdded()) {
                ft.add(R.id.child_container, fragment,
                        fragment.getClass().getName()).commitAllowingStateLoss();
            } else {
                ft.show(fragment).commitAllowingStateLoss();
            }
            currentFragmentTag = fragment.getClass().getName();
        }

        notifyFragmentShown(fragment, intent);
    }

    public void showFragmentByTag(String fragmentTag, Intent intent) {
        if (fragmentTag == null) return;

        BaseFragment fragment = (BaseFragment) fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment == null) {
            // A fragment from the provider is not yet added, so showFragment adds it; a null from
            // the provider makes showFragment return without doing anything.
            fragment = fragmentProvider.getItem(fragmentTag);
        }
        showFragment(fragment, intent);
    }

    public void removeFragmentByTag(String fragmentTag) {
        // A null or empty tag, or a tag the manager doesn't know, leaves everything unchanged.
        if (TextUtils.isEmpty(fragmentTag)) {
            return;
        }

        Fragment currentFragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (currentFragment != null) {
            fragmentManager.beginTransaction().remove(currentFragment).commitAllowingStateLoss();
        }
    }

    private void notifyFragmentShown(BaseFragment fragment, Intent intent) {
        if (fragment != null && intent != null) {

        }
    }

    /**
     * Supplies fragments on demand; this helper calls only getItem.
     */
    public interface IFragmentProvider {
        String getTag(int type);
        BaseFragment getItem(String tag);
        Class[] getClasses();

    }
}
