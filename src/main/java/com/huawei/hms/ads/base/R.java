package com.huawei.hms.ads.base;

public final class R {

    public static final class attr {
        public static final int hiad_adId = 2130903186;
        public static final int hiad_bannerSize = 2130903187;
        public static final int hiad_roundCorner = 2130903192;

        private attr() {
        }
    }

    public static final class color {
        public static final int emui_color_bg = 2131034168;
        public static final int hiad_0_percent_black = 2131034179;
        public static final int hiad_10_percent_black = 2131034180;
        public static final int hiad_10_percent_white = 2131034181;
        public static final int hiad_15_percent_white = 2131034182;
        public static final int hiad_20_percent_black = 2131034183;
        public static final int hiad_25_percent_white = 2131034184;
        public static final int hiad_30_percent_black = 2131034185;
        public static final int hiad_30_percent_white = 2131034186;
        public static final int hiad_40_percent_white = 2131034187;
        public static final int hiad_50_percent_black = 2131034188;
        public static final int hiad_50_percent_white = 2131034189;
        public static final int hiad_60_percent_black = 2131034190;
        public static final int hiad_62_percent_black = 2131034191;
        public static final int hiad_70_percent_black = 2131034192;
        public static final int hiad_80_percent_black = 2131034193;
        public static final int hiad_80_percent_white = 2131034194;
        public static final int hiad_activie_app_desc_color = 2131034195;
        public static final int hiad_app_down_installing_bg = 2131034196;
        public static final int hiad_app_down_installing_stroke = 2131034197;
        public static final int hiad_app_down_installing_text = 2131034198;
        public static final int hiad_app_down_processing_backgroud = 2131034199;
        public static final int hiad_app_down_processing_progress = 2131034200;
        public static final int hiad_app_down_processing_text = 2131034201;
        public static final int hiad_app_text_color = 2131034202;
        public static final int hiad_continue_play_btn_text = 2131034203;
        public static final int hiad_dialog_gray_10 = 2131034204;
        public static final int hiad_down_normal_bg = 2131034205;
        public static final int hiad_down_normal_bg_press = 2131034206;
        public static final int hiad_down_normal_stroke = 2131034207;
        public static final int hiad_down_normal_text = 2131034208;
        public static final int hiad_emui_8_btn_color = 2131034209;
        public static final int hiad_emui_9_btn_color = 2131034210;
        public static final int hiad_emui_accent = 2131034211;
        public static final int hiad_emui_black = 2131034212;
        public static final int hiad_emui_color_1 = 2131034213;
        public static final int hiad_emui_color_10 = 2131034214;
        public static final int hiad_emui_color_11 = 2131034215;
        public static final int hiad_emui_color_2 = 2131034216;
        public static final int hiad_emui_color_3 = 2131034217;
        public static final int hiad_emui_color_4 = 2131034218;
        public static final int hiad_emui_color_5 = 2131034219;
        public static final int hiad_emui_color_6 = 2131034220;
        public static final int hiad_emui_color_7 = 2131034221;
        public static final int hiad_emui_color_8 = 2131034222;
        public static final int hiad_emui_color_9 = 2131034223;
        public static final int hiad_emui_color_gray_1 = 2131034224;
        public static final int hiad_emui_color_gray_10 = 2131034225;
        public static final int hiad_emui_color_gray_2 = 2131034226;
        public static final int hiad_emui_color_gray_3 = 2131034227;
        public static final int hiad_emui_color_gray_4 = 2131034228;
        public static final int hiad_emui_color_gray_5 = 2131034229;
        public static final int hiad_emui_color_gray_6 = 2131034230;
        public static final int hiad_emui_color_gray_7 = 2131034231;
        public static final int hiad_emui_color_gray_8 = 2131034232;
        public static final int hiad_emui_color_gray_9 = 2131034233;
        public static final int hiad_emui_functional_blue = 2131034234;
        public static final int hiad_emui_functional_green = 2131034235;
        public static final int hiad_emui_functional_red = 2131034236;
        public static final int hiad_emui_primary = 2131034237;
        public static final int hiad_emui_white = 2131034238;
        public static final int hiad_landing_app_down_normal_bg = 2131034239;
        public static final int hiad_landing_app_down_normal_bg_pressed = 2131034240;
        public static final int hiad_open_btn_normal_bg = 2131034241;
        public static final int hiad_open_btn_pressed_bg = 2131034242;
        public static final int hiad_seekbar_thumb_edge_color = 2131034243;
        public static final int hiad_text_color_ad_hiden = 2131034244;
        public static final int hiad_text_shadow_color = 2131034245;
        public static final int hiad_transparent = 2131034246;
        public static final int hiad_video_buffer_progress_end = 2131034247;
        public static final int hiad_video_buffer_progress_start = 2131034248;
        public static final int hiad_video_progress_bg = 2131034249;
        public static final int hiad_video_progress_blue = 2131034250;
        public static final int hiad_video_progress_buffer = 2131034251;
        public static final int hiad_video_time_txt = 2131034252;
        public static final int hiad_whythisad_btn_fb_bg_normal_color = 2131034253;
        public static final int hiad_whythisad_btn_fb_bg_special_color = 2131034254;
        public static final int hiad_whythisad_btn_fb_text_color = 2131034255;
        public static final int hiad_whythisad_btn_hide_text_color = 2131034256;
        public static final int hiad_whythisad_btn_why_text_color = 2131034257;
        public static final int hiad_whythisad_normal_bg = 2131034258;
        public static final int hiad_whythisad_normal_bg_pressed = 2131034259;
        public static final int hiad_whythisad_root_bg = 2131034260;

