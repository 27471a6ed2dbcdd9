/*
 * Callback pair a connection attempt reports to: success passes the open socket's buffered
 * streams, and failure passes one of these codes and a message that may be null.
 */
package com.daldevan.winmultitouch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;

public interface NetworkSocketEvent
{
	public static final int ERR_SUCCESS=0x00;
	public static final int ERR_NOTCONNECT=0x01;
	public static final int ERR_EXCEPTION=0x02;
	public static final int ERR_NOTACCESS=0x03;
	public static final int ERR_FULLDEVICE=0x04;
	public static final int ERR_DISCONNECTED=0x05;
	public static final int ERR_NOENTRY=0x06;
	
	public void onConnectionSuccess(int action,Object arg,BufferedOutputStream os,BufferedInputStream is);
	public void onConnectionError(int action,int errorLevel,String message);
}
