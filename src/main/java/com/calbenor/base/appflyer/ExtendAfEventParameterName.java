/*
 * Adds two extra event parameter name constants to the SDK's set.
 */
package com.calbenor.base.appflyer;

import com.appsflyer.AFInAppEventParameterName;

public interface ExtendAfEventParameterName extends AFInAppEventParameterName {
    String UTDID = "af_utdid";
    String ACTION = "af_action";
}
