/*
 * Decides when to show a badge and shows it at most once an hour. tryShowBadge reads a per-country
 * online config from shared preferences. If that config lists hour ranges in red_point_show_time,
 * the badge is only considered while the current hour falls inside one of them; otherwise it is
 * considered at any time. showBadgeIfDue then applies the hourly throttle, passes a bitmap from
 * WindowUtils to WindowUtils.showBadge, logs a badge_create performance event and stores the show
 * time. Any Throwable along the way is caught and logged, so the caller never sees it.
 */
package com.calbenor.base.badge;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calbenor.base.analytics.BaseLogInfo;
import com.calbenor.base.analytics.LogDispatcher;
import com.calbenor.base.app.AppHolder;
import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.SharedPrefsUtils;
import com.calbenor.base.util.WindowUtils;
import com.calbenor.base.util.log.DebugLog;
import com.calbenor.base.util.newsharedpreferences.SharedPreferencesManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RedBadgeManager {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final RedBadgeManager INSTANCE = new RedBadgeManager();

    public static RedBadgeManager getInstance(){
        return INSTANCE;
    }

    private RedBadgeManager(){}

    public void tryShowBadge(Context context){
        try {
            DebugLog.debug(RedBadgeManager.class.getSimpleName(), "tryShowBadge");
            Calendar calendar = Calendar.getInstance();
            int curHour = calendar.get(Calendar.HOUR_OF_DAY);
            String country = RunTime.getValue("country");
            String sharedPrefsKey = "online_data_";
            String jsonData = null;
            if(country != null) {
                // Example: country "US" reads the key online_data_us; with no country, the config
                // is treated as empty.
                sharedPrefsKey = sharedPrefsKey + country.toLowerCase();
                jsonData = SharedPrefsUtils.getString2(sharedPrefsKey, "");
            }
            // No config means no time window, so only the hourly throttle applies.
            if(TextUtils.isEmpty(jsonData)){
                showBadgeIfDue(context, System.currentTimeMillis());
                Log.d(RedBadgeManager.class.getSimpleName(), "data is empty");
            } else {
                JSONObject jsonObject = JSONObject.parseObject(jsonData);
                if(jsonObject != null){
                    JSONArray timeRangeJson = jsonObject.getJSONArray("red_point_show_time");
                    if(timeRangeJson != null && timeRangeJson.size() > 0){
                        List<TimeRange> timeRangeList = new ArrayList<>(4);
                        for(int i = 0; i < timeRangeJson.size(); i++){
                            JSONObject timeRange = timeRangeJson.getJSONObject(i);
                            TimeRange range = new TimeRange();
                            // getIntValue gives 0 for a missing field, so an entry with no start
                            // begins at hour 0.
                            range.startHour = timeRange.getIntValue("start");
                            range.endHour = timeRange.getIntValue("end");
                            timeRangeList.add(range);
                        }
                        if(timeRangeList.size() > 0){
                            boolean showBadge = false;
                            for(TimeRange range :timeRangeList){
                                String msg = "tryShowBadge time start:" + range.startHour + " end:" +
                                        range.endHour + " curHour:" + curHour;
                                DebugLog.debug(RedBadgeManager.class.getSimpleName(), msg);
                                // Both ends are inclusive and are compared with the 0–23
                                // HOUR_OF_DAY value: with start 9 and end 21, 21:45 matches and
                                // 22:00 does not.
                                if(curHour >= range.startHour && curHour <= range.endHour){
                                    showBadge = true;
                                    break;
                                }
                            }
                            if(showBadge){
                                DebugLog.debug(RedBadgeManager.class.getSimpleName(), "tryShowBadge it's show time");
                                showBadgeIfDue(context, System.currentTimeMillis());
                            } else {
                                DebugLog.debug(RedBadgeManager.class.getSimpleName(), "tryShowBadge time out");
                            }
                        }
                    } else {
                        showBadgeIfDue(context, System.currentTimeMillis());
                        DebugLog.debug(RedBadgeManager.class.getSimpleName(), "tryShowBadge red point config is empty ");
                    }
                } else {
                    showBadgeIfDue(context, System.currentTimeMillis());
                    DebugLog.debug(RedBadgeManager.class.getSimpleName(), "tryShowBadge online config parsed result is empty ");
                }
            }
        }catch (Throwable e){
            e.printStackTrace();
            DebugLog.debug(RedBadgeManager.class.getSimpleName(), "tryShowBadge exception"+e.getMessage());
        }
    }

    private void showBadgeIfDue(Context context, long now){
        long lastShowBadgeTime = getLastShowTime();
        // 60*60*1000 is one hour in milliseconds (3,600,000). The first call finds 0 stored and
        // shows, while a call 59 minutes after the last show is skipped. If the clock moved back,
        // the difference is negative and showing waits until the clock catches up.
        if(now -lastShowBadgeTime < 60*60*1000){
            DebugLog.debug(RedBadgeManager.class.getSimpleName(), "The interval has not arrived:" + lastShowBadgeTime);
            return;
        }

        Bitmap bitmap = WindowUtils.getBadgeBitmap();
        WindowUtils.showBadge(context, bitmap);

        BaseLogInfo baseLogInfo = new BaseLogInfo();
        baseLogInfo.setEventType("performance");
        baseLogInfo.setType("badge_create");
        LogDispatcher.logAsync(1, baseLogInfo);

        // Saved only after the badge is shown and logged, so a skipped or failed show does not
        // restart the hour.
        saveLastShowTime(now);
    }

    private void saveLastShowTime(long now){
        // Must use the same preferences file and key as getLastShowTime.
        SharedPreferences preferences = SharedPreferencesManager.getPreferences(AppHolder.getContext(), "show_badge_time");
        preferences.edit().putLong("last_show_time", now).apply();
    }

    private long getLastShowTime(){
        SharedPreferences preferences = SharedPreferencesManager.getPreferences(AppHolder.getContext(), "show_badge_time");
        return preferences.getLong("last_show_time", 0);
    }

    /**
     * One configured hour window, filled from the start and end fields.
     */
    private class TimeRange{
        public int startHour;
        public int endHour;
    }


}
