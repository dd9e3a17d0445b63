/*
 * Predicate with no arguments that reports whether a condition currently holds.
 */
package com.calbenor.base.lib.function;

public interface CheckCondition {
    boolean isConditionMet();
}
