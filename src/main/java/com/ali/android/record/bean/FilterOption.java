/*
 * Describes the selectable video filters: each option pairs a label string resource, an icon
 * drawable and a FilterType. getFilterList builds a fresh ordered list with ORIGINAL first. The
 * static lookups convert an integer type index through FilterType.fromIndex and then scan that
 * list linearly for the matching type. A lookup that finds no match falls back to ORIGINAL, or to
 * position 0.
 */
package com.ali.android.record.bean;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.ali.android.R;
import com.garbeto.media.constant.FilterType;
import com.calbenor.base.app.AppHolder;

import java.util.ArrayList;
import java.util.List;

public class FilterOption {

    /**
     * The one shared instance, reused by every list and every failed lookup, so a change to its
     * selected flag or tag shows up everywhere.
     */
    public static final FilterOption ORIGINAL = new FilterOption(R.string.filter_original, R.drawable.ugc_icon_origin, FilterType.NONE);

    public @DrawableRes
    int iconRes;
    public String label = "Original";
    int labelRes;
    public FilterType filterType;
    public boolean selected = false;

    public String tag;
    public String nameKey;

    /**
     * The label text is resolved from labelRes through the application context once, here, and
     * stored; it does not follow later resource changes.
     */
    public FilterOption(@StringRes int labelRes, @DrawableRes int iconRes, FilterType filterType) {
        this.iconRes = iconRes;
        this.labelRes = labelRes;
        label = AppHolder.getContext().getResources().getString(labelRes);
        this.filterType = filterType;
    }

    /**
     * Each call allocates ten new options plus the shared ORIGINAL at position 0, so per-instance
     * state such as selected is not kept between calls.
     */
    public static List<FilterOption> getFilterList() {
        List<FilterOption> filterOptionList = new ArrayList<>();
        filterOptionList.add(ORIGINAL);
        filterOptionList.add(new FilterOption(R.string.filter_japan, R.drawable.ugc_icon_japan, FilterType.JAPAN));
        filterOptionList.add(new FilterOption(R.string.filter_lolita, R.drawable.ugc_icon_lolita, FilterType.LOLITA));
        filterOptionList.add(new FilterOption(R.string.filter_blue, R.drawable.ugc_icon_blue, FilterType.BLUE));
        filterOptionList.add(new FilterOption(R.string.filter_girl, R.drawable.ugc_icon_girl, FilterType.GIRL));
        filterOptionList.add(new FilterOption(R.string.filter_city, R.drawable.ugc_icon_city, FilterType.CITY));
        filterOptionList.add(new FilterOption(R.string.filter_old_times, R.drawable.ugc_icon_oldtimes, FilterType.OLDTIME));
        filterOptionList.add(new FilterOption(R.string.filter_grey, R.drawable.ugc_icon_grey, FilterType.GREY));
        filterOptionList.add(new FilterOption(R.string.filter_bright, R.drawable.ugc_icon_bright, FilterType.BRIGHT));
        filterOptionList.add(new FilterOption(R.string.filter_lively, R.drawable.ugc_icon_lively, FilterType.LIVELY));
        filterOptionList.add(new FilterOption(R.string.filter_delicacy, R.drawable.ugc_icon_delicacy, FilterType.DELICACY));
        return filterOptionList;
    }

    /**
     * Rebuilds the whole list on every call; an unmatched index gives ORIGINAL's icon.
     */
    public static int getFilterIcon(int filterTypeIndex) {
        FilterOption filterOption = findFilter(filterTypeIndex);
        return filterOption.iconRes;
    }

    public static String getFilterName(int filterTypeIndex) {
        FilterOption filterOption = findFilter(filterTypeIndex);
        return filterOption.label;
    }


    /**
     * Returns a newly built option for a known type, or ORIGINAL when no list entry carries the
     * converted type.
     */
    public static FilterOption findFilter(int filterTypeIndex) {

        FilterType filterType = FilterType.fromIndex(filterTypeIndex);
        List<FilterOption> filterOptionList = getFilterList();
        for (int i = 0, s = filterOptionList.size(); i < s; i++) {
            if (filterType == filterOptionList.get(i).filterType) {
                return filterOptionList.get(i);
            }
        }
        return ORIGINAL;
    }

    public int getTypeIndex() {
        return filterType.getIndex();
    }

    /**
     * Returns the list position, not the type index: an index that converts to FilterType.JAPAN
     * yields 1, and both ORIGINAL and any unmatched type yield 0.
     */
    public static int indexOfFilter(int filterTypeIndex) {
        FilterType filterType = FilterType.fromIndex(filterTypeIndex);
        List<FilterOption> filterOptionList = getFilterList();
        for (int i = 0, s = filterOptionList.size(); i < s; i++) {
            if (filterType == filterOptionList.get(i).filterType) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Identity is the two resource ids plus the type; selected, tag, nameKey and label are
     * ignored, so options from separate getFilterList calls compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FilterOption that = (FilterOption) o;

        return iconRes == that.iconRes && labelRes == that.labelRes && filterType == that.filterType;
    }

}
