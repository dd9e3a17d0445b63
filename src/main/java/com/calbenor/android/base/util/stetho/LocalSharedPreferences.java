/*
 * Declares a package-private DevTools domain class whose only member is a private checked
 * exception carrying a message.
 */
package com.calbenor.android.base.util.stetho;

import com.facebook.stetho.inspector.protocol.ChromeDevtoolsDomain;

class LocalSharedPreferences implements ChromeDevtoolsDomain {

    private static class DOMStorageAssignmentException extends Exception {
        public DOMStorageAssignmentException(String message) {
            super(message);
        }
    }
}
