package com.daldevan.winmultitouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;

import com.daldevan.gl.RecordingGL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheTouchViewAndMenuAndAsksForAConnection() {
        ReflectionHelpers.setStaticField(NetworkSocket.class, "addr", null);
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        GLTouchView gv = (GLTouchView) ((ViewGroup) ma.findViewById(android.R.id.content)).getChildAt(0);
        Menu menu = new RoboMenu(ma);
        ma.onCreateOptionsMenu(menu);
        assertEquals(4, menu.size());
        int[] titles = { R.string.Setting, R.string.Reconnect, R.string.Help, R.string.Feedback };
        for (int i = 0; i < 4; i++) {
            assertEquals(i + 1, menu.getItem(i).getItemId());
            assertEquals(ma.getString(titles[i]), menu.getItem(i).getTitle().toString());
        }
        gv.onSurfaceChanged(new RecordingGL().gl, 800, 480);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ma.getString(R.string.NoEntry), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackSendsAMail() {
        MainActivity ma = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ma.onOptionsItemSelected(new RoboMenuItem(4)));
        Intent sent = shadowOf(ma).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto", sent.getData().getScheme());
    }
}
