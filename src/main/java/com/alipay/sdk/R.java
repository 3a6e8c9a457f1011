package com.alipay.sdk;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int alpha = 2130903086;
        public static int font = 2130903547;
        public static int fontProviderAuthority = 2130903549;
        public static int fontProviderCerts = 2130903550;
        public static int fontProviderFetchStrategy = 2130903552;
        public static int fontProviderFetchTimeout = 2130903553;
        public static int fontProviderPackage = 2130903554;
        public static int fontProviderQuery = 2130903555;
        public static int fontStyle = 2130903557;
        public static int fontVariationSettings = 2130903558;
        public static int fontWeight = 2130903559;
        public static int ttcIndex = 2130904266;
    }

    public static final class color {
        private color() {
        }

        public static int notification_action_color_filter = 2131034873;
        public static int notification_icon_bg_color = 2131034874;
        public static int ripple_material_light = 2131034887;
        public static int secondary_text_default_material_light = 2131034889;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int compat_button_inset_horizontal_material = 2131099736;
        public static int compat_button_inset_vertical_material = 2131099737;
        public static int compat_button_padding_horizontal_material = 2131099738;
        public static int compat_button_padding_vertical_material = 2131099739;
        public static int compat_control_corner_material = 2131099740;
        public static int compat_notification_large_icon_max_height = 2131099741;
        public static int compat_notification_large_icon_max_width = 2131099742;
        public static int notification_action_icon_size = 2131100435;
        public static int notification_action_text_size = 2131100436;
        public static int notification_big_circle_margin = 2131100437;
        public static int notification_content_margin_start = 2131100438;
        public static int notification_large_icon_height = 2131100439;
        public static int notification_large_icon_width = 2131100440;
        public static int notification_main_column_padding_top = 2131100441;
        public static int notification_media_narrow_margin = 2131100442;
        public static int notification_right_icon_size = 2131100443;
        public static int notification_right_side_padding_top = 2131100444;
        public static int notification_small_icon_background_padding = 2131100445;
        public static int notification_small_icon_size_as_large = 2131100446;
        public static int notification_subtext_size = 2131100447;
        public static int notification_top_pad = 2131100448;
        public static int notification_top_pad_large_text = 2131100449;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int notification_action_background = 2131165481;
        public static int notification_bg = 2131165482;
        public static int notification_bg_low = 2131165483;
        public static int notification_bg_low_normal = 2131165484;
        public static int notification_bg_low_pressed = 2131165485;
        public static int notification_bg_normal = 2131165486;
        public static int notification_bg_normal_pressed = 2131165487;
        public static int notification_icon_background = 2131165488;
        public static int notification_template_icon_bg = 2131165490;
        public static int notification_template_icon_low_bg = 2131165491;
        public static int notification_tile_bg = 2131165492;
        public static int notify_panel_notification_icon_bg = 2131165493;
    }

    public static final class id {
        private id() {
        }

        public static int action_container = 2131230782;
        public static int action_divider = 2131230784;
        public static int action_image = 2131230785;
        public static int action_text = 2131230791;
        public static int actions = 2131230792;
        public static int async = 2131230809;
        public static int blocking = 2131230824;
        public static int chronometer = 2131230878;
        public static int forever = 2131230989;
        public static int icon = 2131231016;
        public static int icon_group = 2131231017;
        public static int info = 2131231028;
        public static int italic = 2131231032;
        public static int line1 = 2131231042;
        public static int line3 = 2131231043;
        public static int normal = 2131231136;
        public static int notification_background = 2131231139;
        public static int notification_main_column = 2131231140;
        public static int notification_main_column_container = 2131231141;
        public static int right_icon = 2131231214;
        public static int right_side = 2131231215;
        public static int tag_transition_group = 2131231319;
        public static int tag_unhandled_key_event_manager = 2131231320;
        public static int tag_unhandled_key_listeners = 2131231321;
        public static int text = 2131231324;
        public static int text2 = 2131231325;
        public static int time = 2131231340;
        public static int title = 2131231344;
    }

    public static final class integer {
        private integer() {
        }

        public static int status_bar_notification_info_maxnum = 2131296323;
    }

    public static final class layout {
        private layout() {
        }

        public static int notification_action = 2131427461;
        public static int notification_action_tombstone = 2131427462;
        public static int notification_template_custom_big = 2131427463;
        public static int notification_template_icon_group = 2131427464;
        public static int notification_template_part_chronometer = 2131427465;
        public static int notification_template_part_time = 2131427466;
    }

    public static final class string {
        private string() {
        }

        public static int status_bar_notification_info_overflow = 2131689950;
    }

    public static final class style {
        private style() {
        }

        public static int TextAppearance_Compat_Notification = 2131755460;
        public static int TextAppearance_Compat_Notification_Info = 2131755461;
        public static int TextAppearance_Compat_Notification_Line2 = 2131755462;
        public static int TextAppearance_Compat_Notification_Time = 2131755463;
        public static int TextAppearance_Compat_Notification_Title = 2131755464;
        public static int Widget_Compat_NotificationActionContainer = 2131755834;
        public static int Widget_Compat_NotificationActionText = 2131755835;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] ColorStateListItem = { 16843173, 16843551, 16844359,
        2130903086, 2130903664 };
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] FontFamily = { 2130903549, 2130903550, 2130903551, 2130903552,
        2130903553, 2130903554, 2130903555, 2130903556 };
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143,
        16844144, 2130903547, 2130903557, 2130903558, 2130903559, 2130904266 };
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int[] GradientColor = { 16843165, 16843166, 16843169, 16843170,
        16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
        public static int[] GradientColorItem = { 16843173, 16844052 };
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
    }
}