        private color() {
        }
    }

    public static final class dimen {
        public static final int hiad_10_dp = 2131099749;
        public static final int hiad_12_dp = 2131099750;
        public static final int hiad_14_dp = 2131099751;
        public static final int hiad_16_dp = 2131099752;
        public static final int hiad_17_dp = 2131099753;
        public static final int hiad_1_dp = 2131099754;
        public static final int hiad_20_dp = 2131099755;
        public static final int hiad_22_dp = 2131099756;
        public static final int hiad_24_dp = 2131099757;
        public static final int hiad_2_dp = 2131099758;
        public static final int hiad_32_dp = 2131099759;
        public static final int hiad_36_dp = 2131099760;
        public static final int hiad_3_dp = 2131099761;
        public static final int hiad_40_dp = 2131099762;
        public static final int hiad_48_dp = 2131099763;
        public static final int hiad_4_dp = 2131099764;
        public static final int hiad_54_dp = 2131099765;
        public static final int hiad_56_dp = 2131099766;
        public static final int hiad_66_dp = 2131099767;
        public static final int hiad_6_dp = 2131099768;
        public static final int hiad_72_dp = 2131099769;
        public static final int hiad_7_dp = 2131099770;
        public static final int hiad_8_dp = 2131099771;
        public static final int hiad_ad_label_margin_bottom = 2131099772;
        public static final int hiad_ad_label_margin_start = 2131099773;
        public static final int hiad_ad_label_text_size = 2131099774;
        public static final int hiad_alert_msg_margin_b = 2131099775;
        public static final int hiad_app_detail_height = 2131099776;
        public static final int hiad_app_detail_padding = 2131099777;
        public static final int hiad_app_download_height = 2131099778;
        public static final int hiad_app_download_padding = 2131099779;
        public static final int hiad_app_download_width = 2131099780;
        public static final int hiad_app_icon_size = 2131099781;
        public static final int hiad_app_permission_width = 2131099782;
        public static final int hiad_download_bar_height = 2131099783;
        public static final int hiad_download_bar_item_icon_size = 2131099784;
        public static final int hiad_download_bar_item_min_text = 2131099785;
        public static final int hiad_download_bar_item_text = 2131099786;
        public static final int hiad_download_button_radius = 2131099787;
        public static final int hiad_download_button_stroke_processing_width = 2131099788;
        public static final int hiad_download_button_stroke_width = 2131099789;
        public static final int hiad_emui_master_body_1 = 2131099790;
        public static final int hiad_emui_master_body_2 = 2131099791;
        public static final int hiad_emui_master_caption_1 = 2131099792;
        public static final int hiad_emui_master_caption_2 = 2131099793;
        public static final int hiad_emui_master_display_1 = 2131099794;
        public static final int hiad_emui_master_display_2 = 2131099795;
        public static final int hiad_emui_master_display_3 = 2131099796;
        public static final int hiad_emui_master_display_4 = 2131099797;
        public static final int hiad_emui_master_display_5 = 2131099798;
        public static final int hiad_emui_master_subtitle = 2131099799;
        public static final int hiad_emui_master_title_1 = 2131099800;
        public static final int hiad_emui_master_title_2 = 2131099801;
        public static final int hiad_extand_download_button_radius = 2131099802;
        public static final int hiad_linespacing_l = 2131099803;
        public static final int hiad_linespacing_m = 2131099804;
        public static final int hiad_linespacing_s = 2131099805;
        public static final int hiad_margin_l = 2131099806;
        public static final int hiad_margin_m = 2131099807;
        public static final int hiad_margin_s = 2131099808;
        public static final int hiad_margin_xl = 2131099809;
        public static final int hiad_margin_xs = 2131099810;
        public static final int hiad_native_video_play_btn_h = 2131099811;
        public static final int hiad_native_video_play_btn_w = 2131099812;
        public static final int hiad_non_wifi_alert_msg_text_margin_side = 2131099813;
        public static final int hiad_non_wifi_alert_msg_text_size = 2131099814;
        public static final int hiad_non_wifi_play_button_h = 2131099815;
        public static final int hiad_non_wifi_play_button_w = 2131099816;
        public static final int hiad_padding_l = 2131099817;
        public static final int hiad_padding_m = 2131099818;
        public static final int hiad_padding_s = 2131099819;
        public static final int hiad_padding_xl = 2131099820;
        public static final int hiad_padding_xs = 2131099821;
        public static final int hiad_page_margin_side = 2131099822;
        public static final int hiad_radius_l = 2131099823;
        public static final int hiad_radius_m = 2131099824;
        public static final int hiad_radius_s = 2131099825;
        public static final int hiad_reward_button_height = 2131099826;
        public static final int hiad_text_12_sp = 2131099827;
        public static final int hiad_text_13_sp = 2131099828;
        public static final int hiad_text_14_sp = 2131099829;
        public static final int hiad_text_15_sp = 2131099830;
        public static final int hiad_text_16_sp = 2131099831;
        public static final int hiad_text_18_sp = 2131099832;
        public static final int hiad_text_9_sp = 2131099833;
        public static final int hiad_video_buffering_w = 2131099834;
        public static final int hiad_video_play_time_marge_l = 2131099835;
        public static final int hiad_video_progressbar_h = 2131099836;
        public static final int hiad_video_sound_toggle_h = 2131099837;
        public static final int hiad_video_sound_toggle_w = 2131099838;
        public static final int hiad_video_time_margin_b = 2131099839;
        public static final int hiad_video_total_time_marge_r = 2131099840;
        public static final int hiad_wifi_preload_label_v_m = 2131099841;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int hiad_bg_permission_circle = 2131165353;
        public static final int hiad_choices_adchoice = 2131165357;
        public static final int hiad_choices_whythisad_info = 2131165365;
        public static final int hiad_choices_whythisad_x = 2131165366;

