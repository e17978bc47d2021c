// Stand-in for Capacitor's PluginCall (the Capacitor host can't be built here).
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One call of a plugin method from the web page: its options, and the way back to the page. */
public class PluginCall {
    private final Bridge bridge;
    private final String pluginId;
    private final String callbackId;
    private final String methodName;
    private final JSObject data;

    public PluginCall(Bridge bridge, String pluginId, String callbackId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.pluginId = pluginId;
        this.callbackId = callbackId;
        this.methodName = methodName;
        this.data = data == null ? new JSObject() : data;
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /** The object under name, or an empty one when there is none. */
    public JSObject getObject(String name) {
        Object value = data.opt(name);
        if (value instanceof JSONObject) {
            try {
                return new JSObject(value.toString());
            } catch (JSONException ex) {
                // falls through to the empty object
            }
        }
        return new JSObject();
    }

    /** The array under name, or null when there is none. */
    public JSArray getArray(String name) {
        Object value = data.opt(name);
        if (value instanceof JSONArray) {
            try {
                return new JSArray(value.toString());
            } catch (JSONException ex) {
                // falls through to null
            }
        }
        return null;
    }

    public void resolve() {
        bridge.sendResult(this, new JSObject(), null);
    }

    public void resolve(JSObject result) {
        bridge.sendResult(this, result, null);
    }

    public void reject(String message) {
        bridge.sendResult(this, null, message);
    }

    /** The older name of reject. */
    public void error(String message) {
        reject(message);
    }
}
