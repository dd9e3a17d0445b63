// Plain stand-in for Twitter Kit's session store.
package com.twitter.sdk.android.core;

public class SessionManager<T> {
    /**
     * Nothing ever sets this field, so it stays null, whereas Twitter Kit restores a stored
     * session from preferences.
     */
    private T activeSession;

    /** Null until a sign-in succeeds, which this stand-in never does. */
    public T getActiveSession() {
        return activeSession;
    }
}
