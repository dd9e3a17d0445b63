/*
 * Receives engine events; IGlProcessor extends it, so processors receive them too.
 */
package com.uc.falcon.base;

import com.uc.falcon.base.model.FalconEvent;

public interface FalconEventListener {
    void onFalconEvent(FalconEvent event);
}
