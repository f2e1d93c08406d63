package obmero.android.hearway;


public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int e_proj_exmark=0x7f020000;
        public static final int eproj_android_final_button=0x7f020001;
        public static final int eproj_final_splash=0x7f020002;
        public static final int eproj_logo_320x44=0x7f020003;
        public static final int eproj_pointer=0x7f020004;
        public static final int eproject=0x7f020005;
        public static final int hint=0x7f020006;
        public static final int icon=0x7f020007;
        public static final int play_button_150x52=0x7f020008;
        public static final int play_down_button_150x52=0x7f020009;
        public static final int play_focused_button_150x52=0x7f02000a;
        public static final int playbutton=0x7f02000b;
        public static final int pushpin=0x7f02000c;
        public static final int reset_button_150x52=0x7f02000d;
        public static final int reset_button_150x52_focused=0x7f02000e;
        public static final int reset_button_150x52_pressed=0x7f02000f;
        public static final int reset_down_button150x52=0x7f020010;
        public static final int resetbutton=0x7f020011;
        public static final int splash=0x7f020012;
    }
    public static final class id {
        public static final int ButtonLayout=0x7f070009;
        public static final int MainLayout=0x7f070007;
        public static final int adView=0x7f07000a;
        public static final int aligncompass=0x7f070011;
        public static final int audio_nav=0x7f07000f;
        public static final int btnBanner=0x7f070006;
        public static final int btnReset=0x7f070001;
        public static final int btnStart=0x7f070002;
        public static final int editAddr=0x7f070003;
        public static final int english=0x7f070012;
        public static final int german=0x7f070013;
        public static final int getInfoHere=0x7f07000b;
        public static final int italian=0x7f070014;
        public static final int korean=0x7f070015;
        public static final int layout_zoom=0x7f070005;
        public static final int logo=0x7f070000;
        public static final int mapLayout=0x7f070008;
        public static final int mapView=0x7f070004;
        public static final int poi_food=0x7f070018;
        public static final int poi_hotel=0x7f07001a;
        public static final int poi_museum=0x7f070019;
        public static final int poi_nightclub=0x7f07001b;
        public static final int poi_none=0x7f070017;
        public static final int poi_pharmacy=0x7f07001c;
        public static final int satelliteimage=0x7f07000e;
        public static final int saySomething=0x7f07000c;
        public static final int submenu=0x7f07000d;
        public static final int swedish=0x7f070016;
        public static final int simulate=0x7f070010;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int main0=0x7f030001;
        public static final int splashscreen=0x7f030002;
        public static final int webview=0x7f030003;
    }
    public static final class menu {
        public static final int mapcontextmenu=0x7f060000;
        public static final int menu=0x7f060001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
    }
    public static final class style {
        public static final int Theme_NoBackground=0x7f050000;
    }
}
