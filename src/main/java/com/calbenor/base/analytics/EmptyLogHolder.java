/*
 * Declares an empty public class with no members of its own.
 */
package com.calbenor.base.analytics;

public class EmptyLogHolder {
}
