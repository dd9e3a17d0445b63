/*
 * Contract for launcher icon badge handlers; a handler is chosen by calling accept with a map
 * keyed by the two constants.
 */
package com.calbenor.android.core.badger;

import java.util.HashMap;

public interface IIconBadger {
    public String ARG_LAUNCHER = "launcher";
    public String ARG_MANUFACTURER = "manufacturer";

    void init();

    boolean setIconBadgerCount(int count);

    boolean clean();

    boolean accept(HashMap<String, Object> params);

    String getName();
}
