package com.daldevan.winmultitouch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;

import com.daldevan.gl.RecordingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host against the PC server on this machine, and keeps it up:
 * mvn -B test -Dtest=AppRun -Dport=5000 -Dseconds=30
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("connect1", "1 127.0.0.1 " + System.getProperty("port", "5000"))
                .putInt("connect_sel", 1).commit();
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        GLTouchView gv = (GLTouchView) ((ViewGroup) ma.findViewById(android.R.id.content)).getChildAt(0);
        gv.onSurfaceChanged(new RecordingGL().gl, 800, 480);
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 30);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
