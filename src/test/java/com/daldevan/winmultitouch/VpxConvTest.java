package com.daldevan.winmultitouch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import com.daldevan.opengl.Sprite;
import com.daldevan.opengl.Text;
import com.daldevan.opengl.VpxConv;
import com.daldevan.server.PcServer;

import org.junit.Test;

import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

/** libvpxconv through VpxConv, as Capture and the GL helpers use it on a started MainActivity. */
public class VpxConvTest extends PanelBase {
    private static void fill(VpxConv conv, boolean first, byte[] frame) {
        System.arraycopy(frame, 0, conv.updateBuffer(frame.length, first), 0, frame.length);
    }

    @Test
    public void aVp8FrameDecodesIntoTheFirstSetsSpriteInTwoTilesAndNoiseGivesNull() throws Exception {
        open();
        int w = 1100, h = 64;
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
        assertEquals(2, gl.count("glDrawArrays", GL10.GL_TRIANGLE_STRIP, 0, 4));
        conv.destroy();
    }

    @Test
    public void textDrawsAQuadForEachCharacterItHolds() throws Exception {
        open();
        FutureTask<Text> build = new FutureTask<>(() -> new Text("abc", 20, Color.WHITE, true));
        ma.glEvent(build);
        build.get(5, TimeUnit.SECONDS).draw(gl.gl, "abxc", 10, 10, 0);
        assertEquals(3, gl.count("glDrawArrays", GL10.GL_TRIANGLE_STRIP, 0, 4));
    }
}
