/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.DroidGap, which no registry serves:
 * an activity that shows a page in a WebView.
 */
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import org.apache.cordova.api.CordovaInterface;

public class DroidGap extends Activity implements CordovaInterface {
    protected WebView appView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appView = new WebView(this);
        appView.getSettings().setJavaScriptEnabled(true);
        setContentView(appView);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public void loadUrl(String url) {
        appView.loadUrl(url);
    }
}
