/*
 * Stand-in for org.json.me.JSONObject, which no registry serves: hands on to org.json.JSONObject,
 * with only the members that CommonExtractor calls.
 */
package org.json.me;

import java.util.Collections;
import java.util.Enumeration;

public class JSONObject {

    private final org.json.JSONObject json;

    public JSONObject(String source) throws JSONException {
        try {
            json = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public Object get(String key) throws JSONException {
        try {
            return json.get(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    /** The value's text, numbers and booleans included. */
    public String getString(String key) throws JSONException {
        return get(key).toString();
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        try {
            return new JSONArray(json.getJSONArray(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    public Enumeration keys() {
        return Collections.enumeration(json.keySet());
    }
}
