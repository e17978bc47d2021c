// Stand-in for Capacitor's JSArray (the Capacitor host can't be built here).
package com.getcapacitor;

import org.json.JSONArray;
import org.json.JSONException;

/** A JSON array handed between the web page and a plugin. */
public class JSArray extends JSONArray {
    public JSArray() {
        super();
    }

    public JSArray(String json) throws JSONException {
        super(json);
    }
}
