/*
 * The entry points differ only in how they find the target class. A Class is used directly, while
 * a ResponseType is split into its raw class and, for a generic type, its first type argument.
 * Every path ends in construct, which unwraps a JSONException thrown by the target's own
 * constructor, so callers see the original parse error rather than a wrapper.
 */
package com.tapsdk.tapad.internal.network.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Turns response text into typed values. JSONObject is returned as is; any other class is built
 * through its constructor that takes a JSONObject, and a generic class such as ResponseBean&lt;Foo&gt;
 * through its (JSONObject, Class) constructor. The constructors may be non-public, so they are
 * reached by reflection. Every failure arrives as JSONException.
 */
public class ResponseParser {
    public static <T> T parse(String json, Class<T> cls) throws JSONException {
        return parse(new JSONObject(json), cls);
    }

    @SuppressWarnings("unchecked")
    public static <T> T parse(JSONObject o, Class<T> cls) throws JSONException {
        if (cls == JSONObject.class) {
            return (T) o;
        }
        // The class must declare a constructor taking exactly one JSONObject; without one,
        // getDeclaredConstructor fails and the caller gets a JSONException.
        return (T) construct(cls, new Class<?>[]{JSONObject.class}, o);
    }

    @SuppressWarnings("unchecked")
    public static <T> T parse(String json, ResponseType<T> respType) throws JSONException {
        Type type = respType.getType();
        JSONObject o = new JSONObject(json);
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            // Only the first type argument is passed on: for ResponseBean<Item> that is
            // Item.class. A nested argument such as List<Item> reduces to List.
            return (T) construct(rawClass(pt), new Class<?>[]{JSONObject.class, Class.class},
                    o, rawClass(pt.getActualTypeArguments()[0]));
        }
        // A non-generic token such as ResponseType<JSONObject> ends here and returns the parsed
        // object itself.
        return parse(o, (Class<T>) rawClass(type));
    }

    private static Class<?> rawClass(Type type) throws JSONException {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        // Type variables, wildcards and generic array types reach this line.
        throw new JSONException("Unsupported response type " + type);
    }

    private static Object construct(Class<?> cls, Class<?>[] parameterTypes, Object... args) throws JSONException {
        try {
            // getDeclaredConstructor finds only constructors declared on cls itself, including
            // non-public ones, and setAccessible lets them be called.
            Constructor<?> constructor = cls.getDeclaredConstructor(parameterTypes);
            constructor.setAccessible(true);
            return constructor.newInstance(args);
        } catch (InvocationTargetException e) {
            // Rethrowing the cause itself keeps the constructor's message, such as a missing key,
            // visible to the caller.
            if (e.getCause() instanceof JSONException) {
                throw (JSONException) e.getCause();
            }
            throw failure(cls, e.getCause());
        } catch (ReflectiveOperationException e) {
            throw failure(cls, e);
        }
    }

    private static JSONException failure(Class<?> cls, Throwable cause) {
        JSONException e = new JSONException("Cannot build " + cls.getName() + ": " + cause);
        // The cause is attached so the underlying error's stack survives.
        e.initCause(cause);
        return e;
    }
}
