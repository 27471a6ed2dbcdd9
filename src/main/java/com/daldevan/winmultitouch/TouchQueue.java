/*
 * Sends touch and key input to the host. Callers queue records, and once the input connection
 * opens, the connection thread drains the queue in onConnectionSuccess and writes each record
 * until EXIT arrives. While that loop runs, a timer adds a keep-alive record every second. On a
 * write failure it either reconnects with itself as the callback, keeping whatever is queued, or
 * reports the error to TouchScreen.
 */
package com.daldevan.winmultitouch;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class TouchQueue implements NetworkSocketEvent
{
	class InputData
	{
		public InputData(int act)
		{
			this.act = act;
		}

		public int act;
	}

	class TouchData extends InputData
	{
		public int id, x, y, s;

		public TouchData(int act, int id, int x, int y, int s)
		{
			super(act);
			this.id = id;
			this.x = x;
			this.y = y;
			this.s = s;
		}
	}
	
	private TouchScreen ts;
	private NetworkSocket ns;
	/**
	 * Unbounded, so offers from the touch methods and the timer do not block.
	 */
	private BlockingQueue<InputData> q = new LinkedBlockingQueue<InputData>();

	public static final int EXIT=0, TOUCH_DOWN = 1, TOUCH_MOVE = 2, TOUCH_UP = 3, WINHOME = 4, KEEP_ALIVE = 5;


	@Override
	public void onConnectionError(int action, int errorLevel, String message)
	{
		ts.onConnectionError(action, errorLevel, message);
	}

	@Override
	public void onConnectionSuccess(int action, Object arg, BufferedOutputStream os, BufferedInputStream is)
	{
		Log.i("Connect", "input loop started");

		DataOutputStream dos = new DataOutputStream(os);
		Timer timer = null;
		try
		{
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run()
				{
					q.add(new InputData(KEEP_ALIVE));
				}
			}, 1000, 1000);

			// The stream starts with TouchScreen's header and the ACT_INPUT byte, then carries
			// records.
			ts.writeHeader(dos);

			dos.writeByte(TouchScreen.ACT_INPUT);

			while (true)
			{
				InputData data = q.take();
				if (data.act == EXIT)
				{
					break;
				}
				// Each record starts with its act byte. A touch adds id as one byte, then x and y
				// via getInt16 and s twice via getUInt16, two bytes each, so a touch record is 10
				// bytes and a keep-alive or WINHOME record is one byte.
				dos.writeByte(data.act);
				if (data instanceof TouchData)
				{
					TouchData td = (TouchData) data;
					dos.writeByte(td.id);
					dos.writeShort(TouchScreen.getInt16(td.x));
					dos.writeShort(TouchScreen.getInt16(td.y));
					dos.writeShort(TouchScreen.getUInt16(td.s));
					dos.writeShort(TouchScreen.getUInt16(td.s));
				}
				dos.flush();
			}
		}
		catch (IOException e)
		{
			// The retry runs on a new handler thread; this thread then leaves the loop.
			if (TouchScreen.sc_autoretry)
			{
				try
				{
					
					Thread.sleep(1000);
					ns.connect(TouchScreen.ACT_INPUT, null, this);
				}
				catch (Exception ex)
				{

				}
			}
			else
			{
				onConnectionError(action, NetworkSocketEvent.ERR_EXCEPTION, e.getMessage());
			}
		}
		catch (InterruptedException e2)
		{

		}
		finally
		{
			if (timer != null)
			{
				timer.cancel();
			}
		}
		Log.i("Connect", "input loop exited");
	}

	public TouchQueue(TouchScreen ts)
	{
		this.ts = ts;
		this.ns=new NetworkSocket();
		ns.connect(TouchScreen.ACT_INPUT, null, this);
	}

	/**
	 * Queued input is dropped so that EXIT is taken next and the loop ends.
	 */
	public void dispose()
	{
		q.clear();
		q.offer(new InputData(EXIT));
	}

	public void TouchDown(int id, int x, int y, int s)
	{
		q.offer(new TouchData(TOUCH_DOWN, id, x, y, s));
	}

	public void TouchMove(int id, int x, int y, int s)
	{
		q.offer(new TouchData(TOUCH_MOVE, id, x, y, s));
	}

	public void TouchUp(int id, int x, int y, int s)
	{
		q.offer(new TouchData(TOUCH_UP, id, x, y, s));
	}

	public void pushWinHome()
	{
		q.offer(new InputData(WINHOME));
	}

}
