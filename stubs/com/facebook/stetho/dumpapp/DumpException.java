// Small working replacement for Stetho's dumpapp error.
package com.facebook.stetho.dumpapp;

public class DumpException extends Exception {
    public DumpException(String message) {
        super(message);
    }
}
