package com.daldevan.winmultitouch;

public final class R {

	public static final class drawable {
		public static final int balloon=0x7f020000;
		public static final int connect=0x7f020002;
		public static final int document=0x7f020003;
		public static final int gear=0x7f020004;
		public static final int ic_launcher=0x7f020005;
	}
	public static final class string {
		public static final int Cancel=0x7f04000e;
		public static final int ConnectFailed=0x7f040008;
		public static final int Disconnected=0x7f04000c;
		public static final int ErrorOccurred=0x7f04000a;
		public static final int Feedback=0x7f040004;
		public static final int FullDevice=0x7f040009;
		public static final int Help=0x7f040003;
		public static final int Lisence=0x7f040005;
		public static final int NoEntry=0x7f040006;
		public static final int NotConnect=0x7f040007;
		public static final int OK=0x7f04000d;
		public static final int Reconnect=0x7f040002;
		public static final int Setting=0x7f040001;
		public static final int Timeout=0x7f04000b;
		public static final int app_name=0x7f040000;
	}
	public static final class style {
		public static final int AppTheme=0x7f050000;
	}
	public static final class xml{
		public static final int plugins = 0x7f030000;
	}
}
