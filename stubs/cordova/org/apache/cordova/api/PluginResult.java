/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.api.PluginResult, which no registry
 * serves: a status and an optional message, as this app's plugins build them.
 */
package org.apache.cordova.api;

import org.json.JSONObject;

public class PluginResult {
    public enum Status { OK, ERROR, INVALID_ACTION }

    private final Status status;
    private final Object message;

    public PluginResult(Status status) {
        this(status, (Object) null);
    }

    public PluginResult(Status status, String message) {
        this(status, (Object) message);
    }

    public PluginResult(Status status, JSONObject message) {
        this(status, (Object) message);
    }

    private PluginResult(Status status, Object message) {
        this.status = status;
        this.message = message;
    }

    public Status getStatus() {
        return status;
    }

    public Object getMessage() {
        return message;
    }
}
