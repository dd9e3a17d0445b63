/*
 * Groups the three rating rules from GpRateManager and answers for them together: hasReachedLimit
 * is true once any rule matches, and resetAllRules sets every count back to zero.
 */
package com.calbenor.android.helper.operate;

import java.util.Arrays;
import java.util.List;

public class RuleManager {

    private static RuleManager instance;

    /**
     * Fixed-size list in this order, so the launch rule is checked first.
     */
    private List<IRule> rules = Arrays.asList(GpRateManager.launchRule, GpRateManager.postVideoRule,
            GpRateManager.interactionRule);

    private RuleManager() {
    }

    public static RuleManager getInstance() {
        if (instance == null) {
            synchronized (RuleManager.class) {
                if (instance == null) {
                    instance = new RuleManager();
                }
            }
            instance = new RuleManager();
        }
        return instance;
    }

    public boolean hasReachedLimit() {
        return anyRuleMatches(rules);
    }

    public void resetAllRules() {
        resetRules(rules);
    }

    /**
     * Does any rule match
     *
     * @param rules IRules
     * @return result
     */
    private boolean anyRuleMatches(List<IRule> rules) {
        // Stops at the first match, so later rules are not read or logged; an empty list gives
        // false.
        for (IRule rule : rules) {
            if (rule.match()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reset Rules
     *
     * @param rules IRules
     */
    private void resetRules(List<IRule> rules) {
        for (IRule rule : rules) {
            rule.reset();
        }
    }
}
