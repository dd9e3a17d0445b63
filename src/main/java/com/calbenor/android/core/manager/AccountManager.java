/*
 * Keeps one shared instance that tells listeners about login and logout, walking the inherited
 * items collection while holding a lock on it. Logout first notifies every listener and then
 * releases the page cache.
 */
package com.calbenor.android.core.manager;

import com.calbenor.android.collection.SafeCollection;
import com.calbenor.android.entity.user.User;

public class AccountManager extends SafeCollection<AccountManager.OnLoginStatusListener> {

    private static AccountManager instance = null;

    /**
     * Creates the instance lazily. The second null check inside the class lock means two threads
     * racing on the first call build only one instance.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null)
                    instance = new AccountManager();
            }
        }

        return instance;
    }

    /**
     * 登录逻辑 发送通知调用
     */
    public void notifyLogin(User userInfo) {
        // Holding the lock on items keeps registrations from changing the collection while it is
        // being walked.
        synchronized (items) {
            for (OnLoginStatusListener onLoginStatusListener : items) {
                onLoginStatusListener.onLogin(userInfo);
            }
        }
    }

    /**
     * 登出逻辑 发送通知调用
     */
    public void logout() {
        synchronized (items) {
            for (OnLoginStatusListener onLoginStatusListener : items) {
                onLoginStatusListener.onLoginOut();
            }
        }
        // The cache is released only after every listener has handled onLoginOut, so listeners can
        // still use cached pages during their callback.
        cleanUpOnLogout();
    }

    /**
     * Static, so it can be called without going through the instance or notifying listeners.
     */
    public static void cleanUpOnLogout() {
        PageCacheManager.getInstance().release();
    }

    public interface OnLoginStatusListener {
        void onLogin(User userInfo);

        void onLoginOut();
    }
}
