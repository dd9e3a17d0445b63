/*
 * Builds events typed "fb_event"; logDeepLink records a deep link URI's text as the deep_link arg
 * and dispatches the event.
 */
package com.calbenor.base.analytics;

import android.net.Uri;

public class FacebookLogInfo extends PerfLogInfo{
    public FacebookLogInfo(){
        setType("fb_event");
    }

    public static void logDeepLink(Uri deepLinkUri){
        FacebookLogInfo facebookLogInfo = new FacebookLogInfo();
        // deepLinkUri must not be null, since toString is called on it.
        facebookLogInfo.putArg("deep_link", deepLinkUri.toString());
        LogDispatcher.logAsync(1, facebookLogInfo);
    }
}
