/*
 * Chooses a concrete operator from its name and forwards apply to it, so callers deal with a
 * single Operator type. Recognised names are "loop", "set", "or", "and" and "random"; each reads
 * its numbers from params.
 */
package com.uc.falcon.parser.effect.operator;

public class OperatorFactory implements Operator{

    private Operator operator;

    /**
     * Picks the operator by name; unknown names keep the input unchanged.
     */
    public OperatorFactory(String operatorName, String[] params) {
        // A null name matches no case and leaves operator null, so apply needs an instance built
        // with a non-null name.
        if (null != operatorName) {
            switch (operatorName) {
                case "loop":
                    operator = new LoopOperator(params);
                    break;
                case "set":
                    operator = new SetOperator(params);
                    break;
                case "or":
                    operator = new OrOperator(params);
                    break;
                case "and":
                    operator = new AndOperator(params);
                    break;
                case "random":
                    operator = new RandomOperator(params);
                    break;
                default:
                    // Any other name gets a BaseOperator, whose apply returns the input unchanged.
                    operator = new BaseOperator();
                    break;
            }
        }
    }

    @Override
    public int apply(int value) {
        return operator.apply(value);
    }
}
