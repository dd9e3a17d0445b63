/*
 * Declares an empty public class with no fields or methods.
 */
package com.calbenor.android.manager.share;

public class ShareReserved {
}
