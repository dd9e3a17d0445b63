// Small working replacement for Stetho's dumpapp usage error.
package com.facebook.stetho.dumpapp;

public class DumpUsageException extends DumpException {
    public DumpUsageException(String message) {
        super(message);
    }
}
