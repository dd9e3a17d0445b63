/*
 * Opens app screens from URIs. route takes an Intent's data URI and extras, and routeUri merges
 * the URI's query parameters into that bundle and hands it to the first Navigation target whose
 * matcher accepts the URI. route then logs a page view built from the query parameters.
 * routeWithQuery does the same without extras and without the log.
 */
package com.calbenor.android.base.router;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.calbenor.android.core.manager.Navigation;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.analytics.PvLogInfo;
import com.calbenor.base.uri.IUriMather;
import com.calbenor.base.util.FP;
import com.calbenor.base.util.log.DebugLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Router {

    public static void route(Context context, Intent intent){
        if(intent == null || intent.getData() ==null ){
            return;
        }
        Uri uri = intent.getData();
        Bundle bundle = intent.getExtras();
        DebugLog.debug("Router-Uri","route uri:"+uri+", bundle:"+bundle);
        routeUri(context, uri, bundle);
        // 日志
        logRoute(uri);
    }

    public static void routeUri(Context context,Uri uri, Bundle bundle){
        if(context == null || uri == null){
            return;
        }
        // Query values are put after existing extras, so a query parameter replaces an extra with
        // the same key.
        bundle= mergeQueryInto(uri, bundle);
        DebugLog.debug("Router-Uri","route with full bundle:"+bundle);

        // Matchers are tested in this order and only the first match opens; a URI that no matcher
        // accepts does nothing. Any exception from navigation is logged and dropped.
        try{
            if(IUriMather.VAKA_MAIN.match(uri)){
                Navigation.openMain(context);
            }else if(IUriMather.VAKA_NOTICE.match(uri)){
                Navigation.openMainTab(context,bundle);
            }else if(IUriMather.VAKA_TOPIC.match(uri)){
                Navigation.openTopicFromBundle(context,bundle);
            }else if(IUriMather.VAKA_PLAY.match(uri)){
                Navigation.openVideoDetail(context,bundle);
            }else if(IUriMather.VAKA_MUSIC.match(uri)){
                Navigation.openMusicTopic(context,bundle);
            }else if(IUriMather.HTTP.match(uri)){
                // The whole URI string goes to the browser, not the bundle.
                Navigation.openUrlInBrowser(context,uri.toString());
            }else if(IUriMather.VAKA_BROWSER.match(uri)){
                Navigation.openWebViewFromBundle(context,bundle);
            }else if (IUriMather.VAKA_USER.match(uri)) {
                Navigation.openUserInfoFromBundle(context,bundle);
            }
        }catch (Exception e){
            DebugLog.debug(Log.getStackTraceString(e));
        }

    }

    /**
     * 解析打开页面：不含 extras
     */
    public static void routeWithQuery(Context context,Uri uri){
        Bundle bundle= mergeQueryInto(uri, null);
        routeUri(context, uri, bundle);
    }

    private static Bundle mergeQueryInto(Uri uri, Bundle bundle){
        Map<String, String> query = parseQuery(uri);
        // Returns the given bundle unchanged, possibly null, when the URI has no query; a new
        // Bundle is made only if there is something to add.
        if (query != null && !query.isEmpty()){
            Set<String> params = query.keySet();
            if (params != null && !params.isEmpty()) {
                if(bundle == null){
                    bundle = new Bundle();
                }
                for (String key : params) {
                    String value = query.get(key);
                    bundle.putString(key, value);
                }
            }
        }
        return bundle;
    }

    private static Map<String, String> parseQuery(Uri uri){
        // An opaque URI is not hierarchical and has no query to read, so null is returned for it,
        // as for a URI without parameters.
        if(uri == null || uri.isOpaque()){
            return null;
        }
        Map<String, String> query = null;
        try{
            final Set<String> params = uri.getQueryParameterNames();
            if(params != null && !params.isEmpty()){
                query = new HashMap<String, String>();
                for(String key: params){
                    // For a repeated key this keeps only the first value.
                    String value = uri.getQueryParameter(key);
                    query.put(key, value);
                }
            }
        }catch (Exception e){
            DebugLog.error(Log.getStackTraceString(e));
        }
        return query;
    }

    private static void logRoute(Uri uri){
        if(uri == null){
            return;
        }
        Map<String, String> query = parseQuery(uri);
        // Routes whose URI has no query are not logged.
        if(FP.isEmpty(query)){
            return;
        }
        String url = query.get("url");
        if(!TextUtils.isEmpty(url)){
            Map<String, String> query1 = parseQuery(Uri.parse(url));
            if (!FP.isEmpty(query1) ){
                query.putAll(query1);
            }
        }
        PvLogInfo logInfo=new PvLogInfo();
        logInfo.setSource("router");
        logInfo.putParams(query);
        logInfo.putParam("host",uri.getHost());
        LogDispatcher.logAsync(1, logInfo);
    }
}
