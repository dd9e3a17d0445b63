/*
 * Declares an empty public class with no fields or methods.
 */
package com.calbenor.android.third.auth;

public class AuthPlaceholder {
}