        private drawable() {
        }
    }

    public static final class id {
        public static final int hiad_id_video_texture_view = 2131230879;
        public static final int hiad_permissions_dialog_child_tv = 2131230890;
        public static final int hiad_permissions_dialog_content_lv = 2131230891;
        public static final int hiad_permissions_dialog_content_title_tv = 2131230892;
        public static final int hiad_permissions_dialog_parent_tv = 2131230893;

        private id() {
        }
    }

    public static final class layout {
        public static final int hiad_permission_dialog_child_item = 2131361843;
        public static final int hiad_permission_dialog_cotent = 2131361844;
        public static final int hiad_permission_dialog_parent_item = 2131361845;
        public static final int hiad_view_video = 2131361852;

        private layout() {
        }
    }

    public static final class plurals {
        public static final int hiad_dismiss_dilaog = 2131492864;
        public static final int hiad_no_prompt_in_days = 2131492865;
        public static final int hiad_reward_countdown = 2131492866;

        private plurals() {
        }
    }

    public static final class string {
        public static final int hiad_ad_label = 2131624269;
        public static final int hiad_ad_label_new = 2131624270;
        public static final int hiad_app_installed = 2131624271;
        public static final int hiad_app_open_notification = 2131624272;
        public static final int hiad_app_permission = 2131624273;
        public static final int hiad_choices_ad_closed = 2131624274;
        public static final int hiad_choices_ad_no_interest = 2131624275;
        public static final int hiad_choices_hide = 2131624276;
        public static final int hiad_choices_whythisad = 2131624277;
        public static final int hiad_consume_data_to_play_video = 2131624278;
        public static final int hiad_consume_data_to_play_video_no_data_size = 2131624279;
        public static final int hiad_continue_download = 2131624280;
        public static final int hiad_continue_download_new = 2131624281;
        public static final int hiad_continue_to_play = 2131624282;
        public static final int hiad_copy_link = 2131624283;
        public static final int hiad_data_size_prompt = 2131624284;
        public static final int hiad_default_app_name = 2131624285;
        public static final int hiad_default_skip_text = 2131624286;
        public static final int hiad_default_skip_text_time = 2131624287;
        public static final int hiad_detail = 2131624288;
        public static final int hiad_detail_download_now = 2131624289;
        public static final int hiad_dialog_accept = 2131624290;
        public static final int hiad_dialog_allow = 2131624291;
        public static final int hiad_dialog_cancel = 2131624292;
        public static final int hiad_dialog_close = 2131624293;
        public static final int hiad_dialog_continue = 2131624294;
        public static final int hiad_dialog_dismiss = 2131624295;
        public static final int hiad_dialog_install_desc = 2131624296;
        public static final int hiad_dialog_install_source = 2131624297;
        public static final int hiad_dialog_ok = 2131624298;
        public static final int hiad_dialog_open = 2131624299;
        public static final int hiad_dialog_reject = 2131624300;
        public static final int hiad_dialog_title = 2131624301;
        public static final int hiad_dialog_title_tip = 2131624302;
        public static final int hiad_download_app_via_mobile_data = 2131624303;
        public static final int hiad_download_download = 2131624304;
        public static final int hiad_download_download_with_size = 2131624305;
        public static final int hiad_download_failed_toast_content = 2131624306;
        public static final int hiad_download_file_corrupted = 2131624307;
        public static final int hiad_download_file_not_exist = 2131624308;
        public static final int hiad_download_install = 2131624309;
        public static final int hiad_download_installing = 2131624310;
        public static final int hiad_download_no_space = 2131624311;
        public static final int hiad_download_open = 2131624312;
        public static final int hiad_download_resume = 2131624313;
        public static final int hiad_download_retry_toast_content = 2131624314;
        public static final int hiad_download_use_mobile_network = 2131624315;
        public static final int hiad_download_use_mobile_network_zh = 2131624316;
        public static final int hiad_install_completed = 2131624317;
        public static final int hiad_landing_page_open_app = 2131624318;
        public static final int hiad_link_already_copied = 2131624319;
        public static final int hiad_mobile_download_prompt = 2131624320;
        public static final int hiad_network_error = 2131624321;
        public static final int hiad_network_no_available = 2131624322;
        public static final int hiad_no_more_remind = 2131624323;
        public static final int hiad_non_wifi_download_prompt = 2131624324;
        public static final int hiad_non_wifi_download_prompt_zh = 2131624325;
        public static final int hiad_open_in_browser = 2131624326;
        public static final int hiad_page_load_failed = 2131624327;
        public static final int hiad_permission_dialog_title = 2131624328;
        public static final int hiad_prepare_download = 2131624329;
        public static final int hiad_prepare_download_title = 2131624330;
        public static final int hiad_prepare_download_zh = 2131624331;
        public static final int hiad_privacy_policy = 2131624332;
        public static final int hiad_refresh = 2131624333;
        public static final int hiad_reminder_app_over_size = 2131624334;
        public static final int hiad_reward_close_dialog_close = 2131624335;
        public static final int hiad_reward_close_dialog_continue = 2131624336;
        public static final int hiad_reward_close_dialog_message = 2131624337;
        public static final int hiad_whether_download = 2131624338;
        public static final int hiad_wifi_loaded_already = 2131624339;
        public static final int hiad_wifi_loaded_already_zh = 2131624340;

        private string() {
        }
    }

    public static final class style {
        public static final int HIAD_Permissions_child_text = 2131689659;
        public static final int HIAD_Permissions_parent_text = 2131689660;
        public static final int HIAD_Permissions_title_text = 2131689661;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] PPSBannerView = new int[]{2130903186, 2130903187};
        public static final int PPSBannerView_hiad_adId = 0;
        public static final int PPSBannerView_hiad_bannerSize = 1;
        public static final int[] PPSRoundCornerLayout = new int[]{2130903192};
        public static final int PPSRoundCornerLayout_hiad_roundCorner = 0;

        private styleable() {
        }
    }

    private R() {
    }
}
