package com.patloew.rxfit;

public final class R {
    public static final class styleable {
        public static final int[] LoadingImageView = new int[]{2130968665, 2130968783, 2130968784};
        public static final int LoadingImageView_circleCrop = 0;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 2;
        public static final int[] SignInButton = new int[]{2130968652, 2130968686, 2130968899};
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    }

    public static final class string {
        public static final int app_name = 2131820573;
        public static final int common_google_play_services_enable_button = 2131820600;
        public static final int common_google_play_services_enable_text = 2131820601;
        public static final int common_google_play_services_enable_title = 2131820602;
        public static final int common_google_play_services_install_button = 2131820603;
        public static final int common_google_play_services_install_text = 2131820604;
        public static final int common_google_play_services_install_title = 2131820605;
        public static final int common_google_play_services_notification_channel_name = 2131820606;
        public static final int common_google_play_services_notification_ticker = 2131820607;
        public static final int common_google_play_services_unknown_issue = 2131820608;
        public static final int common_google_play_services_unsupported_text = 2131820609;
        public static final int common_google_play_services_update_button = 2131820610;
        public static final int common_google_play_services_update_text = 2131820611;
        public static final int common_google_play_services_update_title = 2131820612;
        public static final int common_google_play_services_updating_text = 2131820613;
        public static final int common_google_play_services_wear_update_text = 2131820614;
        public static final int common_open_on_phone = 2131820615;
        public static final int common_signin_button_text = 2131820616;
        public static final int common_signin_button_text_long = 2131820617;
        public static final int fcm_fallback_notification_channel_label = 2131820622;
    }

    public static final class integer {
        public static final int google_play_services_version = 2131427335;
    }

    public static final class id {
        public static final int adjust_height = 2131361819;
        public static final int adjust_width = 2131361820;
        public static final int auto = 2131361825;
        public static final int button = 2131361831;
        public static final int center = 2131361835;
        public static final int dark = 2131361863;
        public static final int icon_only = 2131361893;
        public static final int light = 2131361905;
        public static final int none = 2131361927;
        public static final int normal = 2131361928;
        public static final int radio = 2131361942;
        public static final int standard = 2131361982;
        public static final int text = 2131361989;
        public static final int text2 = 2131361990;
        public static final int wide = 2131362014;
        public static final int wrap_content = 2131362016;
    }

    public static final class drawable {
        public static final int common_full_open_on_phone = 2131230847;
        public static final int common_google_signin_btn_icon_dark = 2131230848;
        public static final int common_google_signin_btn_icon_dark_focused = 2131230849;
        public static final int common_google_signin_btn_icon_dark_normal = 2131230850;
        public static final int common_google_signin_btn_icon_dark_normal_background = 2131230851;
        public static final int common_google_signin_btn_icon_disabled = 2131230852;
        public static final int common_google_signin_btn_icon_light = 2131230853;
        public static final int common_google_signin_btn_icon_light_focused = 2131230854;
        public static final int common_google_signin_btn_icon_light_normal = 2131230855;
        public static final int common_google_signin_btn_icon_light_normal_background = 2131230856;
        public static final int common_google_signin_btn_text_dark = 2131230857;
        public static final int common_google_signin_btn_text_dark_focused = 2131230858;
        public static final int common_google_signin_btn_text_dark_normal = 2131230859;
        public static final int common_google_signin_btn_text_dark_normal_background = 2131230860;
        public static final int common_google_signin_btn_text_disabled = 2131230861;
        public static final int common_google_signin_btn_text_light = 2131230862;
        public static final int common_google_signin_btn_text_light_focused = 2131230863;
        public static final int common_google_signin_btn_text_light_normal = 2131230864;
        public static final int common_google_signin_btn_text_light_normal_background = 2131230865;
        public static final int googleg_disabled_color_18 = 2131230890;
        public static final int googleg_standard_color_18 = 2131230891;
    }

    public static final class color {
        public static final int common_google_signin_btn_text_dark = 2131099714;
        public static final int common_google_signin_btn_text_dark_default = 2131099715;
        public static final int common_google_signin_btn_text_dark_disabled = 2131099716;
        public static final int common_google_signin_btn_text_dark_focused = 2131099717;
        public static final int common_google_signin_btn_text_dark_pressed = 2131099718;
        public static final int common_google_signin_btn_text_light = 2131099719;
        public static final int common_google_signin_btn_text_light_default = 2131099720;
        public static final int common_google_signin_btn_text_light_disabled = 2131099721;
        public static final int common_google_signin_btn_text_light_focused = 2131099722;
        public static final int common_google_signin_btn_text_light_pressed = 2131099723;
        public static final int common_google_signin_btn_tint = 2131099724;
    }

    public static final class attr {
        public static final int buttonSize = 2130968652;
        public static final int circleCrop = 2130968665;
        public static final int colorScheme = 2130968686;
        public static final int imageAspectRatio = 2130968783;
        public static final int imageAspectRatioAdjust = 2130968784;
        public static final int scopeUris = 2130968899;
    }
}
