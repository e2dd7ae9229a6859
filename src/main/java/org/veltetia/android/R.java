package org.veltetia.android;

public final class R {

    private R() {}

    public static final class color {
        public static int sdoc_launcher_background = 0x7f020011;
        public static int sdoc_surface = 0x7f020012;

        private color() {}
    }

    public static final class drawable {
        public static int ic_identity = 0x7f04001b;
        public static int ic_identity_foreground = 0x7f04001c;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f090000;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0b0000;
        public static int data_extraction_rules = 0x7f0b0001;

        private xml() {}
    }
}
