/*
 * Captures one generic type when an anonymous subclass is created, for ResponseParser to read
 * back.
 */
package com.tapsdk.tapad.internal.network.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * A type token, made as {@code new ResponseType<ResponseBean<Foo>>() {}} so that the full type
 * survives erasure.
 */
public abstract class ResponseType<T> {
    private final Type type;

    protected ResponseType() {
        // A raw subclass yields a plain Class here, and the cast throws ClassCastException.
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
