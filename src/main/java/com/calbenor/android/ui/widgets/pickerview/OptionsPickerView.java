/*
 * Builds a two-wheel picker from its Builder, and a listener on the first wheel refills the second
 * every time the selection changes. setPicker stores the list of sub-lists and shows entry 0's.
 * setSelectOptions positions both wheels. returnData reports the two chosen indexes when submit is
 * pressed.
 */
package com.calbenor.android.ui.widgets.pickerview;

import android.content.Context;
import android.view.View;

import com.calbenor.android.ui.widgets.pickerview.lib.WheelView;

import java.util.List;

/**
 * Two linked wheels: picking an entry on the first one fills the second with that entry's
 * sub-list (a province, then its cities).
 */
public class OptionsPickerView extends BasePickerView {

    private final OnOptionsSelectListener listener;
    private final WheelView options1Wheel;
    private final WheelView options2Wheel;
    /**
     * Null until setPicker is called; showSubOptions does nothing before then.
     */
    private List<? extends List<?>> options2Items;

    private OptionsPickerView(Builder builder) {
        super(builder);
        listener = builder.listener;
        options1Wheel = addWheel(builder.label1);
        options2Wheel = addWheel(builder.label2);
        // Each change on the first wheel also puts the second back at index 0.
        options1Wheel.setOnItemSelectedListener(index -> showSubOptions(index, 0));
    }

    /**
     * options2Items.get(i) is the second wheel's list while entry i is picked on the first.
     */
    public void setPicker(List<?> options1Items, List<? extends List<?>> options2Items) {
        this.options2Items = options2Items;
        options1Wheel.setItems(options1Items);
        // The second wheel starts on entry 0's sub-list, at its first item.
        showSubOptions(0, 0);
    }

    public void setSelectOptions(int option1, int option2) {
        options1Wheel.setCurrentItem(option1);
        // The second wheel is set here directly, with option2, instead of being left to the first
        // wheel's listener.
        showSubOptions(option1, option2);
    }

    private void showSubOptions(int option1, int option2) {
        // An index with no sub-list leaves the second wheel as it was. For example, with 3
        // sub-lists, option1 3 is ignored.
        if (options2Items == null || option1 < 0 || option1 >= options2Items.size()) {
            return;
        }
        options2Wheel.setItems(options2Items.get(option1));
        options2Wheel.setCurrentItem(option2);
    }

    @Override
    protected void returnData(View submitView) {
        if (listener != null) {
            // Only two levels exist, so the third position is always 0.
            listener.onOptionsSelect(options1Wheel.getCurrentItem(), options2Wheel.getCurrentItem(), 0, submitView);
        }
    }

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder extends BasePickerView.Builder<Builder> {
        private final OnOptionsSelectListener listener;
        private String label1;
        private String label2;

        public Builder(Context context, OnOptionsSelectListener listener) {
            super(context);
            this.listener = listener;
        }

        public Builder setLabels(String label1, String label2) {
            this.label1 = label1;
            this.label2 = label2;
            return this;
        }

        /**
         * The panel is inflated and the wheels are added at this point, so all styling must be set
         * on the builder first.
         */
        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }
}
