/*
 * Pager adapter for exactly two fragments, which are given at construction and added to the host
 * activity's fragment manager under tags equal to their class simple names. ViewPager calls
 * startUpdate, then instantiateItem and destroyItem, which queue attach, add and detach steps on
 * one lazily started transaction. setPrimaryItem moves the menu visibility and user-visible hint
 * to the current page, and finishUpdate commits the queued steps at once. A detached fragment is
 * found again by its tag and re-attached rather than added twice. Tab titles and tab views come
 * from each fragment's title resource id, and no pager state is saved.
 */
package com.calbenor.android.ui.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ali.android.R;
import com.calbenor.base.fragment.BaseFragment;
import com.calbenor.base.util.FP;

import java.util.ArrayList;
import java.util.List;

public class FragmentPagerTabAdapter extends PagerAdapter {

    /**
     * Taken from the host activity, so the pages are top-level fragments of that activity.
     */
    private final FragmentManager fragmentManager;
    /**
     * One transaction is shared by all instantiateItem and destroyItem calls in an update pass; it
     * stays null between passes because finishUpdate commits it and clears it.
     */
    private FragmentTransaction currentTransaction = null;
    /**
     * Fragment last passed to setPrimaryItem; instantiateItem checks it so that newly created
     * pages start hidden from menus.
     */
    private Fragment mCurrentPrimaryItem = null;
    private Context context;
    /**
     * Position order matches constructor order: index 0 is fragment1 and index 1 is fragment2;
     * nothing else adds to or removes from this list.
     */
    private List<BaseFragment> fragments = new ArrayList<>(2);

    public FragmentPagerTabAdapter(FragmentActivity hostActivity, BaseFragment fragment1, BaseFragment fragment2) {
        this.context = hostActivity;
        this.fragmentManager = hostActivity.getSupportFragmentManager();
        fragments.add(fragment1);
        fragments.add(fragment2);
    }

    /**
     * Returns the stored instance, not the one the manager may hold; a position outside 0..1
     * throws from ArrayList.get.
     */
    public BaseFragment getFragment(int position) {
        return fragments.get(position);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // Fragments are added into the container's id, so a ViewPager without an id fails here
        // before any transaction starts.
        final int containerId = container.getId();
        if (containerId == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                + " requires a view id");
        }
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Starts the shared transaction only on the first page operation of a pass.
        if (this.currentTransaction == null) {
            this.currentTransaction = this.fragmentManager.beginTransaction();
        }

        // Do we already have this fragment?
        String name = getFragmentName(position);
        // A fragment detached earlier by destroyItem stays in the manager under its tag, so
        // attaching it rebuilds its view without adding a second copy.
        Fragment fragment = this.fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            this.currentTransaction.attach(fragment);
        } else {
            // First appearance: the stored instance is added into the pager container under its
            // class-name tag.
            fragment = getFragment(position);
            this.currentTransaction.add(container.getId(), fragment,
                getFragmentName(position));
        }
        // Off-screen pages must not contribute menu items or count as visible until setPrimaryItem
        // picks them.
        if (fragment != this.mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    /**
     * The tag is the class simple name, so a fragment of class TabFragment is found again under
     * "TabFragment".
     */
    private String getFragmentName(int position) {
        return getFragment(position).getClass().getSimpleName();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (this.currentTransaction == null) {
            this.currentTransaction = this.fragmentManager.beginTransaction();
        }
        // Detach, not remove: the fragment and its state stay in the manager, and only its view is
        // torn down.
        this.currentTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        // Acts only on a change: it hides the old primary page first and then shows the new one,
        // so at most one page has its menu visible.
        if (fragment != this.mCurrentPrimaryItem) {
            if (this.mCurrentPrimaryItem != null) {
                this.mCurrentPrimaryItem.setMenuVisibility(false);
                this.mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            this.mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (this.currentTransaction != null) {
            // Runs the queued steps synchronously, so the fragment views exist before ViewPager
            // calls isViewFromObject, and it does not throw if state was already saved.
            this.currentTransaction.commitNowAllowingStateLoss();
            this.currentTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is a fragment, and the page matches when the given view is that
        // fragment's root view.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // Nothing is saved; restoreState below ignores its input.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public int getCount() {
        return FP.size(fragments);
    }

    public CharSequence getTabTitle(int position) {
        // -1 marks a position outside the list, and the title is then the empty string.
        int resId = getTitleResId(position);
        if (resId != -1)
            return context.getString(resId);
        return "";
    }

    private int getTitleResId(int position) {
        if (position < 0 || position >= FP.size(fragments)) {
            return -1;
        } else {
            // The value is passed to Context.getString, so it must be a string resource id.
            return fragments.get(position).getTitleById();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged treat every page as gone, so each page is
        // destroyed and instantiated again.
        return POSITION_NONE;
    }

    public View createTabView(int position) {
        // Inflated without a parent; the title view id comes from another package's R class.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_text_red_point_lay, null);
        TextView tabTitle = view.findViewById(com.uc.falcon.R.id.title);
        tabTitle.setText(getTabTitle(position));
        return view;
    }
}
