package wq.widget.hud;

public final class R {
	public static final class style {
        public static final int HUD=0x7f0900a6;
    }
	public static final class layout {
        public static final int hud=0x7f030025;
    }
	public static final class drawable {
        public static final int hud_bg=0x7f020048;
    }
	public static final class id {
        public static final int backgroundView=0x7f0d006f;
        public static final int rootView=0x7f0d006e;
        public static final int textView=0x7f0d0064;
    }
}
