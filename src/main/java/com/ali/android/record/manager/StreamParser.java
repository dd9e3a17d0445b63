/*
 * Abstract way to read a stream into an instance of a given class.
 */
package com.ali.android.record.manager;

import java.io.InputStream;

public abstract class StreamParser {
    public abstract <T> T parse(InputStream is, Class<? extends T> cls) throws Exception;
}
