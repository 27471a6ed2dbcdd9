/*
 * Opens the settings and help pages through MainActivity's menu, then calls the pages' plugins
 * directly through the cordovaBridge object that DroidGap registers. It checks what save, load and
 * reset answer, and how saved values reach TouchScreen and NetworkSocket once the settings screen
 * returns. It also checks which help page and locale tag the device locale picks.
 */
package com.daldevan.winmultitouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.apache.cordova.DroidGap;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Locale;

/** The settings and help screens, started from MainActivity's menu, and the pages' bridge. */
public class SettingsTest extends PanelBase {
    /**
     * Every setting at a value other than its default. connect_sel 2 picks the second entry, the
     * LAN one.
     */
    private static final String ALL = "{\"connect\":[\"0 00:11:22:AA:BB:CC\",\"1 127.0.0.1 5000\"],\"connect_sel\":2,"
            + "\"autoretry\":true,\"show\":1,\"scsize\":80,\"quality\":9,\"refresh\":4,\"lowres\":true,"
            + "\"capfilter\":1,\"touchrange\":1,\"winhome\":true}";
    /**
     * What reset must give back: no connections, selection 0 and each setting's default.
     */
    private static final String DEFAULTS = "{\"connect\":[],\"connect_sel\":0,\"autoretry\":false,\"show\":2,"
            + "\"scsize\":100,\"quality\":4,\"refresh\":2,\"lowres\":false,\"capfilter\":2,\"touchrange\":0,\"winhome\":false}";

    /**
     * Picks a menu item, builds the activity that the started intent names using that intent, and
     * returns the WebView it shows.
     */
    private WebView menu(int item) throws Exception {
        open();
        ma.onOptionsItemSelected(new RoboMenuItem(item));
        Intent intent = shadowOf(ma).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        return (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Calls the bridge as the page's cordova.exec would, with a callback id of the service name
     * plus 0, and parses the status and message reply.
     */
    private static JSONObject exec(WebView page, String service, String action, String args) throws Exception {
        DroidGap.Bridge bridge = (DroidGap.Bridge) shadowOf(page).getJavascriptInterface("cordovaBridge");
        return new JSONObject(bridge.exec(service, action, args, service + "0"));
    }

    /**
     * Compares key by key through each value's JSON text, so arrays must match in order. The equal
     * counts mean no unexpected key may appear.
     */
    private static void assertJsonEquals(String expected, Object actual) throws Exception {
        JSONObject want = new JSONObject(expected), got = (JSONObject) actual;
        assertEquals(want.length(), got.length());
        for (java.util.Iterator<String> keys = want.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(key, want.get(key).toString(), got.get(key).toString());
        }
    }

    @Test
    public void savedSettingsLoadBackAndReachThePanel() throws Exception {
        WebView page = menu(1);
        assertEquals("file:///android_asset/www/option.html", shadowOf(page).getLastLoadedUrl());
        ma.getAssets().open("www/option.html").close();
        assertEquals("OK", exec(page, "SettingManager", "save", "[{\"values\":" + ALL + "}]").get("status"));
        assertJsonEquals(ALL, exec(page, "SettingManager", "load", "[]").get("message"));

        // The app rereads the saved settings when the settings screen returns, even cancelled;
        // refresh 4 is then held as 30.
        shadowOf(ma).receiveResult(new Intent(ma, OptionView.class), Activity.RESULT_CANCELED, null);
        assertEquals("LAN 127.0.0.1 Port:5000", NetworkSocket.getAddress());
        assertTrue(TouchScreen.sc_autoretry && TouchScreen.sc_lowres && TouchScreen.sc_winhome);
        assertEquals("1 80 9 30 1 1", TouchScreen.sc_showtype + " " + TouchScreen.sc_size + " " + TouchScreen.sc_quality
                + " " + TouchScreen.sc_refresh + " " + TouchScreen.sc_filter + " " + TouchScreen.sc_touchrange);
    }

    @Test
    public void resetGivesDefaultsAndBadCallsAnswerErrors() throws Exception {
        WebView page = menu(1);
        exec(page, "SettingManager", "save", "[{\"values\":" + ALL + "}]");
        // save expects the values wrapped as {values: …}. A bare object gives ERROR and leaves ALL
        // saved.
        assertEquals("ERROR", exec(page, "SettingManager", "save", "[" + DEFAULTS + "]").get("status"));
        assertJsonEquals(ALL, exec(page, "SettingManager", "load", "[]").get("message"));
        // An action SettingManager lacks gives INVALID_ACTION, not ERROR.
        assertEquals("INVALID_ACTION", exec(page, "SettingManager", "erase", "[]").get("status"));
        assertEquals("ERROR", exec(page, "Vibration", "vibrate", "[]").get("status"));
        assertJsonEquals(DEFAULTS, exec(page, "SettingManager", "reset", "[]").get("message"));
        assertJsonEquals(DEFAULTS, exec(page, "SettingManager", "load", "[]").get("message"));
    }

    @Test
    public void helpAndLocaleFollowTheDeviceLocale() throws Exception {
        Locale.setDefault(Locale.JAPAN);
        WebView page = menu(3);
        // ja_JP picks help_ja.html and localize answers ja-JP. Japanese with no country gets
        // help.html.
        assertEquals("file:///android_asset/www/help_ja.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("ja-JP", exec(menu(1), "Locale", "localize", "[]").get("message"));
        Locale.setDefault(Locale.JAPANESE);
        assertEquals("file:///android_asset/www/help.html", shadowOf(menu(3)).getLastLoadedUrl());
        ma.getAssets().open("www/help.html").close();
        ma.getAssets().open("www/help_ja.html").close();
    }
}
