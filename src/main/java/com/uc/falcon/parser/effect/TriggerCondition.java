/*
 * Pairs an ActionTrigger, which gives the event test and the action code, with an operator that
 * OperatorFactory builds from an op string and tags; apply delegates to that operator.
 */
package com.uc.falcon.parser.effect;

import com.uc.falcon.base.ActionTrigger;
import com.uc.falcon.base.model.FalconEvent;
import com.uc.falcon.parser.effect.operator.Operator;
import com.uc.falcon.parser.effect.operator.OperatorFactory;

public class TriggerCondition implements Operator {
    private ActionTrigger trigger;
    private Operator matcher;

    public TriggerCondition(ActionTrigger trigger, String op, String[] tags) {
        this.trigger = trigger;
        this.matcher = new OperatorFactory(op, tags);
    }

    public boolean matches(FalconEvent event) {
        // With no trigger the condition matches no event and adds 0 to ActionSceneEffect's mask.
        if (trigger == null) return false;
        return trigger.trig(-1, event);
    }

    public long getActionCode() {
        if (trigger == null) return 0;
        return trigger.getAction().getCode();
    }

    @Override
    public int apply(int value) {
        return matcher.apply(value);
    }
}
