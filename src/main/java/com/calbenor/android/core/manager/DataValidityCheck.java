/*
 * Validates data through a chain of rules, each holding its own data. validate runs the rules in
 * the order they were added and stops at the first failure: it runs that rule's invalid action and
 * returns false. If every rule passes, or the chain is empty, it returns true.
 */
package com.calbenor.android.core.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * 链式结构的参数检查类
 */

public class DataValidityCheck {

    /**
     * Check数据是否有效
     * @param <DATA> 需要check的数据类型
     */
    public interface IValid<DATA> {
        boolean isValid(DATA data);
    }

    /**
     * Check失败后的动作
     * @param <DATA> 需要check的数据类型
     */
    public interface IInvalidAction<DATA> extends IValid<DATA> {
        void runActionWhenInvalid(DATA data);
    }

    /**
     * Check成功后的动作
     * @param <DATA> 需要check的数据类型
     */
    public interface IValidAction<DATA> extends IValid<DATA> {
        void runActionWhenValid(DATA data);
    }

    /**
     * 校验器
     * @param <DATA> 需要check的数据类型
     */
    public abstract static class ValidationRule<DATA> implements IInvalidAction<DATA> {
        /**
         * Package-private, so ValidatorChain can pass each rule its own data directly.
         */
        DATA data;
        public ValidationRule(DATA data){
            this.data = data;
        }
    }

    /**
     * 链式校验工具类
     */
    public static class ValidatorChain{
        private List<ValidationRule> mRules;

        public ValidatorChain(){
            mRules = new ArrayList<>();
        }

        public <T> ValidatorChain addRule(ValidationRule<T> rule){
            mRules.add(rule);
            // Returns this so calls can be chained, as in new
            // ValidatorChain().addRule(a).addRule(b).validate().
            return this;
        }

        public boolean validate(){
            // The raw type lets rules for different data types share one list.
            for (ValidationRule rule : mRules){
                if (!rule.isValid(rule.data)){
                    rule.runActionWhenInvalid(rule.data);
                    return false;
                }
            }
            return true;
        }
    }
}
