package com.valvofen.scaleupimageview;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f080045;
        public static final int activity_vertical_margin=0x7f080046;
    }
    public static final class drawable {
        public static final int a=0x7f020000;
        public static final int aa=0x7f020001;
        public static final int b=0x7f02003d;
        public static final int big=0x7f02003f;
        public static final int big_=0x7f020040;
        public static final int bitmap=0x7f020041;
        public static final int ic_launcher=0x7f020090;
        public static final int small=0x7f0200ca;
        public static final int small_=0x7f0200cb;
    }
    public static final class id {
        public static final int container=0x7f0a00b0;
        public static final int full=0x7f0a00b2;
        public static final int thumbnail=0x7f0a00b1;
    }
    public static final class layout {
        public static final int m=0x7f030030;
    }
    public static final class string {
        public static final int action_settings=0x7f0b0014;
        public static final int app_name=0x7f0b0012;
        public static final int hello_world=0x7f0b0013;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0c0124;
        public static final int AppTheme=0x7f0c0125;
    }
}
