package im.nextmove.app;

public final class R {

    private R() {}

    public static final class color {
        public static int ic_launcher_background = 2131034179;
        public static int ic_launcher_ink_gold_background = 2131034180;
        public static int ic_launcher_ink_wash_background = 2131034181;
        public static int ic_launcher_ivory_background = 2131034182;
        public static int ic_launcher_paper_red_background = 2131034183;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165300;
        public static int ic_launcher_foreground = 2131165301;
        public static int ic_stat_icon = 2131165302;
        public static int native_launch = 2131165305;
        public static int splash = 2131165319;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_foreground = 2131492865;
        public static int ic_launcher_ink_gold = 2131492866;
        public static int ic_launcher_ink_gold_foreground = 2131492867;
        public static int ic_launcher_ink_wash = 2131492868;
        public static int ic_launcher_ink_wash_foreground = 2131492869;
        public static int ic_launcher_ivory = 2131492870;
        public static int ic_launcher_ivory_foreground = 2131492871;
        public static int ic_launcher_monochrome = 2131492872;
        public static int ic_launcher_paper_red = 2131492873;
        public static int ic_launcher_paper_red_foreground = 2131492874;
        public static int ic_launcher_round = 2131492875;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623967;
        public static int custom_url_scheme = 2131623993;
        public static int package_name = 2131623996;
        public static int title_activity_main = 2131623999;
        public static int update_download = 2131624000;
        public static int update_downloading = 2131624001;
        public static int update_error = 2131624002;
        public static int update_later = 2131624003;
        public static int update_message = 2131624004;
        public static int update_permission_message = 2131624005;
        public static int update_permission_title = 2131624006;
        public static int update_settings = 2131624007;
        public static int update_title = 2131624008;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int file_paths = 2131820545;

        private xml() {}
    }
}
