/*
 * Reads stored settings from SharedPreferences into a JSON object, using the given default when a
 * key is absent; the caller sets sp and vs before any put call. A string array is kept as numbered
 * keys starting at 1 and is read until the first missing index.
 */
package com.daldevan.plugin;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoadManager{
	public SharedPreferences sp;
	public JSONObject vs;
	//bool
	public void putBoolean(String name,Boolean def){
		try{
			vs.put(name, sp.getBoolean(name, def));
		}catch(JSONException e){
			Log.e("CONFIG", e.getMessage());
			sp.edit().remove(name).commit();
		}
	}
	//int
	public void putInt(String name,int def){
		try{
			vs.put(name, sp.getInt(name, def));
		}catch(JSONException e){
			Log.e("CONFIG", e.getMessage());
			try{ vs.put(name, def); }catch(JSONException e2){}			
			sp.edit().remove(name).commit();
		}
	}
	//string[]
	public void putStringArray(String name){
		putInt(name + SettingManager.PARAM_SEL, 0);
		try{
			JSONArray cns = new JSONArray();
			while (true){
				// For "connect" this reads connect1, connect2 and so on, and stops at the first
				// null.
				String cn = sp.getString(name + (cns.length() + 1), null);
				if (cn==null){ break; }
				cns.put(cns.length(), cn);
			}
			vs.put(name, cns);
		}catch(JSONException e){
			Log.e("CONFIG", e.getMessage());
		}
	}
}
