/*
 * Skips logs whose params match a rule set read from the runtime value "log_reg_args_filter", a
 * JSON object that maps a param name to its required value. The rules are parsed in the
 * constructor. reloadFilter swaps them in under the map lock only when the parse gives a non-empty
 * map, so an empty or unparseable config keeps the previous rules.
 */
package com.calbenor.base.analytics;

import android.text.TextUtils;

import com.calbenor.base.app.RunTime;
import com.calbenor.base.util.log.DebugLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ArgsLogFilter implements ILogFilter {
    private Map<String, String> rules = new HashMap<>();

    public ArgsLogFilter() {
        this.reloadFilter();
    }

    public void reloadFilter() {
        String filterConfig = RunTime.getValue("log_reg_args_filter");
        if (!TextUtils.isEmpty(filterConfig)) {
            Map<String, String> filterArgs = parseFilterRules(filterConfig);
            if (filterArgs != null && !filterArgs.isEmpty()) {
                synchronized (this.rules) {
                    this.rules.clear();
                    this.rules.putAll(filterArgs);
                }
            }
        }
    }

    // A log is skipped only when every rule matches the log's param.
    @Override
    public boolean filter(BaseLogInfo logInfo) {
        if (logInfo == null) {
            // A null log is always treated as skipped.
            return true;
        } else {
            boolean skip = false;
            // With no rules, nothing is skipped.
            if (!this.rules.isEmpty()) {
                synchronized(this.rules) {
                    boolean matched = false;
                    for (String key : this.rules.keySet()) {
                        String matchValue = this.rules.get(key);
                        String value = logInfo.getParam(key);
                        if (!TextUtils.equals(value, matchValue)) {
                            // The first mismatch ends the scan. For example, with rules {page:
                            // home, action: click}, a log with page home and action view returns
                            // false.
                            return skip;
                        }

                        matched = true;
                    }
                    skip = matched;
                }
            }

            return skip;
        }
    }

    public static Map<String, String> parseFilterRules(String jsonArgs) {
        Map<String, String> filterArgs = null;

        try {
            filterArgs = com.alibaba.fastjson.JSON.parseObject(jsonArgs, Map.class);
            if (filterArgs != null && !filterArgs.isEmpty()) {
                Iterator it = filterArgs.entrySet().iterator();

                while(it.hasNext()) {
                    Map.Entry<String, String> entry = (Map.Entry)it.next();
                    String key = entry.getKey();
                    String value = entry.getValue();
                    // Entries with an empty key or value are dropped. A non-string JSON value
                    // fails the String cast, so the catch turns the whole config into null.
                    if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                        it.remove();
                    }
                }
            }
        } catch (Exception e) {
            DebugLog.error(e.getMessage());
            filterArgs = null;
        }

        return filterArgs;
    }
}
