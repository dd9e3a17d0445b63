/*
 * Builds a date picker whose choices are limited to a range. The constructor fills the year wheel,
 * then the months for the picked year, then the days for the picked month. Each later year or
 * month change rebuilds the wheels below it and keeps the old month and day where they still fit.
 * The three lists are the wheels' item sources and are refilled in place, so a list index and its
 * wheel index always match. On submit, the three selected values become a Date at midnight, which
 * is handed to the listener.
 */
package com.calbenor.android.ui.widgets.pickerview;

import android.content.Context;
import android.view.View;

import com.calbenor.android.ui.widgets.pickerview.lib.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Date picker with year, month and day wheels, kept within a date range. Months and days outside
 * the range, and days past the end of the month, are not offered.
 */
public class TimePickerView extends BasePickerView {

    private final OnTimeSelectListener listener;
    private final Calendar startDate;
    private final Calendar endDate;
    private final WheelView yearWheel;
    private final WheelView monthWheel;
    private final WheelView dayWheel;
    /**
     * Wheel contents: years is filled once, while months and days are cleared and refilled
     * whenever a wheel above them changes.
     */
    private final List<Integer> years = new ArrayList<>();
    private final List<Integer> months = new ArrayList<>();
    private final List<Integer> days = new ArrayList<>();

    private TimePickerView(Builder builder) {
        super(builder);
        listener = builder.listener;
        startDate = builder.startDate;
        endDate = builder.endDate;
        yearWheel = addWheel(builder.yearLabel);
        monthWheel = addWheel(builder.monthLabel);
        dayWheel = addWheel(builder.dayLabel);
        // type[0], type[1] and type[2] hide the year, month and day wheels. A hidden wheel is
        // still filled, and its selection still goes into the returned date.
        yearWheel.setVisibility(builder.type[0] ? View.VISIBLE : View.GONE);
        monthWheel.setVisibility(builder.type[1] ? View.VISIBLE : View.GONE);
        dayWheel.setVisibility(builder.type[2] ? View.VISIBLE : View.GONE);

        // Both end years are included, e.g. a range from 1925 to 2025 gives 101 entries.
        for (int y = startDate.get(Calendar.YEAR); y <= endDate.get(Calendar.YEAR); y++) {
            years.add(y);
        }
        yearWheel.setItems(years);
        // The opening date is clamped into the range, so indexOf below always finds its year.
        Calendar date = builder.date;
        if (date.before(startDate)) {
            date = startDate;
        } else if (date.after(endDate)) {
            date = endDate;
        }
        // The year must be set before the months are filled, and the months before the days, since
        // each fill reads the selection of the wheels above it. Calendar.MONTH counts from 0,
        // hence the + 1.
        yearWheel.setCurrentItem(years.indexOf(date.get(Calendar.YEAR)));
        fillMonths(date.get(Calendar.MONTH) + 1);
        fillDays(date.get(Calendar.DAY_OF_MONTH));

        yearWheel.setOnItemSelectedListener(index -> {
            // selectedMonth is read before fillMonths clears the list, so the old month number
            // carries into the new year and is clamped if that year's range no longer holds it.
            fillMonths(selectedMonth());
            fillDays(selectedDay());
        });
        monthWheel.setOnItemSelectedListener(index -> fillDays(selectedDay()));
    }

    private int selectedYear() {
        return years.get(yearWheel.getCurrentItem());
    }

    private int selectedMonth() {
        // Falls back to month 1 while the list is empty.
        return months.isEmpty() ? 1 : months.get(monthWheel.getCurrentItem());
    }

    private int selectedDay() {
        return days.isEmpty() ? 1 : days.get(dayWheel.getCurrentItem());
    }

    /**
     * Offers the months of the picked year that lie in the range and keeps wanted (1-12) picked,
     * or the nearest one offered.
     */
    private void fillMonths(int wanted) {
        int year = selectedYear();
        // Only the start and end years are cut short, e.g. a start of 10 May 2020 gives months 5
        // to 12 in 2020 and 1 to 12 in later years.
        int first = year == startDate.get(Calendar.YEAR) ? startDate.get(Calendar.MONTH) + 1 : 1;
        int last = year == endDate.get(Calendar.YEAR) ? endDate.get(Calendar.MONTH) + 1 : 12;
        months.clear();
        for (int m = first; m <= last; m++) {
            months.add(m);
        }
        monthWheel.setItems(months);
        // The wanted month is clamped to first..last and turned into an index: with first 5,
        // wanted 3 gives index 0 and wanted 7 gives index 2.
        monthWheel.setCurrentItem(Math.max(first, Math.min(last, wanted)) - first);
    }

    private void fillDays(int wanted) {
        int year = selectedYear();
        int month = selectedMonth();
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time fields and day 1 is set explicitly, so the month cannot
        // roll over (as 31 February would) before getActualMaximum counts its days.
        calendar.clear();
        calendar.set(year, month - 1, 1);
        int first = 1;
        // The number of days in the picked month, e.g. 29 for February 2024.
        int last = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // In the start month the list begins at the start day, and in the end month it stops at
        // the end day. Both apply when the whole range lies in one month.
        if (year == startDate.get(Calendar.YEAR) && month == startDate.get(Calendar.MONTH) + 1) {
            first = startDate.get(Calendar.DAY_OF_MONTH);
        }
        if (year == endDate.get(Calendar.YEAR) && month == endDate.get(Calendar.MONTH) + 1) {
            last = Math.min(last, endDate.get(Calendar.DAY_OF_MONTH));
        }
        days.clear();
        for (int d = first; d <= last; d++) {
            days.add(d);
        }
        dayWheel.setItems(days);
        // Same clamp as for months: wanted 31 in a 29-day February gives index 28, so the 29th is
        // picked.
        dayWheel.setCurrentItem(Math.max(first, Math.min(last, wanted)) - first);
    }

    @Override
    protected void returnData(View submitView) {
        if (listener != null) {
            Calendar calendar = Calendar.getInstance();
            // Cleared so the result carries no time of day: it is midnight of the picked date in
            // the default time zone.
            calendar.clear();
            calendar.set(selectedYear(), selectedMonth() - 1, selectedDay());
            listener.onTimeSelect(calendar.getTime(), submitView);
        }
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    public static class Builder extends BasePickerView.Builder<Builder> {
        private final OnTimeSelectListener listener;
        private boolean[] type = new boolean[]{true, true, true};
        private String yearLabel;
        private String monthLabel;
        private String dayLabel;
        /**
         * Defaults to the moment the Builder is made.
         */
        private Calendar date = Calendar.getInstance();
        private Calendar startDate;
        private Calendar endDate;

        public Builder(Context context, OnTimeSelectListener listener) {
            super(context);
            this.listener = listener;
        }

        /**
         * Which of the year, month and day wheels are shown.
         */
        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        public Builder setLabel(String year, String month, String day) {
            yearLabel = year;
            monthLabel = month;
            dayLabel = day;
            return this;
        }

        /**
         * The date picked when the picker opens.
         */
        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public Builder setRangeDate(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public TimePickerView build() {
            // Without a range, a hundred years up to today are offered.
            if (endDate == null) {
                endDate = Calendar.getInstance();
            }
            if (startDate == null) {
                // A clone, so moving the start back leaves the end where it is. The default range
                // runs from the same moment 100 years earlier up to the end.
                startDate = (Calendar) endDate.clone();
                startDate.add(Calendar.YEAR, -100);
            }
            return new TimePickerView(this);
        }
    }
}
