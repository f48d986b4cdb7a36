package com.bellaren.sdk;

public final class R {
    private R() {}

    public static final class anim {
        private anim() {}

        public static int modal_fade_in = 2130772009;

        public static int modal_fade_out = 2130772010;

        public static int modal_scale_in = 2130772011;

        public static int modal_scale_out = 2130772012;
    }

    public static final class color {
        private color() {}

        public static int black = 2131099681;

        public static int border_light = 2131099682;

        public static int border_medium = 2131099683;

        public static int checkbox_selected_background = 2131099702;

        public static int checkbox_selected_checkmark = 2131099703;

        public static int checkbox_unselected_background = 2131099704;

        public static int checkbox_unselected_border = 2131099705;

        public static int circle_background = 2131099706;

        public static int element_background_white = 2131099777;

        public static int icon_primary = 2131099784;

        public static int icon_secondary = 2131099785;

        public static int input_background = 2131099786;

        public static int landscape_left_column_background = 2131099787;

        public static int modal_background_color = 2131100387;

        public static int modal_button_cancel_background = 2131100388;

        public static int modal_button_cancel_text = 2131100389;

        public static int modal_button_continue_text = 2131100390;

        public static int modal_overlay_background = 2131100391;

        public static int primary_blue = 2131100451;

        public static int primary_blue_dark = 2131100452;

        public static int primary_blue_light = 2131100453;

        public static int progress_background = 2131100462;

        public static int progress_bar_background = 2131100463;

        public static int progress_foreground = 2131100464;

        public static int radio_checkbox_icon_dark = 2131100465;

        public static int rating_selected_background = 2131100466;

        public static int rating_selected_border = 2131100467;

        public static int rating_unselected_background = 2131100468;

        public static int rating_unselected_border = 2131100469;

        public static int shadow_light = 2131100476;

        public static int shadow_subtle = 2131100477;

        public static int support_accent = 2131100478;

        public static int support_accent_dark = 2131100479;

        public static int support_article_link = 2131100480;

        public static int support_background = 2131100481;

        public static int support_border = 2131100482;

        public static int support_bubble_agent = 2131100483;

        public static int support_bubble_agent_text = 2131100484;

        public static int support_bubble_user = 2131100485;

        public static int support_bubble_user_text = 2131100486;

        public static int support_button_text = 2131100487;

        public static int support_card_background = 2131100488;

        public static int support_input_background = 2131100489;

        public static int support_rating_star = 2131100490;

        public static int support_rating_star_empty = 2131100491;

        public static int support_scrim = 2131100492;

        public static int support_text_hint = 2131100493;

        public static int support_text_primary = 2131100494;

        public static int support_text_secondary = 2131100495;

        public static int support_toolbar_background = 2131100496;

        public static int survey_background = 2131100497;

        public static int survey_button_disabled = 2131100498;

        public static int survey_button_disabled_text = 2131100499;

        public static int survey_button_primary = 2131100500;

        public static int survey_button_secondary = 2131100501;

        public static int survey_button_success = 2131100502;

        public static int survey_card_background = 2131100503;

        public static int survey_input_background = 2131100504;

        public static int survey_input_border = 2131100505;

        public static int survey_input_border_focused = 2131100506;

        public static int survey_radio_selected_background = 2131100507;

        public static int survey_radio_selected_border = 2131100508;

        public static int survey_radio_unselected_background = 2131100509;

        public static int survey_radio_unselected_border = 2131100510;

        public static int survey_text_hint = 2131100511;

        public static int survey_text_primary = 2131100512;

        public static int survey_text_secondary = 2131100513;

        public static int transparent = 2131100522;

        public static int white = 2131100523;
    }

    public static final class dimen {
        private dimen() {}

        public static int survey_button_border_width = 2131166008;

        public static int survey_button_card_padding = 2131166009;

        public static int survey_button_corner_radius = 2131166010;

        public static int survey_button_height = 2131166011;

        public static int survey_button_spacing = 2131166012;

        public static int survey_button_text_size = 2131166013;

        public static int survey_card_border_width = 2131166014;

        public static int survey_card_corner_radius = 2131166015;

        public static int survey_card_elevation = 2131166016;

        public static int survey_card_margin_top = 2131166017;

        public static int survey_card_padding = 2131166018;

        public static int survey_close_button_bottom_padding = 2131166019;

        public static int survey_close_button_size = 2131166020;

        public static int survey_close_button_text_size = 2131166021;

        public static int survey_close_button_top_padding = 2131166022;

        public static int survey_description_text_size = 2131166023;

        public static int survey_header_card_padding = 2131166024;

        public static int survey_input_border_width = 2131166025;

