/*
 * Draws bitmaps that may be larger than one texture by splitting them into a grid of tiles, each
 * with its own GL texture, texture coordinates and precomputed model-view matrix. Every sprite
 * registers itself in a static list. updateAllSprite walks that list with a GL handle, deleting
 * the textures of sprites flagged by recycle and recomputing tile data for the rest. setDest
 * stores the destination rectangle and angle and rebuilds the tile data at once, and draw loads
 * each stored matrix and draws the shared quad. After deleteTextures, update and draw do nothing.
 */
package com.daldevan.opengl;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.Matrix;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class Sprite extends OpenGLBase {
    private class SpriteData {
        public int p_texture;
        public FloatBuffer uv;
        public FloatBuffer matrix;
    }
    private static ArrayList<Sprite> sprite_list = new ArrayList<Sprite>();
    public static void updateAllSprite(GL10 gl) {
        int len = sprite_list.size();
        // Walking backward keeps the indices of unvisited entries valid when one is removed.
        for (int i=len-1; i>=0; i--) {
            Sprite s = sprite_list.get(i);
            if (s.remove) {
                s.deleteTextures(gl);
                sprite_list.remove(i);
            } else {
                s.updateSpriteData();
            }
        }
    }

    protected boolean remove = false;
    private SpriteData spdata[];
    private float x, y;
    private float w, h;
    private float rotate;
    private int tw, th;

    public Sprite(Bitmap bmp) {
        // Texture ids come back one per tile, in the row-major order that updateSpriteData reads
        // with the index sy*sxc+sx.
        init(VpxConv.texImage2D(bmp));
        tw = bmp.getWidth();
        th = bmp.getHeight();
        setDest(0, 0, tw, th);
    }
    public Sprite(int texids[], int width, int height) {
        // w and h stay 0 here, so the tiles draw at zero size until setDest is called.
        init(texids);
        tw = width;
        th = height;
    }
    public void recycle() {
        // This only flags the sprite; its textures are freed later by updateAllSprite, which
        // receives a GL handle.
        remove = true;
    }
    public void deleteTextures(GL10 gl) {
        int len = spdata.length;
        int tex[] = new int[len];
        for (int i=0; i<len; i++) {
            tex[i] = spdata[i].p_texture;
        }
        gl.glDeleteTextures(len, tex, 0);
        spdata = null;
    }
    private void init(int texids[]) {
        sprite_list.add(this);
        int len = texids.length;
        spdata = new SpriteData[len];
        for (int i=0; i<len; i++) {
            spdata[i] = new SpriteData();
            spdata[i].p_texture = texids[i];
            spdata[i].uv = createFloatBuffer(8);
            spdata[i].matrix = createFloatBuffer(16);
        }
    }

    public int getWidth() {
        return tw;
    }
    public int getHeight() {
        return th;
    }
    public void setDest(int dx, int dy, int dw, int dh) {
        setDest(dx, dy, dw, dh, 0);
    }
    public void setDest(Rect rect) {
        setDest(rect, 0);
    }
    public void setDest(Rect rect, float degree) {
        setDest(rect.left, rect.top, rect.width(), rect.height(), degree);
    }
    public void setDest(int dx, int dy, int dw, int dh, float degree) {
        x = dx; y = dy;
        w = dw; h = dh;
        // The angle is negated so that positive degrees turn clockwise on screen.
        rotate = -degree;
        updateSpriteData();
    }
    private void setMatrix(FloatBuffer fb, float dest_w, float dest_h, float shift_x, float shift_y) {
        float[] m = new float[16];
        float sw = dest_w/scw;
        float sh = dest_h/sch;
        float sx = x/scw*2;
        float sy = y/sch*2;
        Matrix.setIdentityM(m, 0);
        // This is the same transform as OpenGLBase.drawTexture, built on the CPU. The tile shift
        // is applied after the rotation, so all tiles turn together around the sprite's top-left
        // corner.
        Matrix.translateM(m, 0, -1+sx, 1-sy, 0);
        if (rotate!=0) {
            Matrix.scaleM(m, 0, 1/aspect, 1, 1);
            Matrix.rotateM(m, 0, rotate, 0, 0, 1);
            Matrix.scaleM(m, 0, aspect, 1, 1);
        }
        sx = shift_x/scw*2;
        Matrix.translateM(m, 0, sx, -(shift_y/sch*2), 0);
        Matrix.scaleM(m, 0, sw*2, sh*2, 1);
        fb.put(m);
        fb.position(0);
    }
    // The image is split into tiles of at most GLTEX_MAX pixels per side.
    public void updateSpriteData() { if (spdata!=null) {
        // rate_x scales source pixels to destination pixels. With tw=1500 and w=750 the rate is
        // 0.5 and there are two columns: the first tile is 1024 source pixels drawn 512 wide, and
        // the last is 1500%1024=476 drawn 238 wide at x offset 512.
        float rate_x = w/tw;
        float step_x = GLTEX_MAX*rate_x;
        float yy = 0;
        float rate_y = h/th;
        float step_y = GLTEX_MAX*rate_y;
        int sxc = tw/GLTEX_MAX+1;
        int syc = th/GLTEX_MAX+1;
        for (int sy=0; sy<syc; sy++) {
            float xx = 0;
            int soh = (sy==syc-1)? (th%GLTEX_MAX): GLTEX_MAX;
            float tlh = soh*rate_y;
            for (int sx=0; sx<sxc; sx++) {
                int sow = (sx==sxc-1)? (tw%GLTEX_MAX): GLTEX_MAX;
                float tlw = sow*rate_x;
                SpriteData sd = spdata[sy*sxc+sx];
                // The five-argument setTextureArea assumes each tile's texture is the power-of-two
                // size of its pixel area, so a 476-wide tile uses u up to 476/512.
                setTextureArea(sd.uv, 0, 0, sow, soh);
                setMatrix(sd.matrix, tlw, tlh, xx, yy);
                xx+=step_x;
            }
            yy+=step_y;
        }
    } }
    public void draw(GL10 gl) { if (spdata!=null) {
        // Opaque white keeps a color left by earlier drawing from tinting the tiles. Shape turns
        // texturing off and points GL at its own vertices.
        gl.glColor4f(1, 1, 1, 1);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, quad);
        int len = spdata.length;
        for (int i=0; i<len; i++) {
            SpriteData sp = spdata[i];
            gl.glBindTexture(GL10.GL_TEXTURE_2D, sp.p_texture);
            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, sp.uv);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            // The stored matrix replaces the current one outright, so no earlier transform carries
            // into a tile.
            gl.glLoadMatrixf(sp.matrix);
            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        }
    } }
    public static void clipRect(GL10 gl, int left, int top, int width, int height) {
        gl.glEnable(GL10.GL_SCISSOR_TEST);
        // GL scissor boxes start at the bottom-left, so top is flipped: sch=480, top=100 and
        // height=50 give a box starting at y 330.
        gl.glScissor(left, sch-top-height, width, height);
    }
    public static void resetClip(GL10 gl) {
        gl.glDisable(GL10.GL_SCISSOR_TEST);
    }
}
