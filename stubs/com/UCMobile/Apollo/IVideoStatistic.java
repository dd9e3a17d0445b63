// Plain stand-in for the UC Apollo player's statistics hook.
package com.UCMobile.Apollo;

import java.util.HashMap;

public interface IVideoStatistic {
    boolean upload(HashMap<String, String> stats);
}
