/*
 * Copies settings from the JSON object o into the editor e; the caller sets both fields and
 * commits afterwards. A missing or mistyped boolean or int is logged and not written.
 */
package com.daldevan.plugin;

import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SaveManager{
	public SharedPreferences.Editor e;
	public JSONObject o;
	//boolean
	public void putBoolean(String name){
		try {
			e.putBoolean(name, o.getBoolean(name));
		}catch(JSONException ex){
			Log.e("CONFIG", ex.getMessage());
		}
	}
	//int
	public void putInt(String name){
		try{
			e.putInt(name, o.getInt(name));
		}catch(JSONException ex){
			Log.e("CONFIG", ex.getMessage());			
		}
	}
	//stringArray
	public void putStringArray(String name){
		JSONArray cns;
		try{
			cns = o.getJSONArray(name);
			int len = cns.length();
			for(int i=0;i<len;i++){
				e.putString(name + (i + 1), cns.getString(i));
			}
			// Removing name+(len+1) ends a list that was longer before, because loading stops at
			// the first gap; saving two entries removes connect3.
			e.remove(name+(len+1));
			//sel
			putInt(name + SettingManager.PARAM_SEL);
		}catch(JSONException ex){
			Log.e("CONFIG", ex.getMessage());
		}		
	}
}
