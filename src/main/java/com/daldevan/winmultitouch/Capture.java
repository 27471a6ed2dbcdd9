/*
 * Runs the receive loop of a screen stream. Each round reads a reset flag byte and sends the
 * capture size and the current view position and size as 16-bit values. It then reads a
 * length-prefixed buffer and starts a worker to decode it. Two buffers alternate, so one is filled
 * while the previous one is decoded; joining the last worker first keeps at most one decode
 * running.
 */
package com.daldevan.winmultitouch;

import android.util.Log;

import com.daldevan.opengl.VpxConv;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

class Capture{
	private TouchScreen p;
	private int cw,ch;
	private int dl,dt,dw,dh;
	public Capture(TouchScreen parent,int dleft,int dtop,int dwidth,int dheight){
		p=parent;
		dl=dleft; dt=dtop;
		dw=dwidth; dh=dheight;
	}
	/**
	 * The capture size is the smaller of the two sizes, halved in low-resolution mode, then
	 * rounded down to an even number; pw 1282 against vwidth 1920 in lowres gives 1282/2=641,
	 * rounded to 640.
	 */
	public void updateSize(int pw,int ph,int vwidth,int vheight){
		cw = Math.min(pw, vwidth);
		ch = Math.min(ph, vheight);
		if (TouchScreen.sc_lowres){
			cw /= 2;
			ch /= 2;
		}
		cw -= cw % 2;
		ch -= ch % 2;
	}
	private boolean exit=false;
	private int lw,lh;
	public void dispose(){
		exit=true;
		// Setting lw and lh to zero makes the next start reinitialise the converter.
		lw=lh=0;
	}
	public void start(BufferedInputStream ips,BufferedOutputStream ops) {
		exit=false;
		Thread convthread=null;
		VpxConv conv = new VpxConv(p.mact);
		ConvertThread cvt = new ConvertThread(p,conv);
		boolean use1=true;
		boolean needreset=false;
		DataInputStream dis = new DataInputStream(ips);
		DataOutputStream dos = new DataOutputStream(ops);
		try{
			while(!exit){
				//状態リセットが必要か
				if (dis.readByte()!=0){
					needreset=true;
					break;
				}
				/*dim set*/
				dos.writeShort(TouchScreen.getUInt16(cw));//w
				dos.writeShort(TouchScreen.getUInt16(ch));//h
				//サイズが変わった場合再設定
				if(cw!=lw || ch!=lh){
					Log.i("Cap", "conv.init");
					lw=cw; lh=ch;
					if (convthread!=null){
						convthread.join();
						convthread = null;
					}
					conv.init(cw, ch);
					
					use1=true;
					int tcw = cw,tch = ch;
					if(TouchScreen.sc_lowres){ tcw*=2; tch*=2; }
					conv.setDrawRegion(dl + (dw - tcw) / 2, dt + (dh - tch) / 2, tcw, tch);
				}
				/*dim get*/
				if (exit){ break; }//exit
				dos.writeShort(TouchScreen.getUInt16(p.sc_pos_x));//x
				dos.writeShort(TouchScreen.getUInt16(p.sc_pos_y));//y
				dos.writeShort(TouchScreen.getUInt16(p.dw_width));//w
				dos.writeShort(TouchScreen.getUInt16(p.dw_height));//h
				dos.flush();
				if (exit){ break; }//exit
				/*bufflen*/
				int buflen = Integer.reverseBytes(dis.readInt());
				if(buflen==0){
					Thread.sleep(500);
					continue;
				}
				if (buflen<0 || buflen>20*1024*1024){
					throw new Exception(String.format("Memory over : %d",buflen));
				}
				/*wait read*/
				byte[] buf = conv.updateBuffer(buflen,use1);
				int pos=0;
				while(buflen>0 && !exit){
					int i=buflen < 10240 ? buflen : 10240;
					dis.readFully(buf,pos,i);
					pos+=i;
					buflen -= i;
				}
				if (exit){ break; }//exit
				/*decode on worker thread*/
				if (convthread!=null){
					convthread.join();
				}
				convthread = new Thread(cvt);
				cvt.first=use1;
				convthread.start();
				use1 = !use1;
			}
			Log.i("CAPTURE","exit");
		}catch(EOFException e){//ストリームは閉じられた
			Log.e("CAPTURE", "EOF");
		}catch(Exception e){
			if (TouchScreen.sc_autoretry){
				try{
					Thread.sleep(1000);
					needreset=true;
				}catch(Exception e2){}
			}
			Log.e("CAPTURE", e.getMessage());
		}finally{
			//DLスレッドリセット
			if(convthread!=null){
				try{
					convthread.join();
				}catch(Exception e){}
				finally{lw=lh=0;}
			}
			conv.destroy();
		}
		// After a reset flag, or after an error with autoretry on, the screen connection is
		// restarted.
		if (needreset){
			p.connect(TouchScreen.ACT_SCREEN,null);
		}
	}
}
