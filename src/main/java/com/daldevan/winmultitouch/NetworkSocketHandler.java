/*
 * Opens one connection on its own thread, over Bluetooth RFCOMM when a device was given and
 * otherwise over TCP, and reports the outcome once through the event callback. On success the
 * callback runs on this thread and owns the streams until it returns, after which the socket is
 * closed. The connected and closed flags are shared with TimeoutChecker, which may close the
 * socket mid-connect. The closed flag keeps the two from both reporting an error.
 */
package com.daldevan.winmultitouch;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

class NetworkSocketHandler implements Runnable
{
	/**
	 * Volatile because TimeoutChecker reads these from its own thread.
	 */
	private volatile boolean connected=false;
	private volatile boolean closed=false;
	private NetworkSocketEvent ev;
	private BluetoothDevice btdevice;
	private InetSocketAddress socketaddr;
	private Socket socket=null;
	private BluetoothSocket btsocket=null;
	private int act;
	private Object arg;


	public NetworkSocketHandler(int action,Object arg,BluetoothDevice btdevice,InetSocketAddress socketaddr,NetworkSocketEvent ev)
	{
		this.ev=ev;
		this.btdevice=btdevice;
		this.socketaddr=socketaddr;
		this.act=action;
		this.arg=arg;
		
	}
	public boolean isConnected()
	{
		return this.connected;
	}
	
    private static final UUID SERVICE_INIT=UUID.fromString("D6ED8549-67BD-4136-9213-0A8DE9DCB9EA");
    private static final UUID SERVICE_SCREEN=UUID.fromString("2C8E0AAE-9664-47FE-B76F-093739B5DB30");
    private static final UUID SERVICE_INPUT=UUID.fromString("87EB988E-060F-4B16-A345-5344101611E2");
	
	public void run()
	{

		connected=false;
		
		if(btdevice!=null)
		{
			try
			{
				// The RFCOMM service UUID follows the action; an action not listed keeps the init
				// service.
				UUID service=SERVICE_INIT;
				switch(act)
				{
				case TouchScreen.ACT_CONNECT:
					service=SERVICE_INIT;
					break;
					
				case TouchScreen.ACT_SCREEN:
					service=SERVICE_SCREEN;
					break;
				case TouchScreen.ACT_INPUT:
					service=SERVICE_INPUT;
					break;

				}
				//create socket
				btsocket = btdevice.createRfcommSocketToServiceRecord(service);
				//connect
				btsocket.connect();
				connected=true;

				// connected is set before this call, so a TimeoutChecker that wakes while the
				// callback runs leaves the socket open.
				ev.onConnectionSuccess(act, this.arg,new BufferedOutputStream(btsocket.getOutputStream()),new BufferedInputStream(btsocket.getInputStream()));
			}
			catch(Exception ex)
			{
				// A failure before connect finished is an access error; once connected, an
				// exception from stream setup or from the callback is reported as ERR_EXCEPTION.
				if(!connected)
				{
					// A connect that TimeoutChecker closed has been reported by it already.
					if(!closed)
					{
						ev.onConnectionError(act, NetworkSocketEvent.ERR_NOTACCESS,ex.getMessage());
					}
				}
				else
				{
					ev.onConnectionError(act, NetworkSocketEvent.ERR_EXCEPTION,ex.getMessage());
				}
				Log.e("Connect", String.format("%s",ex.getMessage()));
			}
			finally
			{
				close();
			}
		}
		else if(socketaddr!=null)
		{
			try
			{
				socket = new Socket();
				socket.connect(this.socketaddr);
				connected=true;
				ev.onConnectionSuccess(act, this.arg, new BufferedOutputStream(socket.getOutputStream()),new BufferedInputStream(socket.getInputStream()));
			}
			catch(Exception ex)
			{
				if(!connected)
				{
					// A connect that TimeoutChecker closed has been reported by it already.
					if(!closed)
					{
						ev.onConnectionError(act, NetworkSocketEvent.ERR_NOTACCESS,ex.getMessage());
					}
				}
				else
				{
					ev.onConnectionError(act, NetworkSocketEvent.ERR_EXCEPTION,ex.getMessage());
				}
			}
			finally
			{
				close();
			}
		}
		// Marks the handler finished, so a TimeoutChecker that wakes later reports nothing.
		connected=false;
		closed=true;
	}
	public void close()
	{
		if(socket!=null)
		{
			try
			{
				socket.close();
				
			}catch(Exception ex)
			{}
			finally
			{
				socket=null;
			}
		}
		if(btsocket!=null)
		{
			try
			{
				btsocket.close();
			}catch(Exception ex)
			{}
			finally
			{
				btsocket=null;
			}
		}
		closed=true;
	}
	public boolean isClosed()
	{
		return closed;
	}
}
