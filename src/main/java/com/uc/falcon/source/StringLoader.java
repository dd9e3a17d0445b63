/*
 * Parses a prefixed string into an Input and passes it to a private InputLoader built with the
 * default OutputResolver. load returns whatever that Output produces, or null.
 */
package com.uc.falcon.source;

import com.uc.falcon.base.ILoader;
import com.uc.falcon.base.model.Input;

public class StringLoader implements ILoader {
    private InputLoader loader;

    public StringLoader() {
        loader = new InputLoader();
    }

    @Override
    public Object load(Object func, Class dstClass) {
        return loadString((String) func, dstClass);
    }

    public <T> T loadString(String func, Class<T> dstClass) {
        return loader.loadInput(new Input(func), dstClass);
    }
}
