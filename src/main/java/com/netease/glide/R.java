package com.netease.glide;

public final class R {
    private R() { }

    public static final class attr {
        public static int alpha = 2130903079;
        public static int coordinatorLayoutStyle = 2130903134;
        public static int font = 2130903156;
        public static int fontProviderAuthority = 2130903158;
        public static int fontProviderCerts = 2130903159;
        public static int fontProviderFetchStrategy = 2130903160;
        public static int fontProviderFetchTimeout = 2130903161;
        public static int fontProviderPackage = 2130903162;
        public static int fontProviderQuery = 2130903163;
        public static int fontStyle = 2130903164;
        public static int fontVariationSettings = 2130903165;
        public static int fontWeight = 2130903166;
        public static int keylines = 2130903183;
        public static int layout_anchor = 2130903186;
        public static int layout_anchorGravity = 2130903187;
        public static int layout_behavior = 2130903188;
        public static int layout_dodgeInsetEdges = 2130903189;
        public static int layout_insetEdge = 2130903190;
        public static int layout_keyline = 2130903191;
        public static int statusBarBackground = 2130903252;
        public static int ttcIndex = 2130903303;

        private attr() { }
    }

    public static final class color {
        public static int notification_action_color_filter = 2131034176;
        public static int notification_icon_bg_color = 2131034177;
        public static int ripple_material_light = 2131034187;
        public static int secondary_text_default_material_light = 2131034189;

        private color() { }
    }

    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131099723;
        public static int compat_button_inset_vertical_material = 2131099724;
        public static int compat_button_padding_horizontal_material = 2131099725;
        public static int compat_button_padding_vertical_material = 2131099726;
        public static int compat_control_corner_material = 2131099727;
        public static int compat_notification_large_icon_max_height = 2131099728;
        public static int compat_notification_large_icon_max_width = 2131099729;
        public static int notification_action_icon_size = 2131099740;
        public static int notification_action_text_size = 2131099741;
        public static int notification_big_circle_margin = 2131099742;
        public static int notification_content_margin_start = 2131099743;
        public static int notification_large_icon_height = 2131099744;
        public static int notification_large_icon_width = 2131099745;
        public static int notification_main_column_padding_top = 2131099746;
        public static int notification_media_narrow_margin = 2131099747;
        public static int notification_right_icon_size = 2131099748;
        public static int notification_right_side_padding_top = 2131099749;
        public static int notification_small_icon_background_padding = 2131099750;
        public static int notification_small_icon_size_as_large = 2131099751;
        public static int notification_subtext_size = 2131099752;
        public static int notification_top_pad = 2131099753;
        public static int notification_top_pad_large_text = 2131099754;

        private dimen() { }
    }

    public static final class drawable {
        public static int notification_action_background = 2131165404;
        public static int notification_bg = 2131165405;
        public static int notification_bg_low = 2131165406;
        public static int notification_bg_low_normal = 2131165407;
        public static int notification_bg_low_pressed = 2131165408;
        public static int notification_bg_normal = 2131165409;
        public static int notification_bg_normal_pressed = 2131165410;
        public static int notification_icon_background = 2131165411;
        public static int notification_template_icon_bg = 2131165412;
        public static int notification_template_icon_low_bg = 2131165413;
        public static int notification_tile_bg = 2131165414;
        public static int notify_panel_notification_icon_bg = 2131165415;

        private drawable() { }
    }

    public static final class id {
        public static int action_container = 2131230736;
        public static int action_divider = 2131230738;
        public static int action_image = 2131230739;
        public static int action_text = 2131230745;
        public static int actions = 2131230746;
        public static int async = 2131230752;
        public static int blocking = 2131230848;
        public static int bottom = 2131230849;
        public static int chronometer = 2131230865;
        public static int end = 2131230883;
        public static int forever = 2131230889;
        public static int glide_custom_view_target_tag = 2131230890;
        public static int icon = 2131230895;
        public static int icon_group = 2131230896;
        public static int info = 2131230901;
        public static int italic = 2131230902;
        public static int left = 2131230907;
        public static int line1 = 2131230908;
        public static int line3 = 2131230909;
        public static int none = 2131230917;
        public static int normal = 2131230918;
        public static int notification_background = 2131230919;
        public static int notification_main_column = 2131230920;
        public static int notification_main_column_container = 2131230921;
        public static int right = 2131230928;
        public static int right_icon = 2131230929;
        public static int right_side = 2131230930;
        public static int start = 2131230956;
        public static int tag_transition_group = 2131230961;
        public static int tag_unhandled_key_event_manager = 2131230962;
        public static int tag_unhandled_key_listeners = 2131230963;
        public static int text = 2131230964;
        public static int text2 = 2131230965;
        public static int time = 2131230969;
        public static int title = 2131230970;
        public static int top = 2131230973;

        private id() { }
    }

    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131296260;

        private integer() { }
    }

    public static final class layout {
        public static int notification_action = 2131361828;
        public static int notification_action_tombstone = 2131361829;
        public static int notification_template_custom_big = 2131361830;
        public static int notification_template_icon_group = 2131361831;
        public static int notification_template_part_chronometer = 2131361832;
        public static int notification_template_part_time = 2131361833;

        private layout() { }
    }

    public static final class string {
        public static int status_bar_notification_info_overflow = 2131427504;

        private string() { }
    }

    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131493105;
        public static int TextAppearance_Compat_Notification_Info = 2131493106;
        public static int TextAppearance_Compat_Notification_Line2 = 2131493107;
        public static int TextAppearance_Compat_Notification_Time = 2131493108;
        public static int TextAppearance_Compat_Notification_Title = 2131493109;
        public static int Widget_Compat_NotificationActionContainer = 2131493228;
        public static int Widget_Compat_NotificationActionText = 2131493229;
        public static int Widget_Support_CoordinatorLayout = 2131493230;

        private style() { }
    }

    public static final class styleable {
        public static int ColorStateListItem_alpha = 2;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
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
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFetchStrategy = 2;
        public static int FontFamily_fontProviderFetchTimeout = 3;
        public static int FontFamily_fontProviderPackage = 4;
        public static int FontFamily_fontProviderQuery = 5;
        public static int GradientColorItem_android_color = 0;
        public static int GradientColorItem_android_offset = 1;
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
        public static int[] ColorStateListItem = { 16843173, 16843551, 2130903079 };
        public static int[] CoordinatorLayout = { 2130903183, 2130903252 };
        public static int[] CoordinatorLayout_Layout = { 16842931, 2130903186, 2130903187, 2130903188, 2130903189, 2130903190, 2130903191 };
        public static int[] FontFamily = { 2130903158, 2130903159, 2130903160, 2130903161, 2130903162, 2130903163 };
        public static int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903156, 2130903164, 2130903165, 2130903166, 2130903303 };
        public static int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        public static int[] GradientColorItem = { 16843173, 16844052 };

        private styleable() { }
    }
}
