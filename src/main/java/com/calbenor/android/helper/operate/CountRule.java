/*
 * Base for rules that count events in shared preferences under the lowercased rule name and match
 * once the count reaches the rule's limit; subclasses supply only the name and the limit.
 */
package com.calbenor.android.helper.operate;

import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.log.DebugLog;

import java.util.Locale;

public abstract class CountRule implements IRule<String, Integer> {

    private static final String TAG = "c";

    @Override
    public boolean match() {

        DebugLog.debug(TAG, String.format(Locale.ENGLISH, "%s currentTime = %d,limitTime = %d",
                getRuleName(),
                SharedPrefsUtils.getInt2(getRuleName().toLowerCase(), 0),
                getRuleTime()));

        // Matches at the limit, not only above it: with limit 3, counts of 3 and more match; a
        // missing key counts as 0.
        return SharedPrefsUtils.getInt2(getRuleName().toLowerCase(), 0) >= getRuleTime();
    }

    @Override
    public void acum() {
        int i = SharedPrefsUtils.getInt2(getRuleName().toLowerCase(), 0);
        SharedPrefsUtils.putInt(getRuleName().toLowerCase(), ++i);

        DebugLog.debug(TAG, String.format(Locale.ENGLISH, "%s has %d times", getRuleName(), i));
    }

    @Override
    public void reset() {
        SharedPrefsUtils.putInt(getRuleName().toLowerCase(), 0);
        DebugLog.debug(TAG, String.format(Locale.ENGLISH, "%s reset", getRuleName()));
    }
}
