// Stand-in for JSON for Java ME (org.json.me), which no registry serves: only what the library calls,
// the parsing handed on to org.json.
package org.json.me;

public class JSONObject {

    private final org.json.JSONObject object;

    public JSONObject(String source) throws JSONException {
        try {
            object = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public JSONArray names() {
        org.json.JSONArray names = object.names();
        return names == null ? null : new JSONArray(names);
    }

    public Object get(String key) throws JSONException {
        try {
            return object.get(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
