/*
 * Full-screen activity that hosts the GL view, which renders only on request, and passes touches,
 * the back key, menu commands and lifecycle events to the current TouchScreen. Settings are loaded
 * at creation and again when the settings activity returns. The active flag, set in onResume and
 * cleared in onPause, controls whether the renderer draws and creates a screen.
 */
package com.daldevan.winmultitouch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class MainActivity extends Activity {
	/**
	 * Number of pixels in 5 mm at the display's horizontal density, recomputed in onCreate.
	 */
	public static int fivemmpxs = 20;
	private GLTouchView gv;
	/**
	 * Set at the end of onCreate; touches are ignored until then.
	 */
	protected boolean ine=false;
	/**
	 * Height in pixels taken off the view height when the screen is sized.
	 */
	protected int adheight=0;
	private Handler handler = new Handler();
	/*ondraw*/
	public boolean active=false;
	public void draw(){
		gv.requestRender();
	}
	public void glEvent(Runnable r){
		gv.queueEvent(r);
	}
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        gv = new GLTouchView(this);
        gv.setRenderer(gv);
        gv.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        setContentView(gv);
        //5mm相当のピクセル数
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 5 mm is 0.5 cm and an inch is 2.54 cm, so xdpi 254 gives 254*0.5/2.54 = 50 pixels.
        fivemmpxs = (int)(dm.xdpi * 0.5f / 2.54f);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        TouchScreen.updateSetting(this);
        ine=true;
    }
    public void showToast(String str){
    	final Context c=this.getBaseContext();
    	final String m=str;
    	// Posting to the handler made on the main thread lets showToast be called from any thread.
    	handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(c, m,
				        Toast.LENGTH_LONG).show();				
			}
		});
	}
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = super.onCreateOptionsMenu(menu);
        menu.add(0, 1, 0, R.string.Setting).setIcon(R.drawable.gear);
        menu.add(0, 2, 0, R.string.Reconnect).setIcon(R.drawable.connect);
        menu.add(1, 3, 0, R.string.Help).setIcon(R.drawable.document);
        menu.add(1, 4, 0, R.string.Feedback).setIcon(R.drawable.balloon);
        return ret;
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // メニューアイテムを区別するIDを取得
        switch (item.getItemId()) {
        case 1:
        	// Request code 1 makes onActivityResult reload the settings when the settings screen
        	// closes.
        	startActivityForResult(new Intent(this.getBaseContext(),OptionView.class), 1);
            return true;
        case 2:
        	// Reconnect reuses the current screen object: it disposes it, sets it up again at the
        	// view's size minus adheight, then connects.
        	if(gv.touchsc!=null){
        		gv.touchsc.disposeScreen();
        		gv.touchsc.initScreen(gv.getWidth(), gv.getHeight()-adheight);
    			gv.touchsc.connect(TouchScreen.ACT_RECONNECT,null);
        	}
            return true;
        case 3:
        	startActivityForResult(new Intent(this.getBaseContext(),HelpView.class), 2);
        	return true;
        case 4:
        	startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@support.example")));
        	return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	public void redraw(){
		gv.requestRender();
	}
	@Override
	public void onDestroy(){
		if(gv.touchsc!=null){ gv.touchsc.disposeScreen(); }
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		Log.i("Main","Resume");
		super.onResume();
		gv.onResume();
		active=true;
		if(gv.touchsc!=null){
			gv.touchsc.resume();
		}
	}
	@Override
	protected void onPause() {
		Log.i("Main","Pause");
		super.onPause();
		gv.onPause();
		active=false;
		if(gv.touchsc!=null){
			gv.touchsc.pause();
		}
	}
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		Log.i("Main",String.format("ActivityResult : %d, %d",requestCode,resultCode));
		switch(requestCode){
		case 1:
			TouchScreen.updateSetting(this);
			break;
		}
	}
	
	/**
	 * Touch diameter is 10 mm in pixels scaled by the reported size, with a size of 0 or at least
	 * 1 treated as full size; with fivemmpxs 50, a size of 0.3 gives 30.
	 */
	private int getTouchSize(float sz){
		float s = sz==0 || sz>=1.0f ? 1.0f : sz;
		return (int)(fivemmpxs*2*s);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent me){
		boolean rc=false;
		if(ine){
			int tn = me.getPointerCount();
			int i = me.getActionIndex();
			// Down and up report only the pointer that changed; a move reports every pointer,
			// because Android puts all pointer moves into one event.
			if(i>=0 && i<tn){
				float px = me.getX(i);
				float py = me.getY(i);
				int pid = me.getPointerId(i);
				float tsize = getTouchSize(me.getSize(i));
				switch(me.getActionMasked()){
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					if(gv.touchsc!=null){ gv.touchsc.touchDown(pid,px,py,tsize); }
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					if(gv.touchsc!=null){ gv.touchsc.touchUp(pid,px,py,tsize); }
					break;
				case MotionEvent.ACTION_MOVE:
					if(gv.touchsc!=null){
						for(i=0;i<tn;i++){
							pid = me.getPointerId(i);
							px = me.getX(i);
							py = me.getY(i);
							tsize = getTouchSize(me.getSize(i));
							gv.touchsc.touchMove(pid,px,py,tsize);
						}
					}
					break;
				}
				rc=super.onTouchEvent(me);
			}
		}
		return rc;
	}
	@Override 
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean rc=false;
		if (event.getAction() == KeyEvent.ACTION_DOWN && gv.touchsc!=null) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// With winhome set, back calls postWinHome and is consumed, so the activity does
				// not close; otherwise the default handling runs.
				if (TouchScreen.sc_winhome) {//windows home
					gv.touchsc.postWinHome();
					rc = true;
					break;
				}
			}
		}
		if(!rc){
			rc=super.dispatchKeyEvent(event);
		}
		return rc;
	}
}
