/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.api.CordovaInterface, which no registry
 * serves: only the member that this app's plugins call.
 */
package org.apache.cordova.api;

import android.app.Activity;

public interface CordovaInterface {
    Activity getActivity();
}
