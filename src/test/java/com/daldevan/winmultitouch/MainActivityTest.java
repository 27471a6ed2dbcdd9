/*
 * Checks what MainActivity offers on start, with no connection saved in this test. The menu built
 * into a RoboMenu must hold four items with ids 1 to 4: Setting, Reconnect, Help and Feedback, in
 * that order. Start must also show the NoEntry toast. Picking item 4 must start an ACTION_SENDTO
 * intent with a mailto address.
 */
package com.daldevan.winmultitouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

public class MainActivityTest extends PanelBase {
    @Test
    public void startShowsTheTouchViewAndMenuAndAsksForAConnection() throws Exception {
        open();
        Menu menu = new RoboMenu(ma);
        ma.onCreateOptionsMenu(menu);
        assertEquals(4, menu.size());
        int[] titles = { R.string.Setting, R.string.Reconnect, R.string.Help, R.string.Feedback };
        for (int i = 0; i < 4; i++) {
            assertEquals(i + 1, menu.getItem(i).getItemId());
            assertEquals(ma.getString(titles[i]), menu.getItem(i).getTitle().toString());
        }
        assertEquals(ma.getString(R.string.NoEntry), toast());
    }

    @Test
    public void feedbackSendsAMail() {
        open();
        assertTrue(ma.onOptionsItemSelected(new RoboMenuItem(4)));
        Intent sent = shadowOf(ma).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto", sent.getData().getScheme());
    }
}
