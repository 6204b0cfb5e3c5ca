package com.velrivia.husainilibrary;

/** Application resource IDs. */
public final class R {

    public static final class id {
        public static final int bar = 0x7f020000;
        public static final int slowTip = 0x7f020001;
        public static final int splash = 0x7f020002;
        public static final int web = 0x7f020003;
    }

    public static final class color {
        public static final int bg = 0x7f010000;
        public static final int green = 0x7f010001;
    }

    public static final class layout {
        public static final int activity_main = 0x7f030000;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
    }

    public static final class string {
        public static final int app_name = 0x7f050000;
    }

    public static final class style {
        public static final int AppTheme = 0x7f060000;
    }
}
