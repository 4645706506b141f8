package com.ixsanor.tv;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_icon = 2131034112;
        public static int tv_banner = 2131034213;

        private drawable() {
        }
    }

    public static final class raw {
        public static int sample_video = 2131427328;

        private raw() {
        }
    }

    public static final class xml {
        public static int apk_update_paths = 2131689472;

        private xml() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131558400;

        private style() {
        }
    }
}
