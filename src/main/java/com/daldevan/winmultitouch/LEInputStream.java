/*
 * Reads little-endian values by reversing the bytes of DataInputStream's big-endian reads.
 */
package com.daldevan.winmultitouch;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LEInputStream {
	private DataInputStream s;
	public LEInputStream(InputStream i){
		s = new DataInputStream(i);
	}
	public short readInt16() throws IOException{
		return Short.reverseBytes(s.readShort());
	}
	public int readUInt16() throws IOException{
		// Masking gives the unsigned value, so the bytes FF FF give 65535 rather than -1.
		return Short.reverseBytes(s.readShort()) & 0xFFFF;
	}
	public boolean readBool() throws IOException{
		return s.readBoolean();
	}
	public int readInt32() throws IOException{
		return Integer.reverseBytes(s.readInt());
	}
	public long readUInt32() throws IOException{
		return Integer.reverseBytes(s.readInt()) & 0xFFFFFFFFL;
	}
	public byte[] readBytes(int len) throws IOException{
		byte[] buf = new byte[len];
		// readFully blocks until len bytes arrive and throws EOFException if the stream ends
		// first.
		s.readFully(buf,0,buf.length);
		return buf;
	}
}
