/*
 * Declares the JavaScript-callable bridge and a dispatcher that uses reflection to route each call
 * by method name to a registered implementation. The dispatcher first marks every method name
 * declared on this interface with a sentinel. register then swaps in any object whose own class
 * declares a method of that name, and each call invokes the one-String method on the chosen
 * object. Names with no registered implementation, and calls that throw, answer RESULT_EMPTY.
 */
package com.calbenor.android.webview.interfaces;

import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * javascript接口类
 */
public interface MGJSBridge {

    String TAG = "MGJSBridge";

    String RESULT_EMPTY = "{}";

    final class BridgeDispatcher implements MGJSBridge {

        /**
         * Placeholder meaning the name is known but has no implementation; invoke compares against
         * it by identity and skips it.
         */
        private static final Object sentinel = new DefaultJsBridge();

        private Map<String, Object> targets;

        public BridgeDispatcher() {
            targets = new HashMap<String, Object>();
            final Method[] dispatchMethods = MGJSBridge.class.getDeclaredMethods();
            for (final Method dispatchMethod : dispatchMethods) {
                targets.put(dispatchMethod.getName(), sentinel);
            }
        }

        public void register(final Object[] impls) {
            for (final Object implObject : impls) {
                final Method[] methods = implObject.getClass().getDeclaredMethods();
                for (final Method method : methods) {
                    String methodName = method.getName();
                    // Only names already in the map are taken, so an implementation's helper
                    // methods are ignored, and a later object for the same name replaces an
                    // earlier one. getDeclaredMethods sees only methods declared on the object's
                    // own class, not inherited ones.
                    if (targets.get(methodName) != null) {
                        targets.put(methodName, implObject);
                    }
                }
            }
        }

        private String invoke(String name, String jsonStr) {
            Object target = targets.get(name);
            String ret = RESULT_EMPTY;
            if (target != null && target != sentinel) {
                try {
                    // Example: after registering an ApkCheckBridge, checkAPK("{\"pkg\":\"x\"}")
                    // resolves to that object and calls its checkAPK(String).
                    Method method = target.getClass()
                            .getDeclaredMethod(name, String.class);
                    ret = (String) method.invoke(target, jsonStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return ret;
        }

        @Override
        @JavascriptInterface
        public String checkAPK(String jsonStr) {
            return invoke("checkAPK", jsonStr);
        }
    }

    /**
     * 检测此apk是否已安装
     * @param jsonStr
     * @return
     */
    @JavascriptInterface
    String checkAPK(String jsonStr);
}
