/*
 * Routes a user interaction type to two counters: some types count toward the rating dialog's
 * interaction rule, some are recorded as guest interactions, and a type can do both.
 */
package com.calbenor.android.manager;

import com.calbenor.android.core.manager.LoginHelper;
import com.calbenor.android.helper.operate.GpRateManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class InteractionManager {

    private static InteractionManager instance;

    /**
     * Types 1 to 4 add to the rating interaction count.
     */
    private static final int[] acumTypes = {1, 2, 3, 4};

    /**
     * Type 3 is only in the first set and types 5 and 6 only in this one, so types 1, 2 and 4
     * update both counters.
     */
    private static final int[] guestInteractionTypes = {1, 2, 4, 5, 6};

    private InteractionManager() {

    }

    public static InteractionManager getInstance() {
        if (instance == null) {
            synchronized (InteractionManager.class) {
                if (instance == null) {
                    instance = new InteractionManager();
                }
            }
        }
        return instance;
    }

    public void onInteraction(@Interaction int type) {
        if (containsType(acumTypes, type)) {
            GpRateManager.interactionRule.acum();
        }

        if (containsType(guestInteractionTypes, type)) {
            LoginHelper.recordGuestInteraction();
        }
    }

    private static boolean containsType(int[] set, int key) {
        for (int value : set) {
            if (value == key) {
                return true;
            }
        }
        return false;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Interaction {
    }
}
