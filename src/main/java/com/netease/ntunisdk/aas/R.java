package com.netease.ntunisdk.aas;

public final class R {

    public static final class color {
        public static int noah_game__aas_btn_cancel = 2131034337;
        public static int noah_game__aas_btn_confirm = 2131034338;
        public static int noah_game__aas_text = 2131034339;
        public static int noah_game__aas_text_highlight = 2131034340;
        public static int noah_game__aas_text_remind = 2131034341;
        public static int noah_game__aas_tips = 2131034342;
        public static int noah_game__aas_tips_highlight = 2131034343;
        public static int noah_game__aas_tips_highlight_bold = 2131034344;
        public static int noah_game__aas_title = 2131034345;
        public static int noah_game__aas_toast = 2131034346;
        public static int noah_game__aas_toast_highlight = 2131034347;
        public static int noah_game__aas_toast_highlight_bold = 2131034348;
        public static int noah_game__aas_transparent = 2131034349;

        private color() {
        }
    }

    public static final class dimen {
        public static int noah_game__aas_btn_cancel = 2131100300;
        public static int noah_game__aas_btn_confirm = 2131100301;
        public static int noah_game__aas_btn_height = 2131100302;
        public static int noah_game__aas_btn_width = 2131100303;
        public static int noah_game__aas_countdown_float_height = 2131100304;
        public static int noah_game__aas_countdown_toast_max_width = 2131100305;
        public static int noah_game__aas_countdown_toast_padding_top_bottom = 2131100306;
        public static int noah_game__aas_dialog_max_text_height = 2131100307;
        public static int noah_game__aas_dialog_min_text_height = 2131100308;
        public static int noah_game__aas_dialog_width = 2131100309;
        public static int noah_game__aas_measure_dialog_height = 2131100310;
        public static int noah_game__aas_measure_dialog_width = 2131100311;
        public static int noah_game__aas_space_10 = 2131100312;
        public static int noah_game__aas_space_12_5 = 2131100313;
        public static int noah_game__aas_space_15 = 2131100314;
        public static int noah_game__aas_space_2 = 2131100315;
        public static int noah_game__aas_space_20 = 2131100316;
        public static int noah_game__aas_space_3 = 2131100317;
        public static int noah_game__aas_space_4 = 2131100318;
        public static int noah_game__aas_space_5 = 2131100319;
        public static int noah_game__aas_space_7_5 = 2131100320;
        public static int noah_game__aas_text = 2131100321;
        public static int noah_game__aas_text_highlight = 2131100322;
        public static int noah_game__aas_text_remind = 2131100323;
        public static int noah_game__aas_tips = 2131100324;
        public static int noah_game__aas_tips_highlight = 2131100325;
        public static int noah_game__aas_tips_highlight_bold = 2131100326;
        public static int noah_game__aas_title = 2131100327;
        public static int noah_game__aas_toast = 2131100328;
        public static int noah_game__aas_toast_highlight = 2131100329;
        public static int noah_game__aas_toast_highlight_bold = 2131100330;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int noah_game__aas_bg = 2131165862;
        public static int noah_game__aas_btn_cancel = 2131165853;
        public static int noah_game__aas_btn_cancel_normal = 2131165855;
        public static int noah_game__aas_btn_cancel_pressed = 2131165856;
        public static int noah_game__aas_btn_confirm = 2131165854;
        public static int noah_game__aas_btn_confirm_normal = 2131165857;
        public static int noah_game__aas_btn_confirm_pressed = 2131165858;
        public static int noah_game__aas_mask = 2131165859;
        public static int noah_game__aas_tips_bg = 2131165860;
        public static int noah_game__aas_toast_bg_full = 2131165861;

        private drawable() {
        }
    }

    public static final class id {
        public static int noah_game__aas_alert_message = 2131231587;
        public static int noah_game__aas_alert_title = 2131231588;
        public static int noah_game__aas_btn_divider = 2131231589;
        public static int noah_game__aas_cancel = 2131231590;
        public static int noah_game__aas_confirm = 2131231591;
        public static int noah_game__aas_countdown_toast_layout = 2131231592;
        public static int noah_game__aas_left_time = 2131231593;
        public static int noah_game__aas_left_time_today = 2131231594;
        public static int noah_game__aas_realname = 2131231595;
        public static int noah_game__alert_dialog_selector = 2131231596;
        public static int noah_game__verify_fail_rule_header = 2131231597;

        private id() {
        }
    }

    public static final class layout {
        public static int noah_game__aas_countdown_float = 2131362074;
        public static int noah_game__aas_countdown_toast = 2131362075;
        public static int noah_game__aas_dialog = 2131362076;
        public static int noah_game__aas_measure_dialog = 2131362077;

        private layout() {
        }
    }

    public static final class string {
        public static int noah_game__aas_check_quit_msg = 2131428047;
        public static int noah_game__aas_close = 2131428048;
        public static int noah_game__aas_countdown_float_left_time = 2131428049;
        public static int noah_game__aas_countdown_float_left_time_short = 2131428050;
        public static int noah_game__aas_countdown_float_prefix = 2131428051;
        public static int noah_game__aas_countdown_float_suffix = 2131428052;
        public static int noah_game__aas_force_quit_msg = 2131428053;
        public static int noah_game__aas_friendly_tip = 2131428054;
        public static int noah_game__aas_i_know = 2131428055;
        public static int noah_game__aas_internal_error = 2131428056;
        public static int noah_game__aas_left_time_today = 2131428057;
        public static int noah_game__aas_measure_title = 2131428058;
        public static int noah_game__aas_network_error = 2131428059;
        public static int noah_game__aas_quit = 2131428060;
        public static int noah_game__aas_realname_verify_force_msg = 2131428061;
        public static int noah_game__aas_realname_verify_optional_msg = 2131428062;
        public static int noah_game__aas_realname_with_underline = 2131428063;
        public static int noah_game__aas_rules = 2131428064;
        public static int noah_game__aas_rules_header = 2131428065;
        public static int noah_game__aas_verify = 2131428066;

        private string() {
        }
    }

    public static final class style {
        public static int NoahGameAAS = 2131493437;
        public static int NoahGameAAS_Dialog = 2131493438;

        private style() {
        }
    }

    private R() {
    }
}
