// Stand-in for Capacitor's JSObject (the Capacitor host can't be built here).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object handed between the web page and a plugin. Its put methods don't throw, and put of
 * a null value removes the key, as JSONObject does.
 */
public class JSObject extends JSONObject {
    public JSObject() {
        super();
    }

    public JSObject(String json) throws JSONException {
        super(json);
    }

    /** The object under key, or null when there is none. */
    public JSObject getJSObject(String key) {
        JSONObject value = optJSONObject(key);
        if (value == null) {
            return null;
        }
        try {
            return new JSObject(value.toString());
        } catch (JSONException ex) {
            return null;
        }
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, int value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, double value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ex) {
            // a key or number JSON can't hold is left out
        }
        return this;
    }

    public JSObject put(String key, String value) {
        return put(key, (Object) value);
    }
}
