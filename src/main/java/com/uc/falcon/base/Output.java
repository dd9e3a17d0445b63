/*
 * Fixes the InOut input to the engine's Input model, leaving only the output type open.
 */
package com.uc.falcon.base;

import com.uc.falcon.base.model.Input;

public interface Output<O> extends InOut<Input, O> {
}
