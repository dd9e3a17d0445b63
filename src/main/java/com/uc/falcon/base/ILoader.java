package com.uc.falcon.base;

public interface ILoader<I> {
    <T> T load(I input, Class<T> outClass);
}
