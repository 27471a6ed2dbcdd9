/*
 * Java side of a native decoder that writes frames into GL textures. init creates the native
 * decoder and two Sprites wrapping its texture sets, running on the GL thread through
 * MainActivity.glEvent and waiting for the result. decode likewise runs decodeFrame there and
 * returns the Sprite for the chosen set when the call reports success. handle is 0 whenever no
 * decoder exists, and destroy releases it.
 */
package com.daldevan.opengl;

import android.graphics.Bitmap;
import android.util.Log;

import com.daldevan.winmultitouch.MainActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class VpxConv {
    static {
        System.loadLibrary("vpxconv");
    }
    private class DecodeCall implements Callable<Boolean> {
        public boolean first;
        public Boolean call() {
            return decodeFrame(handle, first);
        }
    }
    private MainActivity ma;
    private long handle;
    /**
     * Index 0 wraps the textures for first=true, and index 1 wraps those for first=false.
     */
    private Sprite[] sprite = new Sprite[2];
    private DecodeCall deccall = new DecodeCall();
    public VpxConv(MainActivity ma) {
        this.ma = ma;
    }
    // The decoder and its textures are created on the GL thread.
    public void init(int width, int height) throws Exception { destroy();
        final int w = width;
        final int h = height;
        FutureTask<Long> task = new FutureTask<Long>(
            new Callable<Long>() { public Long call() {
                long handle = initDecode(w, h);
                sprite[0] = new Sprite(getTextureIDs(handle, true), w, h);
                sprite[1] = new Sprite(getTextureIDs(handle, false), w, h);
                return handle;
            } }
        );
        ma.glEvent(task);
        handle = task.get();
    }
    public void setDrawRegion(int left, int top, int width, int height) {
        // init must have run first, because the sprite entries are null before then.
        sprite[0].setDest(left, top, width, height);
        sprite[1].setDest(left, top, width, height);
    }
    public byte[] updateBuffer(int buflen, boolean first) {
        return updateBuffer(handle, first, buflen);
    }
    public Sprite decode(boolean first) {
        Sprite sprite;
        try {
            // Before init or after destroy there is no decoder, so null is returned without
            // touching GL.
            if (handle==0) {
                sprite = null;
            } else {
                deccall.first = first;
                FutureTask<Boolean> dectask = new FutureTask<Boolean>(deccall);
                ma.glEvent(dectask);
                boolean res = dectask.get();
                sprite = (res)? this.sprite[(first)? 0: 1]: null;
            }
        } catch (Exception e) {
            Log.e("Cap", e.getMessage());
            sprite = null;
        }
        return sprite;
    }
    public void destroy() {
        if (handle!=0) { destroyDecode(handle); handle = 0;
        }
    }
    public static native int[] texImage2D(Bitmap bmp);
    protected native long initDecode(int width, int height);
    protected native byte[] updateBuffer(long handle, boolean first, int buflen);
    protected native boolean decodeFrame(long handle, boolean first);
    protected native void destroyDecode(long handle);
    protected native int[] getTextureIDs(long handle, boolean first);
}
