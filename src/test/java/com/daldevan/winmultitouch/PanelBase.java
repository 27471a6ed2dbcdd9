/*
 * Gives each test one way to start MainActivity under Robolectric. start opens a PcServer on a
 * free port, saves a LAN entry pointing at it as connection 1, and calls open. open runs the
 * activity through setup, takes its GLTouchView and hands it its surface size. await and toast
 * wait for the server's lines and the app's toast, and stop shuts both down after each test.
 */
package com.daldevan.winmultitouch;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.daldevan.gl.RecordingGL;
import com.daldevan.server.PcServer;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Starts MainActivity as a user would, on an 800x480 surface, against the PC server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class PanelBase {
    protected PcServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity ma;
    protected GLTouchView gv;
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh record of GL calls to
     * count.
     */
    protected final RecordingGL gl = new RecordingGL();

    protected static SharedPreferences.Editor settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /** Starts a stand-in with a 1600x960 screen (or the size given) and the app with the saved connection pointing at it. */
    protected void start(int slots, SharedPreferences.Editor settings) throws Exception {
        start(slots, 1600, 960, settings);
    }

    protected void start(int slots, int width, int height, SharedPreferences.Editor settings) throws Exception {
        server = new PcServer(0, width, height, slots);
        settings.putString("connect1", "1 127.0.0.1 " + server.getPort()).putInt("connect_sel", 1).commit();
        open();
    }

    protected void open() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ma = controller.get();
        gv = (GLTouchView) ((ViewGroup) ma.findViewById(android.R.id.content)).getChildAt(0);
        // Called by hand with the view's laid-out size, so the view knows its surface before any
        // onDrawFrame a test makes.
        gv.onSurfaceChanged(gl.gl, gv.getWidth(), gv.getHeight());
    }

    protected String await(String prefix) throws InterruptedException {
        String line = server.await(prefix, 8000);
        assertNotNull("the stand-in never printed " + prefix, line);
        return line;
    }

    /** The latest toast's text, once one shows within 5 s. */
    protected static String toast() throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, and idles the main looper each time so a toast
        // posted there can show.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @After
    public void stop() throws Exception {
        if (controller != null) controller.pause();
        if (server != null) server.close();
    }
}
