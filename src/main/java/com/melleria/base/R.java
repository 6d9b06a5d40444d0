package com.melleria.base;

public final class R {
    private R() {
    }

    public static final class color {

        public static final int black = 2131034146;
        public static final int purple_200 = 2131034250;
        public static final int purple_500 = 2131034251;
        public static final int purple_700 = 2131034252;
        public static final int teal_200 = 2131034266;
        public static final int teal_700 = 2131034267;
        public static final int white = 2131034274;

        private color() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689505;

        private string() {
        }
    }
}
