package com.pelmeria.pedometer;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
    private R() {}

    public static final class color {
        public static final int ripple_material_light = 0x7f02000d;
        public static final int secondary_text_default_material_light = 0x7f02000e;

        private color() {}
    }
    public static final class dimen {
        public static final int notification_large_icon_height = 0x7f03000d;
        public static final int notification_large_icon_width = 0x7f03000e;
        public static final int notification_subtext_size = 0x7f030015;

        private dimen() {}
    }
    public static final class drawable {
        public static final int notification_template_icon_bg = 0x7f04001d;

        private drawable() {}
    }
    public static final class id {
        public static final int action_divider = 0x7f050025;
        public static final int chronometer = 0x7f050033;
        public static final int end = 0x7f050038;
        public static final int icon = 0x7f05003d;
        public static final int info = 0x7f050040;
        public static final int line1 = 0x7f050044;
        public static final int line3 = 0x7f050045;
        public static final int none = 0x7f050046;
        public static final int normal = 0x7f050047;
        public static final int text = 0x7f050058;
        public static final int text2 = 0x7f050059;
        public static final int time = 0x7f05005a;
        public static final int title = 0x7f05005b;

        private id() {}
    }
    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 0x7f060001;

        private integer() {}
    }
    public static final class layout {
        public static final int notification_template_part_chronometer = 0x7f070005;
        public static final int notification_template_part_time = 0x7f070006;

        private layout() {}
    }
    public static final class string {
        public static final int app_name = 0x7f090001;
        public static final int status_bar_notification_info_overflow = 0x7f090016;

        private string() {}
    }
}
