// Plain stand-in for the AppsFlyer attribution SDK (com.appsflyer 4.x): the constant interface of
// event names, which the app only extends with its own names.
package com.appsflyer;

public interface AFInAppEventType {
}
