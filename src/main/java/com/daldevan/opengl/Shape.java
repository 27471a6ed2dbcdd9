/*
 * Draws untextured lines and circle outlines in one solid color, from pixel coordinates offset by
 * a fixed shift and optionally rotated about the screen's top-left corner. Each draw builds a
 * fresh direct vertex buffer in clip units measured from the top-left, translates the origin
 * there, and sets GL's current color from the stored color buffer.
 */
package com.daldevan.opengl;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Shape extends OpenGLBase {
    private static final int CIRCLE_EDGE = 32;
    private FloatBuffer color;
    private int rotate;
    float sx, sy;
    public Shape(int shift_x, int shift_y, int rotate) {
        // The angle is negated, like Sprite's, so that positive values turn clockwise on a y-down
        // screen.
        this.rotate = -rotate;
        sx = shift_x;
        sy = shift_y;
        // The default color is opaque black.
        setColor(255, 0, 0, 0);
    }
    /**
     * Argument order is alpha first. Each 0..255 value maps to 0..1. Only two RGBA entries are
     * stored; drawing sets the first as the current color.
     */
    public void setColor(int a, int r, int g, int b) {
        float fa = a/255.0f;
        float fr = r/255.0f;
        float fg = g/255.0f;
        float fb = b/255.0f;
        float colors[] = {
            fr, fg, fb, fa, fr, fg, fb, fa
        };
        ByteBuffer bb = ByteBuffer.allocateDirect(colors.length*4);
        bb.order(ByteOrder.nativeOrder());
        color = bb.asFloatBuffer();
        color.put(colors);
        color.position(0);
    }
    public void drawLine(GL10 gl, float x1, float y1, float x2, float y2) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glLoadIdentity();
        // Coordinates are clip units measured from the top-left corner, and y is negated because
        // clip y grows upward. With scw=800, x1=400 and no shift, the point sits at 1, which the
        // translate below moves to 0.
        float positions[] = {
            (x1+sx)/scw*2, -(y1+sy)/sch*2, 0,
            (x2+sx)/scw*2, -(y2+sy)/sch*2, 0,
        };
        ByteBuffer bb = ByteBuffer.allocateDirect(positions.length*4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(positions);
        fb.position(0);
        gl.glLoadIdentity();
        gl.glTranslatef(-1, 1, 0);
        // The rotation pivots around the screen's top-left corner, which is the origin after the
        // translate, with the same aspect correction as OpenGLBase.drawTexture.
        if (rotate!=0) {
            gl.glScalef(1/aspect, 1, 1);
            gl.glRotatef(rotate, 0, 0, 1);
            gl.glScalef(aspect, 1, 1);
        }
        gl.glColor4f(color.get(0), color.get(1), color.get(2), color.get(3));
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fb);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDrawArrays(GL10.GL_LINES, 0, 2);
    }
    public void drawCircle(GL10 gl, float x, float y, float r) {
        gl.glDisable(GL10.GL_TEXTURE_2D);
        // A sprite's texture coordinates hold four vertices, not CIRCLE_EDGE.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glLoadIdentity();
        float xx = (x+sx)/scw*2;
        float yy = -(y+sy)/sch*2;
        // Separate x and y radii keep the outline round on a non-square screen: r=10 on an 800x480
        // screen gives rx 0.025 and ry about 0.042.
        float rx = r/scw*2;
        float ry = r/sch*2;
        float positions[] = new float[CIRCLE_EDGE*3];
        float rot = 0;
        // The points are evenly spaced, and GL_LINE_LOOP joins the last one back to the first, so
        // no closing vertex is stored.
        float rstep = (float)Math.PI*2/CIRCLE_EDGE;
        for (int i=0; i<CIRCLE_EDGE; i++) {
            int j = i*3;
            positions[j+0] = (float)Math.cos(rot)*rx+xx;
            positions[j+1] = (float)Math.sin(rot)*ry+yy;
            positions[j+2] = 0;
            rot+=rstep;
        }
        ByteBuffer bb = ByteBuffer.allocateDirect(positions.length*4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(positions);
        fb.position(0);
        gl.glLoadIdentity();
        gl.glTranslatef(-1, 1, 0);
        gl.glColor4f(color.get(0), color.get(1), color.get(2), color.get(3));
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, fb);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDrawArrays(GL10.GL_LINE_LOOP, 0, CIRCLE_EDGE);
    }
}
