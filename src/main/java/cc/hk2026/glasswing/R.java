package cc.hk2026.glasswing;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_bg = 0x7f04000c;
        public static int ic_launcher_fg = 0x7f04000d;
        public static int ic_stat_gate = 0x7f04000e;
    }

    public static final class color {
        private color() {}
        public static int bg = 0x7f020002;
        public static int icon_bg = 0x7f020005;
    }

    public static final class style {
        private style() {}
        public static int Theme_Glasswing = 0x7f0a000a;
    }
}
