package com.mellerix.pda;

/** Application resource ids. */
public final class R {
    public static final class style {
        public static int AppTheme = 2131361792;
        private style() {}
    }

    public static final class drawable {
        public static int ic_warehouse = 2130968582;
        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 2131492864;
        public static int file_paths = 2131492865;
        private xml() {}
    }
    private R() {}
}
