/*
 * Holds a JSON envelope's success flag and its "data" object parsed into the given class; a
 * missing success reads false, a missing data null.
 */
package com.tapsdk.tapad.internal.network;

import androidx.annotation.Keep;

import com.tapsdk.tapad.internal.network.util.ResponseParser;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public final class ResponseBean<T> {
    public final boolean success;
    public final T data;

    ResponseBean(JSONObject o, Class<T> cls) throws JSONException {
        success = o.optBoolean("success");
        data = o.has("data") ? ResponseParser.parse(o.getJSONObject("data"), cls) : null;
    }
}
