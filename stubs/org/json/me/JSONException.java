// Stand-in for JSON for Java ME (org.json.me), which no registry serves: only what the library calls.
package org.json.me;

public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }
}
