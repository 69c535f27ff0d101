// Stand-in for the resource ids of the Ciontek PayLib library (com.pos.paylib, not published) that
// pos.paylib.keypad.PinpadManage names. PinpadManage has no caller, so the library's layout and style are not
// shipped: these ids only let it compile.
package com.pos.paylib;

public final class R {
    public static final class layout {
        public static final int activity_pinpad_default_layout = 0x7e010000;
    }

    public static final class id {
        public static final int textPin = 0x7e020000;
        public static final int keypad = 0x7e020001;
        public static final int keyboard_0 = 0x7e020002;
        public static final int keyboard_1 = 0x7e020003;
        public static final int keyboard_2 = 0x7e020004;
        public static final int keyboard_3 = 0x7e020005;
        public static final int keyboard_4 = 0x7e020006;
        public static final int keyboard_5 = 0x7e020007;
        public static final int keyboard_6 = 0x7e020008;
        public static final int keyboard_7 = 0x7e020009;
        public static final int keyboard_8 = 0x7e02000a;
        public static final int keyboard_9 = 0x7e02000b;
        public static final int keyboard_cancel = 0x7e02000c;
        public static final int keyboard_clear = 0x7e02000d;
        public static final int keyboard_confirm = 0x7e02000e;
    }

    public static final class style {
        public static final int fullStyle = 0x7e030000;
    }
}
