package ru.obtavel.android;

public final class R {
    public static final class drawable {
        public static int ic_launcher_background = 0x7f07009e;
        public static int ic_launcher_foreground = 0x7f07009f;
        public static int ic_obtavel_foreground = 0x7f0700b9;
        public static int ic_obtavel_monochrome = 0x7f0700ba;
        public static int ic_obtavel_notification = 0x7f0700bb;
        public static int ic_obtavel_tile = 0x7f0700bc;

        public static int obtavel_logo_horizontal = 0x7f070117;
        public static int obtavel_symbol_premium = 0x7f070118;
        public static int shal_bg_screen = 0x7f070106;
        public static int shal_card = 0x7f07010a;
        public static int shal_card_active = 0x7f07010b;
        public static int shal_button_primary = 0x7f070108;
        public static int shal_button_secondary = 0x7f070109;
        public static int shal_button_disabled = 0x7f070107;
        public static int shal_input = 0x7f07010e;
        public static int shal_segment_inactive = 0x7f070112;
        public static int shal_segment_active = 0x7f070111;
        public static int shal_status_pill = 0x7f070113;
        public static int shal_vpn_button_on = 0x7f070116;
        public static int shal_vpn_button_off = 0x7f070115;
        public static int shal_vpn_button_disabled = 0x7f070114;
        public static int shal_nav_bar = 0x7f070110;
        public static int shal_messenger_chat_row = 0x7f07010f;
        public static int shal_chat_bubble_user = 0x7f07010d;
        public static int shal_chat_bubble_support = 0x7f07010c;

        public static int ic_account_settings = 0x7f07008a;
        public static int ic_account_shield = 0x7f07008b;
        public static int ic_account_history = 0x7f070087;
        public static int ic_account_device = 0x7f070086;
        public static int ic_account_invite = 0x7f070088;
        public static int ic_account_support = 0x7f07008c;
        public static int ic_account_logout = 0x7f070089;
        public static int ic_power_symbol = 0x7f0700b4;
        public static int ic_server_rotate = 0x7f0700b8;
        public static int ic_nav_vpn_active = 0x7f0700b0;
        public static int ic_nav_vpn_inactive = 0x7f0700b1;
        public static int ic_nav_voice_active = 0x7f0700ae;
        public static int ic_nav_voice_inactive = 0x7f0700af;
        public static int ic_nav_messenger_active = 0x7f0700aa;
        public static int ic_nav_messenger_inactive = 0x7f0700ab;
        public static int ic_nav_support_active = 0x7f0700ac;
        public static int ic_nav_support_inactive = 0x7f0700ad;
        public static int ic_nav_account_active = 0x7f0700a8;
        public static int ic_nav_account_inactive = 0x7f0700a9;
        public static int ic_bell = 0x7f07008e;
        public static int ic_chevron_right = 0x7f070096;
        public static int ic_paperclip = 0x7f0700b2;
        public static int ic_send = 0x7f0700b7;
        public static int ic_close = 0x7f070099;
        public static int ic_eye = 0x7f07009a;
        public static int ic_eye_off = 0x7f07009b;
        public static int ic_camera = 0x7f070095;
        public static int ic_photo = 0x7f0700b3;
        public static int ic_file = 0x7f07009c;
        public static int ic_zip = 0x7f0700bd;
        public static int ic_mic = 0x7f0700a3;
        public static int ic_screenshot = 0x7f0700b5;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int update_file_paths = 0x7f130002;

        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;

        private string() {}
    }

    public static final class color {
        public static int shal_bg_deep = 0x7f0502e9;
        public static int shal_bg_primary = 0x7f0502ea;
        public static int shal_bg_secondary = 0x7f0502eb;
        public static int shal_surface_1 = 0x7f0502f2;
        public static int shal_surface_2 = 0x7f0502f3;
        public static int shal_surface_3 = 0x7f0502f4;
        public static int shal_surface_glass = 0x7f0502f6;
        public static int shal_surface_elevated = 0x7f0502f5;
        public static int shal_border_soft = 0x7f0502ec;
        public static int shal_border_strong = 0x7f0502ed;
        public static int shal_divider_subtle = 0x7f0502ef;
        public static int shal_text_primary = 0x7f0502f9;
        public static int shal_text_secondary = 0x7f0502fa;
        public static int shal_text_muted = 0x7f0502f8;
        public static int shal_text_disabled = 0x7f0502f7;
        public static int shal_accent_cyan = 0x7f0502e2;
        public static int shal_accent_cyan_light = 0x7f0502e3;
        public static int shal_accent_blue = 0x7f0502e1;
        public static int shal_accent_green = 0x7f0502e5;
        public static int shal_accent_green_deep = 0x7f0502e6;
        public static int shal_accent_warning = 0x7f0502e8;
        public static int shal_accent_red = 0x7f0502e7;
        public static int shal_accent_danger = 0x7f0502e4;
        public static int shal_nav_inactive = 0x7f0502f0;
        public static int shal_button_text_dark = 0x7f0502ee;
        public static int shal_shadow_blue = 0x7f0502f1;
        public static int obtavel_icon_bg = 0x7f0502fb;
        public static int obtavel_icon_cyan = 0x7f0502fc;

        public static int nav_label_active = 0x7f0502cf;
        public static int nav_label_inactive = 0x7f0502d0;

        private color() {}
    }

    public static final class dimen {
        public static int shal_space_4 = 0x7f060320;
        public static int shal_space_8 = 0x7f060321;
        public static int shal_space_12 = 0x7f06031b;
        public static int shal_space_16 = 0x7f06031c;
        public static int shal_space_20 = 0x7f06031d;
        public static int shal_space_24 = 0x7f06031e;
        public static int shal_space_32 = 0x7f06031f;
        public static int shal_space_screen_top = 0x7f060327;
        public static int shal_space_screen_horizontal = 0x7f060326;
        public static int shal_space_card_gap = 0x7f060323;
        public static int shal_space_card_padding = 0x7f060324;
        public static int shal_space_section_gap = 0x7f060328;
        public static int shal_space_nav_height = 0x7f060325;
        public static int shal_space_bottom_safe_extra = 0x7f060322;
        public static int shal_radius_card = 0x7f060316;
        public static int shal_radius_card_large = 0x7f060317;
        public static int shal_radius_input = 0x7f060318;
        public static int shal_radius_button = 0x7f060315;
        public static int shal_radius_pill = 0x7f060319;
        public static int shal_radius_small = 0x7f06031a;
        public static int shal_radius_bottom_sheet = 0x7f060313;
        public static int shal_radius_bubble = 0x7f060314;
        public static int shal_text_caption = 0x7f06032c;
        public static int shal_text_body_small = 0x7f06032a;
        public static int shal_text_button = 0x7f06032b;
        public static int shal_text_nav_label = 0x7f06032d;
        public static int shal_text_body = 0x7f060329;
        public static int shal_text_subtitle = 0x7f06032e;
        public static int shal_text_title = 0x7f06032f;
        public static int shal_text_title_large = 0x7f060330;

        private dimen() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class style {
        public static int Base_Theme_ObtaVel = 0x7f110078;
        public static int Theme_ObtaVel = 0x7f110278;
        public static int ShalText = 0x7f110156;
        public static int ShalText_TitleLarge = 0x7f11015b;
        public static int ShalText_Title = 0x7f11015a;
        public static int ShalText_Body = 0x7f110157;
        public static int ShalText_Caption = 0x7f110159;
        public static int ShalText_Button = 0x7f110158;

        private style() {}
    }

    public static final class id {
        public static int main = 0x7f0800ef;

        private id() {}
    }

    private R() {}
}
