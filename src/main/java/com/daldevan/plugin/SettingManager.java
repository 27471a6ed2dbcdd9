/*
 * Cordova plugin that loads, saves or resets the app's settings in the default SharedPreferences.
 * "load" reads each known key, with its default, into a JSON object returned to the script.
 * "reset" first clears every stored preference, so the same read gives only defaults. "save"
 * expects the first argument to be an object whose "values" member holds the same keys; it writes
 * them through one editor and commits once.
 */
package com.daldevan.plugin;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingManager extends Plugin {
	private static final String ACTION_LOAD = "load";
	private static final String ACTION_SAVE = "save";
	private static final String ACTION_RESET = "reset";

	public static final String PARAM_CONNECT = "connect";
	public static final String PARAM_AUTORETRY = "autoretry";
	public static final String PARAM_SHOW = "show";
	public static final String PARAM_SCREENSIZE = "scsize";
	public static final String PARAM_VIDEO_QUALITY = "quality";
	public static final String PARAM_REFRESH = "refresh";
	public static final String PARAM_LOWRESOLUTION = "lowres";
	public static final String PARAM_CAPFILTER = "capfilter";
	public static final String PARAM_TOUCHRANGE = "touchrange";
	public static final String PARAM_WINHOME = "winhome";

	/**
	 * Suffix for the key that holds the selected index of a string-array setting, for example
	 * "connect_sel".
	 */
	public static final String PARAM_SEL = "_sel";

	private PluginResult load(JSONArray data,boolean reset){
		LoadManager lm = new LoadManager();
		lm.sp = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
		lm.vs = new JSONObject();
		if(reset){
			// Clearing and committing before the reads makes every getter below return its
			// default, so reset returns the default set.
			lm.sp.edit().clear().commit();
		}
		/*cns*/
		lm.putStringArray(PARAM_CONNECT);
		/*autoretry*/
		lm.putBoolean(PARAM_AUTORETRY, false);
		/*show*/
		lm.putInt(PARAM_SHOW, 2);
		/*screensize*/
		lm.putInt(PARAM_SCREENSIZE, 100);
		/*levels*/
		lm.putInt(PARAM_VIDEO_QUALITY, 4);
		/*refresh*/
		lm.putInt(PARAM_REFRESH, 2);
		/*lowres*/
		lm.putBoolean(PARAM_LOWRESOLUTION, false);
		//capfilter
		lm.putInt(PARAM_CAPFILTER, 2);
		//touchrange
		lm.putInt(PARAM_TOUCHRANGE, 0);
		//winhome
		lm.putBoolean(PARAM_WINHOME, false);
		// The result maps each key to its value, for example
		// {"connect":[...],"connect_sel":0,"show":2,"scsize":100,...}.
		return new PluginResult(PluginResult.Status.OK,lm.vs);
	}
	
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		PluginResult result;
		if (ACTION_SAVE.equals(action)){
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cordova.getActivity());
			SaveManager sm = new SaveManager();
			sm.e = sp.edit();
			try{
				// If the argument is missing or has no "values" object, the action ends with ERROR
				// before anything is written.
				sm.o = data.getJSONObject(0);
				sm.o = sm.o.getJSONObject("values");
			}catch (JSONException e) {
				Log.e("CONFIG", e.getMessage());
				return new PluginResult(PluginResult.Status.ERROR);
			}
			//cns
			sm.putStringArray(PARAM_CONNECT);
			//autoretry
			sm.putBoolean(PARAM_AUTORETRY);
			//show
			sm.putInt(PARAM_SHOW);
			//screensize
			sm.putInt(PARAM_SCREENSIZE);
			//level
			sm.putInt(PARAM_VIDEO_QUALITY);
			//refresh
			sm.putInt(PARAM_REFRESH);
			//lowres
			sm.putBoolean(PARAM_LOWRESOLUTION);
			//capfilter
			sm.putInt(PARAM_CAPFILTER);
			//touchrange
			sm.putInt(PARAM_TOUCHRANGE);
			//winhome
			sm.putBoolean(PARAM_WINHOME);
			// One commit writes all puts together; keys that failed on their own keep their old
			// stored values.
			sm.e.commit();
			result = new PluginResult(PluginResult.Status.OK);
		}else if (ACTION_LOAD.equals(action)) {
			result = load(data, false);
		}else if (ACTION_RESET.equals(action)) {
			result = load(data, true);
		}else{
			result = new PluginResult(PluginResult.Status.INVALID_ACTION);
		}
		return result;
	}
}
