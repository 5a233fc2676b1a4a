package org.norlalio.frutixr;

/** Resource ids of the app's resources. */
public final class R {
    public static final class drawable {
        public static final int thumb = 0x7f020000;
    }
    public static final class mipmap {
        public static final int icon = 0x7f030000;
    }
    public static final class xml {
        public static final int prefs = 0x7f050000;
        public static final int wallpaper = 0x7f050001;
    }
    public static final class string {
        public static final int description = 0x7f040000;
    }
    public static final class array {
        public static final int animspeed_names = 0x7f010000;
        public static final int animspeed_values = 0x7f010001;
        public static final int bright_names = 0x7f010002;
        public static final int bright_values = 0x7f010003;
        public static final int cammotion_names = 0x7f010004;
        public static final int cammotion_values = 0x7f010005;
        public static final int contrast_names = 0x7f010006;
        public static final int contrast_values = 0x7f010007;
        public static final int customshare_names = 0x7f010008;
        public static final int customshare_values = 0x7f010009;
        public static final int detail_names = 0x7f01000a;
        public static final int detail_values = 0x7f01000b;
        public static final int engine_names = 0x7f01000c;
        public static final int engine_values = 0x7f01000d;
        public static final int favshare_names = 0x7f01000e;
        public static final int favshare_values = 0x7f01000f;
        public static final int fps_names = 0x7f010010;
        public static final int fps_values = 0x7f010011;
        public static final int glow_names = 0x7f010012;
        public static final int glow_values = 0x7f010013;
        public static final int grain_names = 0x7f010014;
        public static final int grain_values = 0x7f010015;
        public static final int hueshift_names = 0x7f010016;
        public static final int hueshift_values = 0x7f010017;
        public static final int mood_names = 0x7f010018;
        public static final int mood_values = 0x7f010019;
        public static final int overlay_names = 0x7f01001a;
        public static final int overlay_values = 0x7f01001b;
        public static final int res_names = 0x7f01001c;
        public static final int res_values = 0x7f01001d;
        public static final int saturation_names = 0x7f01001e;
        public static final int saturation_values = 0x7f01001f;
        public static final int scenetime_names = 0x7f010020;
        public static final int scenetime_values = 0x7f010021;
        public static final int shader_names = 0x7f010022;
        public static final int shader_values = 0x7f010023;
        public static final int transition_names = 0x7f010024;
        public static final int transition_values = 0x7f010025;
        public static final int variety_names = 0x7f010026;
        public static final int variety_values = 0x7f010027;
        public static final int vignette_names = 0x7f010028;
        public static final int vignette_values = 0x7f010029;
    }
}
