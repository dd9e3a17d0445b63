/*
 * Adds one extra in-app event type constant to the SDK's set.
 */
package com.calbenor.base.appflyer;

import com.appsflyer.AFInAppEventType;

public interface ExtendAfEventType extends AFInAppEventType{
    String RPODUCE = "af_produce";
}
