/*
 * Returns a throwable's message, which may itself be null, or an empty string for a null
 * throwable.
 */
package com.calbenor.android.base.util;

public class ThrowableMessages {
    public static String getMessage(Throwable e){
        if(e != null){
            return e.getMessage();
        }
        return "";
    }
}
