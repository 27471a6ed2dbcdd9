/*
 * Decodes the buffer chosen by first, which Capture sets before each run, and passes any sprite it
 * gets to the TouchScreen.
 */
package com.daldevan.winmultitouch;

import com.daldevan.opengl.Sprite;
import com.daldevan.opengl.VpxConv;

class ConvertThread implements Runnable{
	private TouchScreen sp;
	private VpxConv conv;
	public boolean first;
	public ConvertThread(TouchScreen parent,VpxConv cv){
		sp = parent;
		conv = cv;
	}
	@Override
	public void run() {
		/*decode on worker thread*/
		Sprite sprite = conv.decode(first);
		if (sprite!=null){
			sp.updateSprite(sprite);
		}
	}
}
