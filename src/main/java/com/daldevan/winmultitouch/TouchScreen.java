/*
 * Maps finger touches on the phone onto pixel positions of a remote screen and passes them to a
 * touch queue, while drawing a grid, a centre marker or a captured image of that screen with
 * OpenGL. updateSetting copies saved preferences into static fields that every instance reads. A
 * link with id 0 first registers and gets a device id, then ACT_SCREEN asks for the remote screen.
 * The size in the reply goes to the five-argument initScreen, which fits the drawing box to that
 * aspect ratio and sets the scale and margins that draw and getRelativePosition share.
 * initScreen(wdt, hgt) must run first, because the five-argument form shrinks the box it leaves.
 */
package com.daldevan.winmultitouch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.PointF;
import android.preference.PreferenceManager;
import android.util.Log;

import com.daldevan.opengl.Shape;
import com.daldevan.opengl.Sprite;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public class TouchScreen implements NetworkSocketEvent {
	
	/**
	 * Bytes that writeHeader puts at the start of every link, ahead of the marker byte and the
	 * device id.
	 */
	private static byte[]	header = "WCS".getBytes();
	
	public static final int SHOW_NONE = 0;
	public static final int SHOW_CIRCLE = 1;
	public static final int SHOW_GRID = 2;
	public static final int SHOW_CAPTURE = 3;
	
	/**
	 * Action codes; the chosen one is written as one byte after the header.
	 */
	public static final int ACT_CONNECT = 0;
	public static final int ACT_SCREEN = 1;
	public static final int ACT_INPUT = 2;
	public static final int ACT_DISCONNECT = 3;

	/**
	 * Never sent as its own byte: connect turns it into ACT_CONNECT while no id is held, and
	 * onConnectionSuccess sends ACT_DISCONNECT in its place.
	 */
	public static final int ACT_RECONNECT = 9999;

	public static final int UPDATE_NONE = 0;
	public static final int UPDATE_SETTING = 1;
	public static final int UPDATE_RELOAD = 2;
	public static final int UPDATE_SCREEN_RECONNECT = 4;
	
	public MainActivity	mact;
	
	/**
	 * Binds an Android pointer id to a slot; the slot index 0 to 9, not the pointer id, is what
	 * the queue receives.
	 */
	private class CaughtKey {
		public int id;
		public Point pt;
		public CaughtKey(int keyId, Point point){
			id = keyId;
			pt = point;
		}
	}
	
	private Capture cap;
	/**
	 * Drawing box in view pixels; draw clips to it and the Shape origin sits at its top-left
	 * corner.
	 */
	private int showtype = SHOW_GRID;
	private int	left;
	private int	top;
	private int	width;
	private int	height;
	// The area that initScreen(wdt, hgt) was given, before the box was fitted into it.
	private int	view_width;
	private int	view_height;
	
	/**
	 * Remote screen size. It stays 0 until a screen reply arrives, and draw skips the grid while
	 * it is 0.
	 */
	public int sc_width;
	public int sc_height;
	/**
	 * Remote coordinate shown at the box origin; initScreen resets it to 0 and getRelativePosition
	 * adds it.
	 */
	public int sc_pos_x;
	public int sc_pos_y;
	/**
	 * Remote pixels that fit in the box, capped to the remote size.
	 */
	public int dw_width;
	public int dw_height;

	/**
	 * Box pixels per remote pixel. vwidth and vheight are the remote size in box pixels, and
	 * show_pos_x/y are the margins when that is smaller than the box, else 0.
	 */
	private float scale;
	private float vwidth;
	private float vheight;
	private int show_pos_x;
	private int show_pos_y;
	
	private Sprite img = null;
	
	private CaughtKey[] caught_keys = new CaughtKey[10];
	private TouchQueue tque;
	
	/**
	 * Static settings shared by all instances, filled by updateSetting.
	 */
	public static int	sc_size;
	public static byte	sc_showtype;
	public static int	sc_quality;
	public static int	sc_refresh;
	public static boolean	sc_lowres;
	public static byte  sc_touchrange;
	public static byte  sc_filter;
	public static boolean	sc_autoretry;
	public static boolean	sc_winhome;

	private boolean paused = false;
	private int device_id = 0;
	/**
	 * Time of the last error toast; another one is suppressed for 15 seconds.
	 */
	private long lasterr = 0;
	/**
	 * Refresh seconds indexed by the stored "refresh" value, so it must be 0 to 4; the default
	 * index 2 gives 10.
	 */
	private static final byte[] refsec = { 1, 5, 10, 15, 30 };
	
	/**
	 * Keeps the low 16 bits and swaps the bytes, so a big-endian writer emits little-endian:
	 * 0x1234 becomes 0x3412. getInt16 gives the same bits, because the cast also drops the high
	 * bits.
	 */
	public static short getUInt16(int v){
		return Short.reverseBytes((short)(0xFFFF & v));
	}
	public static short getInt16(int v){
		return Short.reverseBytes((short)v);
	}
	
	public static void updateSetting(Context ctx){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		// The chosen slot number picks the address key; the default slot 1 reads "connect1".
		int cselect = pref.getInt("connect_sel", 1);
		
		String connect = pref.getString("connect" + cselect, "");
		NetworkSocket.setAddress(connect);
		
		sc_autoretry = pref.getBoolean("autoretry", false);
		sc_size = pref.getInt("scsize", 100);
		sc_showtype = (byte)pref.getInt("show", SHOW_GRID);
		sc_quality = (byte)pref.getInt("quality", 4);
		int ri = (byte)pref.getInt("refresh", 2);
		sc_refresh = refsec[ri];
		sc_lowres = pref.getBoolean("lowres", false);
		sc_touchrange = (byte)pref.getInt("touchrange", 0);
		sc_filter = (byte)pref.getInt("capfilter", 2);
		sc_winhome = pref.getBoolean("winhome", false);
	}
	
	public TouchScreen(MainActivity activity){
		mact = activity;
	}
	
	/**
	 * Stores the latest captured image and asks the activity to redraw.
	 */
	public void updateSprite(Sprite spt){
		img = spt;
		mact.redraw();
	}
	
	public void draw(GL10 gl){
		
		Shape line = new Shape(left,top,0);
		line.setColor(255, 255, 255, 255);
		Sprite.clipRect(gl, left, top,width,height);
		
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		
		if( showtype == SHOW_CAPTURE ){
			if( img != null ){
				img.draw(gl);
			}
		}
		// Needs a remote size and a scale; before the first screen reply only the black clear is
		// drawn.
		if( showtype != SHOW_NONE && showtype != SHOW_CAPTURE && sc_width != 0 && sc_height != 0 && scale != 0){
			// Grid spacing of 100 remote pixels; with scale 0.5 lines are 50 box pixels apart.
			float step = 100 * scale;
			float start_x,start_y,cx,cy;
			float end_x = width,end_y= height;
			if( show_pos_y == 0 ){
				if( showtype == SHOW_CIRCLE ){
					start_y = 0;
				}
				else {
					// Puts lines on multiples of 100 in remote space: sc_pos_y 30 and scale 0.5
					// give a first line at 35.
					start_y = (100 - (sc_pos_y % 100)) * scale;
				}
				end_y = height;
			}
			else {
				// With a vertical margin, the lines span only the scaled screen, from the margin
				// down by vheight.
				start_y = show_pos_y;
				end_y = start_y + vheight;
			}
			if( show_pos_x == 0 ){
				if( showtype == SHOW_CIRCLE ){
					start_x = 0;
				}
				else {
					start_x = (100 - (sc_pos_x % 100)) * scale;
				}
				end_x = width;
			}
			else {
				start_x = show_pos_x;
				end_x = start_x + vwidth;
			}
			if( showtype != SHOW_CIRCLE ){
				// Horizontal lines every step, then one closing line at end_y; the vertical pass
				// below mirrors this.
				for( float pos = start_y;pos < end_y;pos+=step ){
					if( show_pos_x == 0 ){
						line.drawLine(gl, 0, pos, width, pos);
					}
					else {
						line.drawLine(gl, start_x, pos, end_x, pos);
					}
				}
				if( show_pos_x == 0 ){
					line.drawLine(gl, 0, end_y, width, end_y);
				}
				else {
					line.drawLine(gl, start_x, end_y, end_x, end_y);
				}
				for( float pos = start_x;pos < end_x;pos+=step ){
					if( show_pos_y == 0 ){
						line.drawLine(gl, pos, 0, pos, height);
					}
					else {
						line.drawLine(gl, pos, start_y, pos, end_y);
					}
				}
				if( show_pos_y == 0 ){
					line.drawLine(gl, end_x, 0, end_x, height);
				}
				else {
					line.drawLine(gl, end_x, start_y, end_x, end_y);
				}
			}
			else {
				// Marker mode outlines the scaled screen only on the sides that have a margin.
				if( show_pos_x != 0 ){
					line.drawLine(gl, start_x, start_y, start_x, end_y);
					line.drawLine(gl, end_x, start_y, end_x, end_y);
				}
				if( show_pos_y != 0 ){
					line.drawLine(gl, start_x, start_y, end_x, start_y);
					line.drawLine(gl, start_x, end_y, end_x, end_y);
				}
				// Remote centre in box pixels: width 1920, sc_pos_x 0, scale 0.5, start_x 0 give
				// 480.
				cx = start_x + (sc_width / 2 - sc_pos_x) * scale;
				cy = start_y + (sc_height / 2 - sc_pos_y) * scale;
				if( cx > 0 && cx < width )
					line.drawLine(gl, cx, start_y, cx, end_y);
				if( cy > 0 && cy < height )
					line.drawLine(gl, start_x, cy, end_x, cy);
				line.drawCircle(gl, cx, cy, MainActivity.fivemmpxs);
			}
			Sprite.resetClip(gl);
		}
		else {
			Sprite.resetClip(gl);
		}
		
	}
	
	/**
	 * Centres a box of sc_size percent of the view: 80 percent of 1000x600 gives 800x480 at left
	 * 100, top 60. Zeroing the remote size hides the grid until a screen arrives.
	 */
	public void initScreen(int wdt, int hgt){
		view_width = wdt;
		view_height = hgt;
		sc_height = 0;
		sc_width = 0;
		width = sc_size * wdt / 100;
		height = sc_size * hgt / 100;
		left = (wdt - width) / 2;
		top = (hgt - height) / 2;
	}
	/**
	 * Shrinks the box to the remote aspect: a box of 800x480 and a 1920x1080 screen give a height
	 * of about 800/1.78, near 450, with top moved down by half the loss.
	 */
	public void initScreen(int scw,int sch,int stype,BufferedInputStream ips,BufferedOutputStream ops){
		showtype = stype;
		sc_height = sch;
		sc_width = scw;
		sc_pos_x = sc_pos_y = 0;
		
		int ow = width;
		int oh = height;
		
		float scrate = (float)scw / sch;
		float dwrate = (float)width / height;
		if( dwrate >= scrate ){
			width = (int)(height * scrate);
		}
		else {
			height = (int)(width / scrate);
		}
		// Odd sizes drop one pixel so both are even.
		width -= width % 2;
		height -= height % 2;
		
		left += (ow - width) / 2; 
		top += (oh - height) / 2; 
		
		// The box now matches the aspect, so both ratios are nearly equal; the smaller keeps the
		// whole screen inside it.
		scale = Math.min((float)width / sc_width,(float)height / sc_height );
		
		adjustScale();
		
		tque = new TouchQueue(this);
		img = null;
		// Any earlier capture is disposed before the mode is chosen.
		if(cap != null){
			cap.dispose();
			cap = null;
		}
		if( stype != SHOW_CAPTURE ){
			mact.draw();
		}
		else {
			// In capture mode the link's streams go to Capture together with the box geometry.
			cap = new Capture(this,left,top,width,height);
			cap.updateSize(width, height, (int)vwidth, (int)vheight);
			cap.start(ips,ops);
		}
	}
	/**
	 * The ACT_DISCONNECT goes through connect, so it is sent only while not paused.
	 */
	public void disposeScreen(){
		sc_width = sc_height = 0;
		if(cap != null){
			cap.dispose();
			cap = null;
		}
		if( tque != null ){
			tque.dispose();
		}
		connect(ACT_DISCONNECT,null);
	}
	/**
	 * Screen 1920x1080 at scale 0.4 in an 800x450 box gives vwidth 768, a side margin of 16, and
	 * dw_width 2000 capped to 1920.
	 */
	private void adjustScale(){
		vwidth = sc_width * scale;
		vheight = sc_height * scale;
		dw_width = (int)(width / scale);
		if( dw_width > sc_width ) dw_width = sc_width;
		dw_height = (int)(height / scale); 
		if( dw_height > sc_height ) dw_height = sc_height;
		if( vwidth < width ){
			show_pos_x = (int)((width - vwidth) / 2);
		}
		else {
			show_pos_x = 0;
		}
		if( vheight < height ){
			show_pos_y = (int)((height - vheight) / 2);
		}
		else {
			show_pos_y = 0;
		}
	}
	/**
	 * Moves the given point in place, so callers pass a new PointF. It removes the box origin and
	 * margin, divides by scale, adds the view offset and clamps: x 116, left 100, scale 0.5 give
	 * 32.
	 */
	private Point getRelativePosition(PointF pt){
		pt.offset(-left, -top);
		Point rp = new Point((int)((pt.x - show_pos_x) / scale) + sc_pos_x, (int)((pt.y - show_pos_y) / scale) + sc_pos_y);
		if( rp.x < 0 ) rp.x = 0;
		else if( rp.x >= sc_width ) rp.x = sc_width - 1;
		if( rp.y < 0 ) rp.y = 0;
		else if( rp.y >= sc_height ) rp.y = sc_height - 1;
		return rp;
	}
	/**
	 * Touch range 1 turns the contact size into remote pixels; any other value passes it raw.
	 */
	private int getTouchSize(float sz){
		return sc_touchrange == 1? (int)(sz / scale) : (int)sz;
	}
	public void touchDown(int tid,float x,float y,float sz){
		int i;
		Point rp = getRelativePosition(new PointF(x,y));
		int rsz = getTouchSize(sz);
		// Takes the first empty slot, or stops at an earlier slot that already holds this id. With
		// all ten slots held by other ids, i reaches 10 and the touch is dropped.
		for( i = 0;i < 10;i++ ){
			if( caught_keys[i] == null ){
				caught_keys[i] = new CaughtKey(tid,rp);
				break;
			}
			else if( caught_keys[i].id == tid ){
				break;
			}
		}
		if( i < 10 ){
			if( tque != null ){
				tque.TouchDown(i, rp.x, rp.y, rsz);
			}
			Log.i("Touch",String.format("Down %d:%d, %d : %d",i,rp.x,rp.y,rsz));
		}
	}
	/**
	 * Ids with no slot from touchDown are ignored.
	 */
	public void touchMove(int tid,float x,float y,float sz){
		for( int i = 0;i < 10;i++ ){
			if( caught_keys[i] != null && caught_keys[i].id == tid ){
				Point rp = getRelativePosition(new PointF(x,y));
				if( tque != null ){
					tque.TouchMove(i, rp.x, rp.y,getTouchSize(sz));
				}
				Log.i("Touch",String.format("Move%d %d,%d",i,rp.x,rp.y));
				caught_keys[i].pt = rp;
				break;
			}
		}
	}
	public void touchUp(int tid,float x,float y,float sz){
		for( int i = 0;i < 10;i++ ){
			if( caught_keys[i] != null && caught_keys[i].id == tid ){
				Point rp = getRelativePosition(new PointF(x,y));
				if( tque != null ){
					tque.TouchUp(i, rp.x, rp.y,getTouchSize(sz));
				}
				Log.i("Touch",String.format("Up%d %d,%d",i,rp.x,rp.y));
				// Freeing the slot lets touchDown reuse its index.
				caught_keys[i] = null;
				break;
			}
		}
	}
	public void pause(){
		// disposeScreen runs before paused is set, so its disconnect still goes out.
		disposeScreen();
		paused = true;
	}
	public void resume(){
		initScreen(view_width,view_height);
		paused = false;
	}
	/**
	 * Before an id exists, only connect and disconnect go through; reconnect becomes connect, and
	 * anything else is reported as ERR_NOTCONNECT.
	 */
	protected void connect(int act,Object arg){
		if( paused ) return;
		
		if( device_id == 0 ){
			if(act== ACT_RECONNECT){
				act = ACT_CONNECT;
			}
			else if( act != ACT_CONNECT && act != ACT_DISCONNECT ){
				onConnectionError(ACT_CONNECT,ERR_NOTCONNECT,null);
				return;
			}
		}
		NetworkSocket sock = new NetworkSocket();
		// The link carries the id it was started under, so a link that connects late still writes
		// that id after a reconnect has cleared it.
		sock.connect(act, device_id,this);
	}
	@Override
	public void onConnectionError(int act, int err, String errdetail) {
		
		// Failures of the screen request show no message.
		if( act == ACT_SCREEN) return;
		
		long time = System.currentTimeMillis();
		if( time - lasterr < 15000 ){
			return;
		}
		else {
			lasterr = time;
		}
		String msg;
		Resources res = mact.getResources(); 
		switch(err){
		case ERR_NOTACCESS:
			// The resource text is a format that takes the address; the detail is added in
			// parentheses.
			msg = String.format(res.getString(R.string.ConnectFailed) + "(" + errdetail + ")",NetworkSocket.getAddress());
			break;
		case ERR_FULLDEVICE:
			msg = res.getString(R.string.FullDevice);
			break;
		case ERR_DISCONNECTED:
			msg = res.getString(R.string.Disconnected);
			break;
		case ERR_NOTCONNECT:
			msg = res.getString(R.string.NotConnect);
			break;
		case ERR_NOENTRY:
			msg = res.getString(R.string.NoEntry);
			break;
		default:
			msg = res.getString(R.string.ErrorOccurred) + " : " + errdetail;
			break;
		}
		Log.e("Connect",msg);
		mact.showToast(msg);
	}
	
	public void writeHeader(DataOutputStream dout) throws IOException {
		writeHeader(dout, device_id);
	}
	/**
	 * Header, then the marker byte 0x65, then the id as one byte.
	 */
	private void writeHeader(DataOutputStream dout, int id) throws IOException {
		dout.write(header);
		dout.writeByte(0x65);
		dout.writeByte(id);
		dout.flush();
	}	
	@Override
	public void onConnectionSuccess(int act, Object link_id,BufferedOutputStream os,BufferedInputStream is) {
		try {
			DataOutputStream dout = new DataOutputStream(os);
			// The id the link was started with, which may differ from the current device_id.
			int id = (Integer)link_id;
			writeHeader(dout, id);
			if( id == 0 ){
				// Reply 0 means no free device and 1 sets the id and asks for the screen; any
				// other value does nothing.
				int res = is.read();	//device id
				if( res == 0 ){
					onConnectionError(act,ERR_FULLDEVICE,null);
				}
				else if( res == 1 ){
					device_id = 1;
					connect(ACT_SCREEN,null);
				}
			}
			else if( act == ACT_RECONNECT ){
				// The caller has already disposed the screen. This link says disconnect, and the id
				// is then cleared so that the next connect registers again.
				dout.writeByte(ACT_DISCONNECT);
				dout.flush();
				device_id = 0;
				connect(ACT_CONNECT,null);
			}
			else {
				dout.writeByte(act);
				switch(act){
				case ACT_SCREEN:
					{
						int stype = sc_showtype;
						// After the action byte come four setting bytes, then the reply: a capture
						// flag and two 16-bit sizes.
						dout.writeByte(stype == SHOW_CAPTURE ? 1 : 0);	//ストリーミング
						dout.writeByte(sc_quality);	//画質
						dout.writeByte(sc_refresh);	//最低取得時間 sec
						dout.writeByte(sc_filter);	//フィルタ
						dout.flush();
						
						int res = is.read();	//キャプチャ可能？
						LEInputStream ris = new LEInputStream(is);
						int scw = ris.readUInt16();
						int sch = ris.readUInt16();
						
						// When the server says 0, a capture request falls back to the grid.
						if( stype == SHOW_CAPTURE && res == 0 ){
							stype = SHOW_GRID;
						}
						
						initScreen(scw,sch,stype,is,os);
						break;
					}
				// Other actions send the action byte alone.
				default:
					dout.flush();
					break;
				}
			}
		} catch(NullPointerException ex){
			// Logs the file and line of the top frame before reporting a generic error.
			StackTraceElement err = ex.getStackTrace()[0];
	    	Log.e("NIL",String.format("%s Line:%d", err.getFileName(),err.getLineNumber()));
			onConnectionError(act,ERR_EXCEPTION, "inner program error");
		} catch(Exception e){
			onConnectionError(act,ERR_EXCEPTION, e.getMessage());
		}
	}
	/**
	 * Passes the home command to the queue; it is dropped while no screen has been set up.
	 */
	public void postWinHome(){
		if( tque != null ){
			tque.pushWinHome();
		}
	}
}
