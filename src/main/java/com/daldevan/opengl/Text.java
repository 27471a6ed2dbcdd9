/*
 * Builds a one-row texture atlas that holds each character of a given string in an equal-width
 * cell, then draws other strings from it one character at a time through OpenGLBase.drawTexture.
 * txtpos maps each character code to its cell, and characters not in the atlas are skipped.
 */
package com.daldevan.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.SparseArray;

import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Text extends OpenGLBase {
    private SparseArray<Integer> txtpos;
    private FloatBuffer uv;
    private int texid, cwidth, twidth, cheight, theight;
    public Text(String str, int height, int color, boolean antialias) {
        char[] chars = str.toCharArray();
        Paint p = new Paint();
        p.setTextSize(height);
        p.setColor(color);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(antialias);
        p.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = p.getFontMetrics();
        txtpos = new SparseArray<Integer>();
        int len = chars.length;
        float m = 0;
        for (int i=0; i<len; i++) {
            m = Math.max(m, p.measureText(chars, i, 1));
            // A repeated character maps to its later cell.
            txtpos.append(chars[i], i);
        }
        cwidth = (int)(0.5f+m);
        twidth = getTextureSize(cwidth*len);
        cheight = height;
        theight = getTextureSize(cheight);
        Bitmap bmp = Bitmap.createBitmap(cwidth*len, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        // ascent is negative, so this centers the glyph box vertically: height 32, ascent -30 and
        // descent 8 give a baseline at 27.
        float cy = (cheight-(fm.ascent+fm.descent))/2;
        for (int i=0; i<len; i++) {
            // Center alignment puts each glyph in the middle of its cell, and the cell width is
            // the widest glyph, rounded.
            c.drawText(chars, i, 1, cwidth*i+cwidth/2, cy, p);
        }
        texid = VpxConv.texImage2D(bmp)[0];
        uv = createFloatBuffer(8);
        bmp.recycle();
    }
    public void draw(GL10 gl, String str, int x, int y, int r) {
        int len = str.length();
        int chrpos = 0;
        for (int i=0; i<len; i++) {
            int c = str.charAt(i);
            if (txtpos.indexOfKey(c)<0) continue;
            chrpos = txtpos.get(c);
            setTextureArea(uv, twidth, theight, chrpos*cwidth, 0, cwidth, cheight);
            // tile_x advances with the string index even past skipped characters, so each skipped
            // character leaves a cell-sized gap.
            drawTexture(gl, texid, uv, x, y, cwidth, cheight, r, i*cwidth, 0);
        }
    }
}
