package com.netease.unisdk.ngvideoeditor.livewallpaper.lib;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 0x7f0700d1;
    }

    public static final class raw {
        private raw() {}

        public static final int simple_fragment_shader = 0x7f100005;
        public static final int simple_vertex_shader = 0x7f100006;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0b002c;
        public static final int ng_wallpaper_name = 0x7f0b061e;
        public static final int ng_wallpaper_name2 = 0x7f0b061f;
        public static final int set_wallpaper_success = 0x7f0b0620;
    }

    public static final class xml {
        private xml() {}

        public static final int ng_wallpaper = 0x7f0e001c;
        public static final int ng_wallpaper2 = 0x7f0e001d;
    }
}
