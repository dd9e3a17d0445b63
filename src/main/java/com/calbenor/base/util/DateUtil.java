/*
 * Time helpers: a request id from a timestamp, the current local time as text, a same-day test,
 * and the localized relative age of a server time. The age strings are read from string resources
 * through AppHolder's context.
 */
package com.calbenor.base.util;

import android.content.res.Resources;
import android.text.TextUtils;

import com.calbenor.base.R;
import com.calbenor.base.app.AppHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * The request id of a feed item is the time its page was received, in ms, as text.
     */
    public static String buildRequestId(long timestamp) {
        return String.valueOf(timestamp);
    }

    /**
     * Local wall-clock time of now, e.g. "2019-03-01 18:05:09".
     */
    public static String now() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        // Both calendars use the default time zone, so "same day" means the local day. Comparing
        // year and day-of-year avoids any hour arithmetic.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
                && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Server times are epoch seconds as text. Gives "Just now", minutes, hours, days, then weeks
     * ago; empty, "null" or unparsable text gives "".
     */
    public static String getRelativeTime(String timeSeconds) {
        if (TextUtils.isEmpty(timeSeconds) || "null".equals(timeSeconds)) {
            return "";
        }
        long secs;
        try {
            // secs is the age. A server time in the future gives a negative age, which falls into
            // the first branch below.
            secs = System.currentTimeMillis() / 1000 - Long.parseLong(timeSeconds.trim());
        } catch (NumberFormatException e) {
            return "";
        }
        Resources res = AppHolder.getContext().getResources();
        // For example, an age of 3700 s is under a day, so the hours are 3700 / 3600 = 1. An age
        // of 200000 s is at least two days and under seven, giving 200000 / 86400 = 2 days.
        if (secs <= 60) {
            return res.getString(R.string.ugc_time_just_now);
        } else if (secs < 60 * 60) {
            return res.getString(R.string.ugc_time_mins, String.valueOf(secs / 60));
        } else if (secs < 60 * 60 * 24) {
            return res.getString(R.string.ugc_time_hours, String.valueOf(secs / 3600));
        } else if (secs < 60 * 60 * 24 * 2) {
            return res.getString(R.string.ugc_time_day, "1");
        } else if (secs < 60 * 60 * 24 * 7) {
            return res.getString(R.string.ugc_time_days, String.valueOf(secs / (60 * 60 * 24)));
        } else if (secs < 60 * 60 * 24 * 7 * 2) {
            // Ages from one to two weeks use the singular string. From two weeks on the count is
            // whole weeks; for example, 2000000 s gives 3.
            return res.getString(R.string.ugc_time_week, "1");
        }
        return res.getString(R.string.ugc_time_weeks, String.valueOf(secs / (60 * 60 * 24 * 7)));
    }
}
