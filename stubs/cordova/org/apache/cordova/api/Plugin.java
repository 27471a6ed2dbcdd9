/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.api.Plugin, which no registry serves:
 * DroidGap sets cordova to the hosting activity and calls execute for each call from a page.
 */
package org.apache.cordova.api;

import org.json.JSONArray;

public abstract class Plugin {
    public CordovaInterface cordova;

    public abstract PluginResult execute(String action, JSONArray data, String callbackId);
}
