/*
 * Drives MainActivity end to end against a PcServer and checks the lines the server prints for
 * each step of the app's link. These cover registration, the screen request carrying the saved
 * settings, the input link with touches, keys and keep-alives, the disconnects on reconnect and
 * pause, and the retry after a drop. Other tests replace the link with Bluetooth sockets queued by
 * ShadowRfcommDevice, or look at toasts and at the GL calls the panel makes while drawing.
 */
package com.daldevan.winmultitouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.daldevan.server.PcServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

public class PanelTest extends PanelBase {
    @Test
    public void lanConnectRegistersAsksForTheScreenThenOpensInput() throws Exception {
        start(4, settings().putInt("quality", 7).putInt("refresh", 1).putInt("capfilter", 3));
        await("register: accepted");
        // A saved refresh of 1 goes out as refresh=5, while quality and capfilter are sent as
        // saved. The defaults in the reconnect test give refresh=10.
        assertEquals("screen: stream=0 quality=7 refresh=5 filter=3", await("screen"));
        await("input: open");
    }

    /**
     * Builds one MotionEvent with a pointer for each x,y pair, ids 0, 1, … in order, and shifts
     * the pointer index into the action. For example, ACTION_POINTER_DOWN (5) with index 1 becomes
     * 5 | 1 << 8 = 0x105.
     */
    private static MotionEvent touch(int action, int index, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void fingersArriveAsInputRecordsInPcCoordinatesWithKeepAlives() throws Exception {
        // A PC wider than the panel: the 800x450 box is centred once, 15 px from the top.
        start(4, 1920, 1080, settings());
        await("input: open");
        ma.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 100, 50));
        ma.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 1, 100, 50, 400, 240));
        ma.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 110, 60, 410, 250));
        ma.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 1, 110, 60, 410, 250));
        ma.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 110, 60));
        int s = MainActivity.fivemmpxs * 2;
        String size = " size=" + s + "," + s;
        // The scale is 1920/800 = 2.4. Panel (100, 50) maps to x = 100 × 2.4 = 240 and y = (50 −
        // 15) × 2.4 = 84, and (400, 240) maps to (960, 540). The single MOVE carrying two pointers
        // gives a move record for each.
        assertEquals("input: down id=0 x=240 y=84" + size, await("input: down"));
        assertEquals("input: down id=1 x=960 y=540" + size, await("input: down"));
        assertEquals("input: move id=0 x=264 y=108" + size, await("input: move"));
        assertEquals("input: move id=1 x=984 y=564" + size, await("input: move"));
        assertEquals("input: up id=1 x=984 y=564" + size, await("input: up"));
        assertEquals("input: up id=0 x=264 y=108" + size, await("input: up"));
        // The first keep-alive only starts the clock; the next one must follow it after between
        // 0.7 s and 2 s.
        await("input: keep-alive");
        long t = System.currentTimeMillis();
        await("input: keep-alive");
        t = System.currentTimeMillis() - t;
        assertTrue("keep-alive after " + t + " ms", t > 700 && t < 2000);
    }

    @Test
    public void backPressesThePcHomeKeyOnlyWithWinhome() throws Exception {
        start(4, settings().putBoolean("winhome", true));
        await("input: open");
        assertTrue(ma.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        await("input: home");
        assertFalse(ma.isFinishing());

        settings().putBoolean("winhome", false).commit();
        // Rereads the saved settings into the running app, so winhome is off for the next press.
        TouchScreen.updateSetting(ma);
        ma.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ma.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(ma.isFinishing());
    }

    @Test
    public void reconnectSaysDisconnectThenRegistersAgain() throws Exception {
        start(4, settings());
        await("input: open");
        ma.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 400, 240));
        // A 1600x960 PC has the panel's own 5:3 shape, so the box fills the panel at scale 2 and
        // (400, 240) lands at (800, 480). The size part is cut off.
        assertEquals("input: down id=0 x=800 y=480", await("input: down").split(" size")[0]);
        ma.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 400, 240));
        server.events.clear();
        assertTrue(ma.onOptionsItemSelected(new RoboMenuItem(2)));
        // The menu's disconnect and the reconnect link's own, then one new registration: no other connection.
        List<String> lines = new ArrayList<>();
        String line;
        // Collects lines until the new input link opens, then waits a further second so late lines
        // from either link are caught too.
        do {
            line = server.events.poll(8, TimeUnit.SECONDS);
            assertNotNull("the stand-in never printed input: open", line);
            lines.add(line);
        } while (!line.equals("input: open"));
        Thread.sleep(1000);
        server.events.drainTo(lines);
        // Closed, keep-alive, down and up lines are dropped. The rest are sorted, because lines
        // from the two links can interleave.
        lines.removeIf(l -> l.matches("input: (closed|keep-alive|down|up).*"));
        Collections.sort(lines);
        assertEquals(List.of("disconnect", "disconnect", "input: open", "register: accepted",
                "screen: stream=0 quality=4 refresh=10 filter=2"), lines);
        ma.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 400, 240));
        assertEquals("input: down id=0 x=800 y=480", await("input: down").split(" size")[0]);
    }

    @Test
    public void bluetoothOpensOneRfcommServicePerAction() throws Exception {
        // This server's port is never saved; it only serves the Bluetooth sockets below.
        server = new PcServer(0, 1600, 960, 4);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:CC")));
        settings().putString("connect1", "0 00:11:22:aa:bb:cc").commit();
        List<UUID> services = new CopyOnWriteArrayList<>();
        // Takes each socket that ShadowRfcommDevice queues, notes its UUID, and runs the server
        // over it on its own thread. The sink holds what the app writes, and the feeder supplies
        // what the app reads.
        Thread radio = new Thread(() -> {
            try {
                while (true) {
                    Object[] opened = ShadowRfcommDevice.opened.take();
                    services.add((UUID) opened[0]);
                    ShadowBluetoothSocket socket = shadowOf((BluetoothSocket) opened[1]);
                    new Thread(() -> {
                        try {
                            server.serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
                        } catch (IOException e) {
                            // the app closed the socket
                        }
                    }).start();
                }
            } catch (InterruptedException e) {
                // test over
            }
        });
        radio.start();
        open();
        await("register: accepted");
        await("screen: stream=0");
        await("input: open");
        // Stops taking sockets once all three steps are seen. The first three UUIDs opened must
        // match these, in this order.
        radio.interrupt();
        assertEquals(List.of(UUID.fromString("D6ED8549-67BD-4136-9213-0A8DE9DCB9EA"),
                UUID.fromString("2C8E0AAE-9664-47FE-B76F-093739B5DB30"),
                UUID.fromString("87EB988E-060F-4B16-A345-5344101611E2")), services.subList(0, 3));
    }

    @Test
    public void aFullServerSaysSo() throws Exception {
        // With zero slots the server answers the registration with full, and the app shows
        // FullDevice.
        start(0, settings());
        await("register: full");
        assertEquals(ma.getString(R.string.FullDevice), toast());
    }

    @Test
    public void aRefusedConnectionShowsOneToastIn15s() throws Exception {
        int port;
        // Binds a free port and releases it at once, so nothing listens there and the connect is
        // refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        settings().putString("connect1", "1 127.0.0.1 " + port).commit();
        open();
        String text = toast();
        assertTrue(text, text.startsWith(String.format(ma.getString(R.string.ConnectFailed), NetworkSocket.getAddress())));
        // A reconnect (item 2) within the 15 s fails again, yet only one toast may have been
        // shown.
        ma.onOptionsItemSelected(new RoboMenuItem(2));
        Thread.sleep(1000);
        toast();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void pauseSaysDisconnectAndResumeKeepsTheBox() throws Exception {
        start(4, settings().putInt("scsize", 80));
        await("input: open");
        // 80 % of 800x480, centred: 640x384 at (80,48), clipped from 48 px above the bottom.
        gv.onDrawFrame(gl.gl);
        assertEquals(1, gl.count("glScissor", 80, 48, 640, 384));
        // Pause sends disconnect. After resume the same box must be drawn, with no new surface
        // size given.
        controller.pause();
        await("disconnect");
        controller.resume();
        gl.clear();
        gv.onDrawFrame(gl.gl);
        assertEquals(1, gl.count("glScissor", 80, 48, 640, 384));
    }

    @Test
    public void autoretryOpensTheInputLinkAgainAfterASecond() throws Exception {
        start(4, settings().putBoolean("autoretry", true));
        await("input: open");
        // Closes the server to drop the link, then reopens one on the same port. It retries for up
        // to 50 × 10 ms while the port cannot yet be bound.
        PcServer dropped = server;
        dropped.close();
        long t = System.currentTimeMillis();
        for (int i = 0; i < 50 && server == dropped; i++) {
            try {
                // The field is replaced here, so stop closes the new server after the test.
                server = new PcServer(dropped.getPort(), 1600, 960, 4);
            } catch (BindException stillClosing) {
                Thread.sleep(10);
            }
        }
        await("input: open");
        assertTrue(System.currentTimeMillis() - t >= 1000);
    }

    @Test
    public void overlayDrawsGridOrCircleAndCrossOrNothing() throws Exception {
        server = new PcServer(0, 1600, 960, 4);
        // Indexed by show, each pair holds the count of two-vertex GL_LINES draws and the count of
        // 32-vertex GL_LINE_LOOP draws. So show 2 gives 26 lines, show 1 gives two lines and one
        // loop, and show 0 draws nothing.
        int[][] expect = { { 0, 0 }, { 2, 1 }, { 26, 0 } };
        for (int show = 2; show >= 0; show--) {
            // Each pass saves a new show value and opens a fresh activity on the same server. The
            // pause at the end disconnects it before the next open.
            settings().putString("connect1", "1 127.0.0.1 " + server.getPort()).putInt("show", show).commit();
            open();
            await("input: open");
            gl.clear();
            gv.onDrawFrame(gl.gl);
            assertEquals("show=" + show, expect[show][0], gl.count("glDrawArrays", GL10.GL_LINES, 0, 2));
            assertEquals("show=" + show, expect[show][1], gl.count("glDrawArrays", GL10.GL_LINE_LOOP, 0, 32));
            controller.pause();
        }
    }
}
