/*
 * Wraps one text payload in a public field set by the constructor.
 */
package com.calbenor.android.entity.event;

public class NetPerformancEvent implements BaseEvent{
    public String netPermanceContent;
    public NetPerformancEvent(String content){
        netPermanceContent = content;
    }
}
