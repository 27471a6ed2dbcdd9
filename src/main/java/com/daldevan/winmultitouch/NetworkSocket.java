package com.daldevan.winmultitouch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.net.InetSocketAddress;
import java.util.Set;

public class NetworkSocket
{
	//接続先アドレス
	private static String addr=null;
	
	private static BluetoothDevice btdevice;
	private static InetSocketAddress socketaddr;
	
	
	/**
	 * Parses "<type> <address> [port]". Type 0 looks up a bonded Bluetooth device by its address,
	 * ignoring case. Type 1 builds a LAN address from the third field. Both old targets and the
	 * label are cleared first, so any failure leaves no target set, and no label but a Bluetooth
	 * one.
	 */
	public static boolean setAddress(String connect)
	{
		
		btdevice=null;
		socketaddr=null;
		addr=null;
		
		try
		{
			String[] values=connect.split(" ");
			int type=Integer.parseInt(values[0]);
			String address=values[1].toLowerCase();
			if(type==0)
			{
				// The label is set before the adapter check. A disabled adapter or an unbonded
				// device still leaves a label, so connect reports ERR_NOTACCESS instead of
				// ERR_NOENTRY.
				addr="Bluetooth "+values[1];
				BluetoothAdapter ba=BluetoothAdapter.getDefaultAdapter();
				if(ba==null || !ba.isEnabled()) return false;
				Set<BluetoothDevice> devs = ba.getBondedDevices();
			    for(BluetoothDevice d : devs)
			    {
			    	if(d.getAddress().toLowerCase().equals(address))
			    	{
			    		btdevice=d;
			    		return true;
			    	}
			    }
			}
			else if(type==1)
			{
				int port=Integer.parseInt(values[2]);
				socketaddr = new InetSocketAddress(address, port);
				addr="LAN "+values[1]+" Port:"+values[2];
				return true;
			}
		}
		catch(Exception ex)
		{
			Log.e("Connect",ex.getMessage());
		}
		//接続失敗時
		Log.w("Connect","connection failed");
		return false;
		
	}
	public static String getAddress()
	{
		return addr;
	}

	private int timeout=10000;
	
	public void setTimeout(int mill)
	{
		this.timeout=mill;
	}
	public void connect(int act,Object arg,NetworkSocketEvent ev)
	{
		// The targets are static, so every instance connects to the last address that was set.
		if(btdevice!=null || socketaddr!=null)
		{
			//ハンドラーセットして接続
			NetworkSocketHandler h=new NetworkSocketHandler(act,arg,btdevice,socketaddr,ev);
			Thread thread = new Thread(h);
			thread.start();
			//タイムアウト時間をセットする
			thread=new Thread(new TimeoutChecker(timeout,act,h,ev));
			thread.start();

			return;
		}
		else
		{
			if(addr==null)
			{
				ev.onConnectionError(act,NetworkSocketEvent.ERR_NOENTRY,null);
			}
			else
			{
				ev.onConnectionError(act,NetworkSocketEvent.ERR_NOTACCESS,"Address is empty");
			}
			return;
		}
	}
}
