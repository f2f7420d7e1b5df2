package com.dm.zbar.android.scanner;

public final class R {
    public static final class drawable {
        public static final int flash_off = 2130837596;
        public static final int flash_on = 2130837597;
        public static final int ic_launcher = 2130837599;
        public static final int suqare = 2130837604;
    }

    public static final class id {
        public static final int flashONOff = 2131034224;
        public static final int takepicture = 2131034223;
    }

    public static final class layout {
        public static final int frame_view = 2130903075;
    }

    public static final class string {
        public static final int app_name = 2131361805;
    }
}
