/*
 * Runs screen streaming (show 3) against PcServer, then against a bare ServerSocket that plays the
 * PC by hand. It checks the frame size the app asks for and that a frame gets drawn. It also
 * checks how the read loop treats an empty frame and an oversized length.
 */
package com.daldevan.winmultitouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/** Screen streaming (show=3) through MainActivity, Capture and libvpxconv. */
public class StreamingTest extends PanelBase {
    @Test
    public void streamedFramesOfTheBoxAndRegionAreDrawnHalvedInLowres() throws Exception {
        for (boolean lowres : new boolean[] { false, true }) {
            start(4, settings().putInt("show", 3).putBoolean("lowres", lowres));
            assertEquals("screen: stream=1", await("screen").substring(0, 16));
            // lowres halves the 800x480 panel to 400x240. The region is the whole 1600x960 PC
            // screen either way.
            assertEquals(lowres ? "frame: 400x240 region 0,0 1600x960" : "frame: 800x480 region 0,0 1600x960", await("frame"));
            // Draws up to 100 frames, 50 ms apart, until the decoded frame shows as one textured
            // quad.
            for (int i = 0; i < 100 && gl.count("glDrawArrays", GL10.GL_TRIANGLE_STRIP, 0, 4) == 0; i++) {
                Thread.sleep(50);
                gv.onDrawFrame(gl.gl);
            }
            assertEquals(1, gl.count("glDrawArrays", GL10.GL_TRIANGLE_STRIP, 0, 4));
            // Closes this round's server and pauses the activity before start runs again.
            stop();
            gl.clear();
        }
    }

    private final List<Socket> links = new ArrayList<>();

    /** Plays the PC: accepts the app, answers its screen request with streaming and gives back that link. */
    private Socket screenLink(ServerSocket pc) throws Exception {
        // A link whose fifth byte is 0 gets one byte 1 back, and the next link is accepted. A link
        // whose sixth byte is 1 has four more bytes read, gets the fixed five-byte answer and is
        // returned. Any other link stays open and is skipped.
        while (true) {
            Socket s = pc.accept();
            links.add(s);
            DataInputStream in = new DataInputStream(s.getInputStream());
            in.readFully(new byte[4]);
            if (in.read() == 0) {
                s.getOutputStream().write(1);
            } else if (in.read() == 1) {
                in.readFully(new byte[4]);
                s.getOutputStream().write(new byte[] { 1, 0x40, 0x06, (byte) 0xC0, 0x03 });
                return s;
            }
        }
    }

    @Test
    public void anEmptyFrameWaitsAndABadLengthEndsTheLoopThenAutoretryAsksAgain() throws Exception {
        try (ServerSocket pc = new ServerSocket(0)) {
            settings().putInt("show", 3).putBoolean("autoretry", true)
                    .putString("connect1", "1 127.0.0.1 " + pc.getLocalPort()).commit();
            open();
            Socket link = screenLink(pc);
            DataInputStream in = new DataInputStream(link.getInputStream());
            DataOutputStream out = new DataOutputStream(link.getOutputStream());
            out.write(0);
            in.readFully(new byte[12]);
            // After a zero length, the app's next 12 bytes must come at least 500 ms later.
            out.writeInt(0);
            long t = System.currentTimeMillis();
            out.write(0);
            in.readFully(new byte[12]);
            assertTrue(System.currentTimeMillis() - t >= 500);

            // DataOutputStream writes big-endian, so reversing sends 21 MiB as little-endian
            // bytes. The app closes the link on that length, and autoretry asks for the screen
            // again a second or more later.
            out.writeInt(Integer.reverseBytes(21 * 1024 * 1024));
            t = System.currentTimeMillis();
            assertEquals(-1, in.read());
            screenLink(pc);
            assertTrue(System.currentTimeMillis() - t >= 1000);
        } finally {
            for (Socket s : links) s.close();
        }
    }
}
