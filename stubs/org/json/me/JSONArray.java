/*
 * Stand-in for org.json.me.JSONArray, which no registry serves: hands on to org.json.JSONArray,
 * with only the members that CommonExtractor calls.
 */
package org.json.me;

public class JSONArray {

    private final org.json.JSONArray json;

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        try {
            return new JSONObject(json.getJSONObject(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
