// Stand-in for JSON for Java ME (org.json.me), which no registry serves: only what the library calls,
// backed by an org.json array.
package org.json.me;

public class JSONArray {

    private final org.json.JSONArray array;

    JSONArray(org.json.JSONArray array) {
        this.array = array;
    }

    public int length() {
        return array.length();
    }

    public Object get(int index) throws JSONException {
        try {
            return array.get(index);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
