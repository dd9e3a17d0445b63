/*
 * Builds "activate" events that record how the app was installed: either a direct APK with its
 * product id and comment, or a Google Play install with its referrer. Each event is handed to
 * LogDispatcher.logAsync.
 */
package com.calbenor.base.analytics;

public class ActiveLogInfo extends BaseLogInfo{
    public ActiveLogInfo(){
        setEventType("activate");
    }


    public static void logApkActive(String prodId, String comment){
        ActiveLogInfo activeLogInfo = new ActiveLogInfo();
        // Values go into args, which toJson nests under "args"; empty or null values are dropped
        // there.
        activeLogInfo.putArg("apk_comment", comment);
        activeLogInfo.putArg("apk_prod_id", prodId);
        LogDispatcher.logAsync(0, activeLogInfo);
    }

    public static void logGooglePlayActive(String prodId , String referrer){
        ActiveLogInfo activeLogInfo = new ActiveLogInfo();
        activeLogInfo.putArg("gp_referrer", referrer);
        activeLogInfo.putArg("gp_prod_id", prodId);
        LogDispatcher.logAsync(0, activeLogInfo);
    }

    /**
     * The install-source report of a directly installed APK: its product id and APK comment.
     */
    public static void report(String prodId, String comment) {
        logApkActive(prodId, comment);
    }
}
