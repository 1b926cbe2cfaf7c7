/*
 * Stand-in for org.json.me.JSONException, which no registry serves: the checked exception of the
 * org.json.me stand-ins, carrying the message of org.json's own exception.
 */
package org.json.me;

public class JSONException extends Exception {

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
