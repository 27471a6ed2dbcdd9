package com.daldevan.winmultitouch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host against the PC server on this machine, and keeps it up:
 * mvn -B test -Dtest=AppRun -Dport=5000 -Dseconds=30
 */
public class AppRun extends PanelBase {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        settings().putString("connect1", "1 127.0.0.1 " + System.getProperty("port", "5000"))
                .putInt("connect_sel", 1).commit();
        open();
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 30);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
