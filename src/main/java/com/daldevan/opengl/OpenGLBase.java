/*
 * Shared drawing support for the GL ES 1.0 classes here. It holds the static screen size and
 * aspect that every subclass uses to turn pixel coordinates into clip space, a shared unit quad,
 * direct float buffers, and helpers that compute texture coordinates and draw one textured
 * rectangle. setScreenSize must run before any conversion, because every pixel-to-clip step
 * divides by scw or sch.
 */
package com.daldevan.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class OpenGLBase {
    protected static final int GLTEX_MAX = 1024;
    protected static int scw;
    protected static int sch;
    protected static float aspect;
    /**
     * The unit quad, top-left at the origin, that sprites and text draw as a four-vertex triangle
     * strip. Each of them points GL at it, since Shape points GL at its own vertices. GLTouchView
     * sets it up when the surface changes.
     */
    public static final FloatBuffer quad;
    static {
        float v[] = { 0,0,0,  0,-1,0,  1,0,0,  1,-1,0 };
        quad = ByteBuffer.allocateDirect(v.length*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(v);
        quad.position(0);
    }
    public static void setScreenSize(int sw, int sh) {
        scw = sw;
        sch = sh;
        // This is float division, so a zero height gives infinity rather than an exception.
        aspect = (float)scw/sch;
    }
    protected FloatBuffer createFloatBuffer(int size) {
        ByteBuffer bb = ByteBuffer.allocateDirect(size*4);
        bb.order(ByteOrder.nativeOrder());
        return bb.asFloatBuffer();
    }
    // Smallest power of two not below n.
    protected int getTextureSize(int n) {
        int m;
        // For example, n=300 gives 512, and any n of 1 or less gives 1.
        for (m=1; m<n; m<<=1);
        return m;
    }
    protected void setTextureArea(FloatBuffer fb, int src_x, int src_y, int src_w, int src_h) {
        // The texture is taken to be the power-of-two size of the source area, so src 0,0,100,50
        // yields u up to 100/128 and v up to 50/64.
        setTextureArea(
            fb,
            getTextureSize(src_w), getTextureSize(src_h),
            src_x, src_y, src_w, src_h
        );
    }
    protected void setTextureArea(FloatBuffer fb, int tex_w, int tex_h, int src_x, int src_y, int src_w, int src_h) {
        float tl = (float)src_x/tex_w;
        float tt = (float)src_y/tex_h;
        float tr = (float)(src_x+src_w)/tex_w;
        float tb = (float)(src_y+src_h)/tex_h;
        // The order top-left, bottom-left, top-right, bottom-right matches the quad's vertex
        // order, so the image is drawn upright.
        float uv[] = {
            tl,tt,  tl,tb,  tr,tt,  tr,tb
        };
        // fb needs room for eight floats at its current position; it is rewound after the put so
        // that drawing reads from the start.
        fb.put(uv);
        fb.position(0);
    }
    protected void drawTexture(GL10 gl, int texid, FloatBuffer uv, int x, int y, int w, int h, int r, int tile_x, int tile_y) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texid);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, uv);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        // Opaque white keeps a Shape's color from tinting the texture.
        gl.glColor4f(1, 1, 1, 1);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quad);

        // Clip space spans 2 units across the screen, so pixels convert by /scw*2; sw and sh are
        // half of that and are doubled at the scale. With x=400 on an 800-wide screen, sx=1, so
        // the translate lands at clip x 0.
        float sw = (float)w/scw;
        float sh = (float)h/sch;
        float sx = (float)x/scw*2;
        float sy = (float)y/sch*2;
        gl.glLoadIdentity();
        gl.glTranslatef(-1+sx, 1-sy, 0);
        // Scaling x by 1/aspect around the rotation makes it turn in square pixel units instead of
        // stretched clip units. The angle is negated because screen y grows downward, and the
        // pivot is the rectangle's top-left corner.
        if (r!=0) {
            gl.glScalef(1/aspect, 1, 1);
            gl.glRotatef(-r, 0, 0, 1);
            gl.glScalef(sw*aspect*2, sh*2, 1);
        } else {
            gl.glScalef(sw*2, sh*2, 1);
        }
        if (tile_x!=0 || tile_y!=0) {
            // This reduces to tile_x/w quad widths, which is a shift of tile_x pixels along the
            // rectangle's own, possibly rotated, x axis. For example, w=16 and tile_x=32 move it
            // two widths right.
            sx = tile_x/sw/2/scw*2;
            sy = tile_y/sh/2/sch*2;
            gl.glTranslatef(sx, -sy, 0);
        }
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }
}
