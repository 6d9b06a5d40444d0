package com.google.android.gms.plus;

public final class R {
    private R() {
    }

    public static final class drawable {

        public static final int ic_plusone_medium_off_client = 2131165317;
        public static final int ic_plusone_small_off_client = 2131165318;
        public static final int ic_plusone_standard_off_client = 2131165319;
        public static final int ic_plusone_tall_off_client = 2131165320;

        private drawable() {
        }
    }
}
