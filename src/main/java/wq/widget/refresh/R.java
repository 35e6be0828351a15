package wq.widget.refresh;

public final class R {
	public static final class layout {
		public static final int default_footer = 0x7f03001f;
		public static final int default_header = 0x7f030020;
	}
	public static final class id {
		public static final int stateImageView = 0x7f0d0069;
		public static final int stateTextView = 0x7f0d006a;
		public static final int textContainer  = 0x7f0d006b;
		public static final int timeTextView = 0x7f0d006c;
	}
}