        public static int survey_input_corner_radius = 2131166026;

        public static int survey_input_padding = 2131166027;

        public static int survey_input_text_size = 2131166028;

        public static int survey_progress_bar_height = 2131166029;

        public static int survey_progress_label_padding_bottom = 2131166030;

        public static int survey_progress_text_size = 2131166031;

        public static int survey_question_text_padding_bottom = 2131166032;

        public static int survey_question_text_size = 2131166033;

        public static int survey_radio_border_width_selected = 2131166034;

        public static int survey_radio_border_width_unselected = 2131166035;

        public static int survey_radio_corner_radius = 2131166036;

        public static int survey_radio_margin_bottom = 2131166037;

        public static int survey_radio_padding = 2131166038;

        public static int survey_screen_padding = 2131166039;

        public static int survey_title_text_size = 2131166040;
    }

    public static final class drawable {
        private drawable() {}

        public static int bellaren_circle_background = 2131230896;

        public static int bellaren_close = 2131230897;

        public static int bellaren_close_progress_circle = 2131230898;

        public static int modal_background = 2131230953;

        public static int modal_button_cancel = 2131230954;

        public static int modal_button_continue = 2131230955;

        public static int rating_button_selected = 2131231008;

        public static int rating_button_unselected = 2131231009;

        public static int rating_star_selected = 2131231010;

        public static int rating_star_unselected = 2131231011;

        public static int scale_thumb_large = 2131231012;

        public static int support_bubble_agent = 2131231013;

        public static int support_bubble_user = 2131231014;

        public static int support_button_primary = 2131231015;

        public static int support_card_background = 2131231016;

        public static int support_dialog_background = 2131231017;

        public static int support_fab_background = 2131231018;

        public static int support_ic_attach = 2131231019;

        public static int support_ic_chat = 2131231020;

        public static int support_ic_star_empty = 2131231021;

        public static int support_ic_star_filled = 2131231022;

        public static int support_input_background = 2131231023;

        public static int support_unread_dot = 2131231024;

        public static int survey_button_disabled = 2131231025;

        public static int survey_button_next = 2131231026;

        public static int survey_button_previous = 2131231027;

        public static int survey_button_submit = 2131231028;

        public static int survey_card_background = 2131231029;

        public static int survey_checkbox_background_animator = 2131231030;

        public static int survey_checkbox_selector = 2131231031;

        public static int survey_close_button_background = 2131231032;

        public static int survey_radio_background_animator = 2131231033;

        public static int survey_radio_button_selected = 2131231034;

        public static int survey_radio_button_unselected = 2131231035;

        public static int survey_radio_selector = 2131231036;

        public static int survey_section_description_background = 2131231037;

        public static int survey_text_input_background = 2131231038;

        public static int survey_text_input_focused = 2131231039;

        public static int survey_white_background = 2131231040;

        public static int text_cursor = 2131231042;
    }

    public static final class id {
        private id() {}

        public static int ad_container = 2131296327;

        public static int btn_close = 2131296366;

        public static int btn_modal_cancel = 2131296367;

        public static int btn_modal_continue = 2131296368;

        public static int btn_next = 2131296369;

        public static int btn_next_invisible = 2131296370;

        public static int btn_previous = 2131296371;

        public static int btn_previous_invisible = 2131296372;

        public static int btn_support_chat_back = 2131296373;

        public static int btn_support_chat_refresh = 2131296374;

        public static int btn_support_composer_attach = 2131296375;

        public static int btn_support_composer_attachment_remove = 2131296376;

        public static int btn_support_composer_send = 2131296377;

        public static int btn_support_faq_back = 2131296378;

        public static int btn_support_faq_chat = 2131296379;

        public static int btn_support_faq_contact = 2131296380;

        public static int btn_support_message_attach = 2131296381;

        public static int btn_support_message_send = 2131296382;

        public static int btn_support_new_request = 2131296383;

        public static int btn_support_thread_attachment_remove = 2131296384;

        public static int closeButton = 2131296408;

        public static int closeButtonContainer = 2131296409;

        public static int closeCountdownNumber = 2131296410;

        public static int closeProgressBar = 2131296411;

        public static int edit_text_answer = 2131296478;

        public static int et_support_composer_input = 2131296488;

        public static int et_support_faq_search = 2131296489;

        public static int et_support_message_input = 2131296490;

        public static int fl_support_faq_chat_wrap = 2131296505;

        public static int imageViewAd = 2131296536;

        public static int iv_support_composer_attachment = 2131296546;

        public static int iv_support_thread_attachment = 2131296547;

        public static int ll_checkbox_container = 2131296562;

        public static int ll_question_container = 2131296563;

        public static int ll_rating_container = 2131296564;

