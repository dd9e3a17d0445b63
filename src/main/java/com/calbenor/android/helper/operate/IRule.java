/*
 * Contract for a persisted counter rule: match tests the limit, acum adds one and reset clears the
 * count.
 */
package com.calbenor.android.helper.operate;

import android.support.annotation.NonNull;

public interface IRule<NAME, Times> {

    /**
     * 解读规则
     *
     * @return rule match
     */
    boolean match();


    /**
     * 累加
     */
    void acum();

    /**
     * 重置规则
     */
    void reset();


    @NonNull
    NAME getRuleName();


    Times getRuleTime();
}
