package com.zenbevel.psdk;

public final class R {
    private R() {} // no instances

    public static final class drawable {
        public static int ic_launcher = 0x7f070057;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001d;

        private string() {}
    }
}