        public static int ll_support_composer = 2131296565;

        public static int ll_support_faq_article = 2131296566;

        public static int ll_support_faq_container = 2131296567;

        public static int ll_support_message_container = 2131296568;

        public static int ll_support_thread = 2131296569;

        public static int ll_support_thread_attachment = 2131296570;

        public static int ll_support_ticket_container = 2131296571;

        public static int modal_container = 2131296605;

        public static int modal_overlay = 2131296606;

        public static int pb_support_chat_loading = 2131296688;

        public static int pb_support_faq_loading = 2131296689;

        public static int playerViewAd = 2131296693;

        public static int progress_bar = 2131296700;

        public static int rg_options = 2131296709;

        public static int seekbar_scale = 2131296738;

        public static int support_chat_root = 2131296784;

        public static int support_chat_toolbar = 2131296785;

        public static int support_faq_root = 2131296786;

        public static int support_faq_toolbar = 2131296787;

        public static int survey_main_layout = 2131296788;

        public static int sv_support_faq_list = 2131296789;

        public static int sv_support_messages = 2131296790;

        public static int sv_support_ticket_list = 2131296791;

        public static int tv_modal_message = 2131296842;

        public static int tv_modal_title = 2131296843;

        public static int tv_progress_label = 2131296844;

        public static int tv_question_text = 2131296845;

        public static int tv_scale_max = 2131296846;

        public static int tv_scale_min = 2131296847;

        public static int tv_scale_value = 2131296848;

        public static int tv_section_progress = 2131296849;

        public static int tv_section_title = 2131296850;

        public static int tv_support_chat_error = 2131296851;

        public static int tv_support_chat_title = 2131296852;

        public static int tv_support_faq_article_title = 2131296853;

        public static int tv_support_faq_chat_badge = 2131296854;

        public static int tv_support_faq_error = 2131296855;

        public static int tv_support_faq_title = 2131296856;

        public static int tv_survey_description = 2131296857;

        public static int tv_survey_title = 2131296858;

        public static int wv_support_faq_article = 2131296882;
    }

    public static final class layout {
        private layout() {}

        public static int activity_ad_display = 2131492892;

        public static int activity_support_chat = 2131492893;

        public static int activity_support_faq = 2131492894;

        public static int activity_survey = 2131492895;

        public static int backup_land = 2131492896;

        public static int modal_confirmation = 2131492949;

        public static int question_multi_choice = 2131493013;

        public static int question_rating = 2131493014;

        public static int question_scale = 2131493015;

        public static int question_single_choice = 2131493016;

        public static int question_text_input = 2131493017;

        public static int survey_checkbox = 2131493022;

        public static int survey_radio_button = 2131493023;
    }

    public static final class string {
        private string() {}

        public static int bellaren_ad_image_description = 2131820636;

        public static int bellaren_close_ad_button = 2131820637;

        public static int bellaren_error_display_image = 2131820638;

        public static int bellaren_error_open_link = 2131820639;

        public static int bellaren_error_play_video = 2131820640;

        public static int modal_button_cancel = 2131820699;

        public static int modal_button_continue = 2131820700;

        public static int modal_confirmation_message = 2131820701;

        public static int modal_confirmation_title = 2131820702;

        public static int survey_close_button = 2131820781;

        public static int survey_close_text_button = 2131820782;

        public static int survey_description_placeholder = 2131820783;

        public static int survey_load_error = 2131820784;

        public static int survey_multi_choice_question_placeholder = 2131820785;

        public static int survey_next_button = 2131820786;

        public static int survey_no_questions = 2131820787;

        public static int survey_no_survey_to_submit = 2131820788;

        public static int survey_option_placeholder = 2131820789;

        public static int survey_previous_button = 2131820790;

        public static int survey_progress_format = 2131820791;

        public static int survey_question_placeholder = 2131820792;

        public static int survey_rating_question_placeholder = 2131820793;

        public static int survey_scale_max_label = 2131820794;

        public static int survey_scale_middle_label = 2131820795;

        public static int survey_scale_min_label = 2131820796;

        public static int survey_scale_no_selection = 2131820797;

        public static int survey_scale_question_placeholder = 2131820798;

        public static int survey_sdk_not_initialized = 2131820799;

        public static int survey_section_progress_format = 2131820800;

        public static int survey_single_choice_question_placeholder = 2131820801;

        public static int survey_submit_button = 2131820802;

        public static int survey_submitted_success = 2131820803;

        public static int survey_text_input_hint = 2131820804;

        public static int survey_text_question_placeholder = 2131820805;

        public static int survey_title_placeholder = 2131820806;

        public static int survey_unknown_survey = 2131820807;
    }
}
