/*
 * Drives VpxConv and the GL drawing classes on a started MainActivity and checks their calls
 * through RecordingGL. Noise decodes to null, and an encoded picture decodes to a Sprite drawn as
 * two quads. Shapes drawn in between keep their own colour and vertex state, and text draws a quad
 * only for the characters it holds.
 */
package com.daldevan.winmultitouch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.daldevan.opengl.Shape;
import com.daldevan.opengl.Sprite;
import com.daldevan.opengl.Text;
import com.daldevan.opengl.VpxConv;
import com.daldevan.server.PcServer;

import org.junit.Test;

import java.nio.FloatBuffer;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/** libvpxconv through VpxConv, as Capture and the GL helpers use it on a started MainActivity. */
public class VpxConvTest extends PanelBase {
    /**
     * The unit quad as four x, y, z vertices: (0,0), (0,-1), (1,0), (1,-1).
     */
    private static final float[] QUAD = { 0, 0, 0, 0, -1, 0, 1, 0, 0, 1, -1, 0 };

    /** The vertices that the last glVertexPointer handed GL. */
    private float[] vertices() {
        // Argument 3 of glVertexPointer is its buffer. duplicate reads it without moving the
        // recorded buffer's position.
        FloatBuffer fb = ((FloatBuffer) gl.last("glVertexPointer")[3]).duplicate();
        float[] v = new float[fb.remaining()];
        fb.get(v);
        return v;
    }

    private static void fill(VpxConv conv, boolean first, byte[] frame) {
        // Copies the frame into the buffer that updateBuffer returns for that length.
        System.arraycopy(frame, 0, conv.updateBuffer(frame.length, first), 0, frame.length);
    }

    @Test
    public void aVp8FrameDecodesIntoTheFirstSetsSpriteInTwoTilesAndNoiseGivesNull() throws Exception {
        open();
        int w = 1100, h = 64;
        // A 4:2:0 layout: 1100 × 64 = 70400 luma bytes in a horizontal ramp, plus two 550 × 32
        // chroma planes of 128, for 105600 bytes in all.
        byte[] picture = new byte[w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2)];
        for (int i = 0; i < picture.length; i++) picture[i] = (byte) (i < w * h ? i % w : 128);
        VpxConv conv = new VpxConv(ma);
        conv.init(w, h);
        byte[] noise = new byte[4000];
        new Random(1).nextBytes(noise);
        fill(conv, true, noise);
        assertNull(conv.decode(true));

        fill(conv, true, PcServer.encode(picture, w, h));
        Sprite sprite = conv.decode(true);
        assertNotNull(sprite);
        assertNull(conv.decode(false));
        sprite.setDest(0, 0, 800, 48);
        sprite.draw(gl.gl);
        // The 1100-wide picture is drawn as two textured quads.
        assertEquals(2, gl.count("glDrawArrays", GL10.GL_TRIANGLE_STRIP, 0, 4));
        // A red circle in between: its own colour, no texture coordinates for its 32 vertices,
        // and the sprite after it is textured again on the unit quad.
        Shape circle = new Shape(0, 0, 0);
        circle.setColor(255, 255, 0, 0);
        circle.drawCircle(gl.gl, 400, 240, 50);
        // 255 maps to 1f, so the circle's colour call is glColor4f(1, 0, 0, 1).
        assertEquals(1, gl.count("glColor4f", 1f, 0f, 0f, 1f));
        assertEquals(1, gl.count("glDisableClientState", GL10.GL_TEXTURE_COORD_ARRAY));
        int textured = gl.count("glEnable", GL10.GL_TEXTURE_2D);
        sprite.draw(gl.gl);
        assertTrue(gl.count("glEnable", GL10.GL_TEXTURE_2D) > textured);
        assertArrayEquals(QUAD, vertices(), 0);
        conv.destroy();
    }

    @Test
    public void textDrawsAQuadForEachCharacterItHolds() throws Exception {
        open();
        FutureTask<Text> build = new FutureTask<>(() -> new Text("abc", 20, Color.WHITE, true));
        // The Text is built through ma.glEvent, and get waits up to 5 s for it.
        ma.glEvent(build);
        Shape line = new Shape(0, 0, 0);
        line.drawLine(gl.gl, 0, 0, 100, 100);
        build.get(5, TimeUnit.SECONDS).draw(gl.gl, "abxc", 10, 10, 0);
        // x is not among the characters the Text holds, so only a, b and c get quads.
        assertEquals(3, gl.count("glDrawArrays", GL10.GL_TRIANGLE_STRIP, 0, 4));
        // Not the line's two vertices, and not tinted by its black.
        assertArrayEquals(QUAD, vertices(), 0);
        assertEquals(3, gl.count("glColor4f", 1f, 1f, 1f, 1f));
    }
}
