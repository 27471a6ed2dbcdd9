/*
 * GL surface that is also its own renderer. While the activity is active it clears to grey and
 * lets the TouchScreen draw. On each surface change it resets GL state and builds a new
 * TouchScreen that connects.
 */
package com.daldevan.winmultitouch;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.daldevan.opengl.OpenGLBase;
import com.daldevan.opengl.Sprite;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GLTouchView extends GLSurfaceView implements GLSurfaceView.Renderer {
	public TouchScreen touchsc=null;
	private MainActivity ma;
	public GLTouchView(Context c){
		super(c);
		ma = (MainActivity)c;
	}
	@Override
	public void onDrawFrame(GL10 gl) {
		if (ma.active){
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glClearColor(0.7f, 0.7f, 0.7f, 1.0f);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			if (touchsc!=null){
				touchsc.draw(gl);
			}
		}
	}
	/**
	 * Any old screen is disposed before it is replaced; the height passed leaves out the
	 * activity's adheight strip, so 800 minus 50 gives 750.
	 */
	public void createScreen(int w,int h){
		if(touchsc!=null){
			touchsc.disposeScreen();
		}
		touchsc = new TouchScreen(ma);
		touchsc.initScreen(w, h-ma.adheight);
		touchsc.connect(TouchScreen.ACT_CONNECT,null);
	}
	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		// Nothing is set up while paused, so no screen is created then.
		if (ma.active){
			OpenGLBase.setScreenSize(w,h);
			Sprite.updateAllSprite(gl);
		    gl.glViewport(0, 0, w, h);
		    gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glVertexPointer(3, GL10.GL_FLOAT, 0, OpenGLBase.quad);
			// blending
			gl.glEnable(GL10.GL_BLEND);
			gl.glEnable(GL10.GL_ALPHA);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			createScreen(w, h);
		}
	}
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}
}
