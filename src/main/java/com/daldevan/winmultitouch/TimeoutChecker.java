/*
 * Waits out the timeout on a second thread. If the handler is then neither connected nor finished,
 * it closes the handler's socket and reports a "Timeout" access error.
 */
package com.daldevan.winmultitouch;

class TimeoutChecker implements Runnable
{
	private NetworkSocketHandler handler;
	private NetworkSocketEvent event;
	private int act;
	private int timeout;

	public TimeoutChecker(int timeout,int act,NetworkSocketHandler handler,NetworkSocketEvent event)
	{
		this.handler=handler;
		this.event=event;
		this.act=act;
		this.timeout=timeout;
	}
	
	public void run()
	{
		//タイムアウト時間まで待つ
		try
		{
			// An interrupt only cuts the wait short; the check below still runs.
			Thread.sleep(this.timeout);
		}
		catch(Exception ex){}
		if(!handler.isConnected() && !handler.isClosed())
		{
			//接続していなければ切断する
			handler.close();
			this.event.onConnectionError(act, NetworkSocketEvent.ERR_NOTACCESS,"Timeout");
		}
	}
}
