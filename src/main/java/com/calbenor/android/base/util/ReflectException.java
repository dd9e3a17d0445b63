/*
 * Unchecked exception with no members of its own, visible only within this package.
 */
package com.calbenor.android.base.util;

class ReflectException extends RuntimeException {
}
