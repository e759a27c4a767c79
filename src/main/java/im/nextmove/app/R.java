package im.nextmove.app;

public final class R {

    private R() {}

    public static final class color {

        private color() {}

        public static int ic_launcher_background = 0x7f050047;

        public static int ic_launcher_ink_gold_background = 0x7f050048;

        public static int ic_launcher_ink_wash_background = 0x7f050049;

        public static int ic_launcher_ivory_background = 0x7f05004a;

        public static int ic_launcher_paper_red_background = 0x7f05004b;
    }

    public static final class drawable {

        private drawable() {}

        public static int ic_launcher_background = 0x7f070074;

        public static int ic_launcher_foreground = 0x7f070075;

        public static int ic_stat_icon = 0x7f070076;

        public static int native_launch = 0x7f070079;

        public static int splash = 0x7f070087;

        public static int widget_placeholder_background = 0x7f07008b;
    }

    public static final class id {

        private id() {}

        public static int widget_artwork = 0x7f0800d0;

        public static int widget_ask_reset = 0x7f0800d1;

        public static int widget_pick_first = 0x7f0800d2;

        public static int widget_pick_second = 0x7f0800d3;

        public static int widget_pick_third = 0x7f0800d4;

        public static int widget_root = 0x7f0800d5;

        public static int widget_text = 0x7f0800d6;

        public static int widget_voice = 0x7f0800d7;
    }

    public static final class layout {

        private layout() {}

        public static int activity_main = 0x7f0b001c;

        public static int widget_actions = 0x7f0b002f;

        public static int widget_art = 0x7f0b0030;

        public static int widget_loading = 0x7f0b0031;

        public static int widget_pick = 0x7f0b0032;

        public static int widget_result = 0x7f0b0033;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;

        public static int ic_launcher_foreground = 0x7f0c0001;

        public static int ic_launcher_ink_gold = 0x7f0c0002;

        public static int ic_launcher_ink_gold_foreground = 0x7f0c0003;

        public static int ic_launcher_ink_wash = 0x7f0c0004;

        public static int ic_launcher_ink_wash_foreground = 0x7f0c0005;

        public static int ic_launcher_ivory = 0x7f0c0006;

        public static int ic_launcher_ivory_foreground = 0x7f0c0007;

        public static int ic_launcher_monochrome = 0x7f0c0008;

        public static int ic_launcher_paper_red = 0x7f0c0009;

        public static int ic_launcher_paper_red_foreground = 0x7f0c000a;

        public static int ic_launcher_round = 0x7f0c000b;
    }

    public static final class string {

        private string() {}

        public static int app_name = 0x7f0e001f;

        public static int custom_url_scheme = 0x7f0e003a;

        public static int package_name = 0x7f0e0040;

        public static int title_activity_main = 0x7f0e0043;

        public static int update_download = 0x7f0e0044;

        public static int update_downloading = 0x7f0e0045;

        public static int update_error = 0x7f0e0046;

        public static int update_later = 0x7f0e0047;

        public static int update_message = 0x7f0e0048;

        public static int update_permission_message = 0x7f0e0049;

        public static int update_permission_title = 0x7f0e004a;

        public static int update_settings = 0x7f0e004b;

        public static int update_title = 0x7f0e004c;

        public static int widget_ask_begin = 0x7f0e004d;

        public static int widget_ask_card = 0x7f0e004e;

        public static int widget_ask_description = 0x7f0e004f;

        public static int widget_ask_intro = 0x7f0e0050;

        public static int widget_ask_maybe = 0x7f0e0051;

        public static int widget_ask_maybe_hint = 0x7f0e0052;

        public static int widget_ask_name = 0x7f0e0053;

        public static int widget_ask_no = 0x7f0e0054;

        public static int widget_ask_no_hint = 0x7f0e0055;

        public static int widget_ask_pick = 0x7f0e0056;

        public static int widget_ask_read = 0x7f0e0057;

        public static int widget_ask_reset = 0x7f0e0058;

        public static int widget_ask_response = 0x7f0e0059;

        public static int widget_ask_yes = 0x7f0e005a;

        public static int widget_ask_yes_hint = 0x7f0e005b;

        public static int widget_daily_begin = 0x7f0e005c;

        public static int widget_daily_description = 0x7f0e005d;

        public static int widget_daily_name = 0x7f0e005e;

        public static int widget_daily_revisit = 0x7f0e005f;

        public static int widget_moling_description = 0x7f0e0060;

        public static int widget_moling_diandian = 0x7f0e0061;

        public static int widget_moling_momo = 0x7f0e0062;

        public static int widget_moling_name = 0x7f0e0063;

        public static int widget_moling_text = 0x7f0e0064;

        public static int widget_moling_text_accessibility = 0x7f0e0065;

        public static int widget_moling_voice = 0x7f0e0066;

        public static int widget_moling_voice_accessibility = 0x7f0e0067;

        public static int widget_today_caution = 0x7f0e0068;

        public static int widget_today_caution_fallback = 0x7f0e0069;

        public static int widget_today_description = 0x7f0e006a;

        public static int widget_today_good = 0x7f0e006b;

        public static int widget_today_good_fallback = 0x7f0e006c;

        public static int widget_today_lead_fallback = 0x7f0e006d;

        public static int widget_today_name = 0x7f0e006e;

        public static int widget_today_open = 0x7f0e006f;
    }

    public static final class style {

        private style() {}

        public static int AppTheme = 0x7f0f0005;

        public static int AppTheme_NoActionBar = 0x7f0f0006;

        public static int AppTheme_NoActionBarLaunch = 0x7f0f0007;
    }

    public static final class xml {

        private xml() {}

        public static int config = 0x7f110000;

        public static int file_paths = 0x7f110001;

        public static int widget_ask = 0x7f110003;

        public static int widget_backup_rules = 0x7f110004;

        public static int widget_daily = 0x7f110005;

        public static int widget_data_extraction_rules = 0x7f110006;

        public static int widget_moling = 0x7f110007;

        public static int widget_today = 0x7f110008;
    }
}
