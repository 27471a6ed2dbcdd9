/*
 * Stand-in for Apache Cordova 2.x's org.apache.cordova.DroidGap, which no registry serves:
 * an activity that shows a page in a WebView and lets the page call the plugins that
 * res/xml/plugins.xml lists, through cordova.exec(success, fail, service, action, args)
 * once the deviceready event has fired.
 */
package org.apache.cordova;

import android.app.Activity;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class DroidGap extends Activity implements CordovaInterface {
    /** Defines cordova.exec over the bridge, then fires deviceready. */
    private static final String START = "javascript:(function(){var n=0;window.cordova={exec:"
            + "function(ok,fail,service,action,args){var r=JSON.parse(cordovaBridge.exec(service,action,"
            + "JSON.stringify(args||[]),service+(n++)));if(r.status=='OK'){if(ok)ok(r.message);}"
            + "else if(fail)fail(r.message);}};var e=document.createEvent('Events');"
            + "e.initEvent('deviceready',false,false);document.dispatchEvent(e);})()";

    protected WebView appView;
    private final Map<String, Plugin> plugins = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadPlugins();
        appView = new WebView(this);
        appView.getSettings().setJavaScriptEnabled(true);
        appView.addJavascriptInterface(new Bridge(), "cordovaBridge");
        appView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                view.loadUrl(START);
            }
        });
        setContentView(appView);
    }

    private void loadPlugins() {
        XmlResourceParser xml = getResources().getXml(getResources().getIdentifier("plugins", "xml", getPackageName()));
        try {
            for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlPullParser.START_TAG && xml.getName().equals("plugin")) {
                    Plugin plugin = (Plugin) Class.forName(xml.getAttributeValue(null, "value"))
                            .getDeclaredConstructor().newInstance();
                    plugin.cordova = this;
                    plugins.put(xml.getAttributeValue(null, "name"), plugin);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("res/xml/plugins.xml", e);
        } finally {
            xml.close();
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    /**
     * Only hands the URL to the WebView that onCreate made. Cordova's DroidGap.loadUrl also
     * creates its WebView through init when none exists yet, and applies its background and
     * spinner settings before loading.
     */
    public void loadUrl(String url) {
        appView.loadUrl(url);
    }

    /** What the page's cordova.exec calls: runs the plugin and answers {"status", "message"}. */
    public class Bridge {
        @JavascriptInterface
        public String exec(String service, String action, String args, String callbackId) {
            Plugin plugin = plugins.get(service);
            PluginResult result;
            try {
                result = plugin == null ? new PluginResult(PluginResult.Status.ERROR, "no plugin " + service)
                        : plugin.execute(action, new JSONArray(args), callbackId);
                return new JSONObject().put("status", result.getStatus().name())
                        .put("message", result.getMessage() == null ? JSONObject.NULL : result.getMessage()).toString();
            } catch (JSONException e) {
                return "{\"status\":\"ERROR\",\"message\":" + JSONObject.quote(e.getMessage()) + "}";
            }
        }
    }
}
