/*
 * Loads an Input as an object of a requested class. File and asset inputs bound for anything other
 * than InputStream are first opened through Falcon.load and converted in place to STREAM. The
 * Output that the resolver finds for the class, OutputResolver by default, then turns the input
 * into the result.
 */
package com.uc.falcon.source;

import com.uc.falcon.Falcon;
import com.uc.falcon.base.ILoader;
import com.uc.falcon.base.InOut;
import com.uc.falcon.base.Output;
import com.uc.falcon.base.model.Input;

import java.io.InputStream;

public class InputLoader implements ILoader {
    private InOut<Class, Output> inOut;

    @Override
    public Object load(Object func, Class dstClass) {
        return loadInput((Input) func, dstClass);
    }

    public InputLoader(InOut<Class, Output> inOut) {
        this.inOut = inOut;
    }

    public InputLoader() {
        this(new OutputResolver());
    }

    public <T> T loadInput(Input input, Class<T> dstClass) {
        if (input.getType() == Input.Type.FILE || input.getType() == Input.Type.ASSET) {
            if (!dstClass.equals(InputStream.class)) {
                // Mutates the caller's Input, so it is STREAM after this call.
                InputStream stream = Falcon.load(input.toString(), InputStream.class);
                if (stream != null) {
                    input.updateToStream(stream);
                } else {
                    // A failed open returns null before any Output runs.
                    return null;
                }
            }
        }

        return (T) inOut.output(dstClass)
                .output(input);
    }
}
