package com.uc.falcon.base;

public interface InOut<I, O> {
    O output(I in);
}
