package wq.widget.indicator;

public final class R {
	public static final class styleable {
        public static final int[] WQIndicator=new int[]{
        	0x7f0100e2, 0x7f0100e3, 0x7f0100e4, 0x7f0100e5,
			0x7f0100e6, 0x7f0100e7, 0x7f0100e8, 0x7f0100e9
		};
        public static final int WQIndicator_indicatorBackground=4;
        public static final int WQIndicator_indicatorGravity=7;
        public static final int WQIndicator_indicatorHeight=5;
        public static final int WQIndicator_indicatorOffset=6;
        public static final int WQIndicator_indicatorPadding=3;
        public static final int WQIndicator_textColor=0;
        public static final int WQIndicator_textPadding=2;
        public static final int WQIndicator_textSize=1;
    }
	public static final class attr {
        public static final int indicatorBackground=0x7f0100e6;
        public static final int indicatorGravity=0x7f0100e9;
        public static final int indicatorHeight=0x7f0100e7;
        public static final int indicatorOffset=0x7f0100e8;
        public static final int indicatorPadding=0x7f0100e5;
        public static final int textColor=0x7f0100e2;
        public static final int textPadding=0x7f0100e4;
        public static final int textSize=0x7f0100e3;
    }
	public static final class id {
        public static final int bottom=0x7f0d002b;
        public static final int center=0x7f0d0013;
        public static final int top=0x7f0d002c;
    }
}
