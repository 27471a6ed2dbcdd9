/*
 * Cordova plugin that answers "localize" with the default locale written with hyphens, so ja_JP
 * becomes ja-JP; any other action gives INVALID_ACTION.
 */
package com.daldevan.plugin;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class Locale extends Plugin {
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		PluginResult result;
		if (action.equals("localize")){
			result = new PluginResult(PluginResult.Status.OK,
					java.util.Locale.getDefault().toString().replace("_", "-"));
		}else{
			result = new PluginResult(PluginResult.Status.INVALID_ACTION);
		}
		return result;
	}
}
