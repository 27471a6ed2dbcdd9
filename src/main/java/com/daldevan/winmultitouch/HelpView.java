/*
 * Cordova activity that shows the bundled help page: help_ja.html when the default locale is
 * exactly ja_JP, help.html otherwise.
 */
package com.daldevan.winmultitouch;

import android.os.Bundle;

import org.apache.cordova.DroidGap;

public class HelpView extends DroidGap {
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String lang="";
        String ln = java.util.Locale.getDefault().toString();
		if (ln.equals("ja_JP")){ lang="_ja"; }
        super.loadUrl("file:///android_asset/www/help"+lang+".html");
    }
}
