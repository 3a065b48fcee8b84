package ru.cyrero.chat7ya;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int bubbleMine = 0x7f03003a;

        public static int bubbleTheirs = 0x7f03003b;

        public static int themeAccent = 0x7f030101;

        public static int themeAccentSoft = 0x7f030102;

        public static int themeBg = 0x7f030103;

        public static int themeChatBg = 0x7f030104;

        public static int themeDanger = 0x7f030105;

        public static int themeInput = 0x7f030106;

        public static int themeLine = 0x7f030107;

        public static int themeMuted = 0x7f030108;

        public static int themeOnAccent = 0x7f030109;

        public static int themeOnMine = 0x7f03010a;

        public static int themeOnline = 0x7f03010b;

        public static int themeSurface = 0x7f03010c;

        public static int themeSurface2 = 0x7f03010d;

        public static int themeText = 0x7f03010e;

        public static int themeTicks = 0x7f03010f;

        public static int themeTicksSeen = 0x7f030110;

        public static int themeUnread = 0x7f030111;
    }

    public static final class color {
        private color() {}

        public static int board_accent = 0x7f050021;

        public static int board_accent_soft = 0x7f050022;

        public static int board_bg = 0x7f050023;

        public static int board_chat_bg = 0x7f050024;

        public static int board_danger = 0x7f050025;

        public static int board_input = 0x7f050026;

        public static int board_line = 0x7f050027;

        public static int board_mine = 0x7f050028;

        public static int board_muted = 0x7f050029;

        public static int board_on_accent = 0x7f05002a;

        public static int board_on_mine = 0x7f05002b;

        public static int board_online = 0x7f05002c;

        public static int board_surface = 0x7f05002d;

        public static int board_surface2 = 0x7f05002e;

        public static int board_text = 0x7f05002f;

        public static int board_theirs = 0x7f050030;

        public static int board_ticks = 0x7f050031;

        public static int board_ticks_seen = 0x7f050032;

        public static int board_unread = 0x7f050033;

        public static int bubble_mine = 0x7f05003a;

        public static int bubble_theirs = 0x7f05003b;

        public static int classic_accent = 0x7f050040;

        public static int classic_accent_soft = 0x7f050041;

        public static int classic_bg = 0x7f050042;

        public static int classic_chat_bg = 0x7f050043;

        public static int classic_danger = 0x7f050044;

        public static int classic_input = 0x7f050045;

        public static int classic_line = 0x7f050046;

        public static int classic_mine = 0x7f050047;

        public static int classic_muted = 0x7f050048;

        public static int classic_on_accent = 0x7f050049;

        public static int classic_on_mine = 0x7f05004a;

        public static int classic_online = 0x7f05004b;

        public static int classic_surface = 0x7f05004c;

        public static int classic_surface2 = 0x7f05004d;

        public static int classic_text = 0x7f05004e;

        public static int classic_theirs = 0x7f05004f;

        public static int classic_ticks = 0x7f050050;

        public static int classic_ticks_seen = 0x7f050051;

        public static int classic_unread = 0x7f050052;

        public static int dacha_accent = 0x7f05005e;

        public static int dacha_accent_soft = 0x7f05005f;

        public static int dacha_bg = 0x7f050060;

        public static int dacha_chat_bg = 0x7f050061;

        public static int dacha_danger = 0x7f050062;

        public static int dacha_input = 0x7f050063;

        public static int dacha_line = 0x7f050064;

        public static int dacha_mine = 0x7f050065;

        public static int dacha_muted = 0x7f050066;

        public static int dacha_on_accent = 0x7f050067;

        public static int dacha_on_mine = 0x7f050068;

        public static int dacha_online = 0x7f050069;

        public static int dacha_surface = 0x7f05006a;

        public static int dacha_surface2 = 0x7f05006b;

        public static int dacha_text = 0x7f05006c;

        public static int dacha_theirs = 0x7f05006d;

        public static int dacha_ticks = 0x7f05006e;

        public static int dacha_ticks_seen = 0x7f05006f;

        public static int dacha_unread = 0x7f050070;

        public static int dark_accent = 0x7f050071;

        public static int dark_accent_soft = 0x7f050072;

        public static int dark_bg = 0x7f050073;

        public static int dark_chat_bg = 0x7f050074;

        public static int dark_danger = 0x7f050075;

        public static int dark_input = 0x7f050076;

        public static int dark_line = 0x7f050077;

        public static int dark_mine = 0x7f050078;

        public static int dark_muted = 0x7f050079;

        public static int dark_on_accent = 0x7f05007a;

        public static int dark_on_mine = 0x7f05007b;

        public static int dark_online = 0x7f05007c;

        public static int dark_surface = 0x7f05007d;

        public static int dark_surface2 = 0x7f05007e;

        public static int dark_text = 0x7f05007f;

        public static int dark_theirs = 0x7f050080;

        public static int dark_ticks = 0x7f050081;

        public static int dark_ticks_seen = 0x7f050082;

        public static int dark_unread = 0x7f050083;

        public static int error_text = 0x7f05008a;

        public static int fav_bg = 0x7f05008b;

        public static int fav_on = 0x7f05008c;

        public static int grid_accent = 0x7f05008f;

        public static int grid_accent_soft = 0x7f050090;

        public static int grid_bg = 0x7f050091;

        public static int grid_chat_bg = 0x7f050092;

        public static int grid_danger = 0x7f050093;

        public static int grid_input = 0x7f050094;

        public static int grid_line = 0x7f050095;

        public static int grid_mine = 0x7f050096;

        public static int grid_muted = 0x7f050097;

        public static int grid_on_accent = 0x7f050098;

        public static int grid_on_mine = 0x7f050099;

        public static int grid_online = 0x7f05009a;

        public static int grid_surface = 0x7f05009b;

        public static int grid_surface2 = 0x7f05009c;

        public static int grid_text = 0x7f05009d;

        public static int grid_theirs = 0x7f05009e;

        public static int grid_ticks = 0x7f05009f;

        public static int grid_ticks_seen = 0x7f0500a0;

        public static int grid_unread = 0x7f0500a1;

        public static int input_bg = 0x7f0500a4;

        public static int light_accent = 0x7f0500a5;

        public static int light_accent_soft = 0x7f0500a6;

        public static int light_bg = 0x7f0500a7;

        public static int light_chat_bg = 0x7f0500a8;

        public static int light_danger = 0x7f0500a9;

        public static int light_input = 0x7f0500aa;

        public static int light_line = 0x7f0500ab;

        public static int light_mine = 0x7f0500ac;

        public static int light_muted = 0x7f0500ad;

        public static int light_on_accent = 0x7f0500ae;

        public static int light_on_mine = 0x7f0500af;

        public static int light_online = 0x7f0500b0;

        public static int light_surface = 0x7f0500b1;

        public static int light_surface2 = 0x7f0500b2;

        public static int light_text = 0x7f0500b3;

        public static int light_theirs = 0x7f0500b4;

        public static int light_ticks = 0x7f0500b5;

        public static int light_ticks_seen = 0x7f0500b6;

        public static int light_unread = 0x7f0500b7;

        public static int paper_accent = 0x7f0500c6;

        public static int paper_accent_soft = 0x7f0500c7;

        public static int paper_bg = 0x7f0500c8;

        public static int paper_chat_bg = 0x7f0500c9;

        public static int paper_danger = 0x7f0500ca;

        public static int paper_input = 0x7f0500cb;

        public static int paper_line = 0x7f0500cc;

        public static int paper_mine = 0x7f0500cd;

        public static int paper_muted = 0x7f0500ce;

        public static int paper_on_accent = 0x7f0500cf;

        public static int paper_on_mine = 0x7f0500d0;

        public static int paper_online = 0x7f0500d1;

        public static int paper_surface = 0x7f0500d2;

        public static int paper_surface2 = 0x7f0500d3;

        public static int paper_text = 0x7f0500d4;

        public static int paper_theirs = 0x7f0500d5;

        public static int paper_ticks = 0x7f0500d6;

        public static int paper_ticks_seen = 0x7f0500d7;

        public static int paper_unread = 0x7f0500d8;

        public static int pastel_accent = 0x7f0500d9;

        public static int pastel_accent_soft = 0x7f0500da;

        public static int pastel_bg = 0x7f0500db;

        public static int pastel_chat_bg = 0x7f0500dc;

        public static int pastel_danger = 0x7f0500dd;

        public static int pastel_input = 0x7f0500de;

        public static int pastel_line = 0x7f0500df;

        public static int pastel_mine = 0x7f0500e0;

        public static int pastel_muted = 0x7f0500e1;

        public static int pastel_on_accent = 0x7f0500e2;

        public static int pastel_on_mine = 0x7f0500e3;

        public static int pastel_online = 0x7f0500e4;

        public static int pastel_surface = 0x7f0500e5;

        public static int pastel_surface2 = 0x7f0500e6;

        public static int pastel_text = 0x7f0500e7;

        public static int pastel_theirs = 0x7f0500e8;

        public static int pastel_ticks = 0x7f0500e9;

        public static int pastel_ticks_seen = 0x7f0500ea;

        public static int pastel_unread = 0x7f0500eb;

        public static int sea_accent = 0x7f0500f6;

        public static int sea_accent_soft = 0x7f0500f7;

        public static int sea_bg = 0x7f0500f8;

        public static int sea_chat_bg = 0x7f0500f9;

        public static int sea_danger = 0x7f0500fa;

        public static int sea_input = 0x7f0500fb;

        public static int sea_line = 0x7f0500fc;

        public static int sea_mine = 0x7f0500fd;

        public static int sea_muted = 0x7f0500fe;

        public static int sea_on_accent = 0x7f0500ff;

        public static int sea_on_mine = 0x7f050100;

        public static int sea_online = 0x7f050101;

        public static int sea_surface = 0x7f050102;

        public static int sea_surface2 = 0x7f050103;

        public static int sea_text = 0x7f050104;

        public static int sea_theirs = 0x7f050105;

        public static int sea_ticks = 0x7f050106;

        public static int sea_ticks_seen = 0x7f050107;

        public static int sea_unread = 0x7f050108;

        public static int sunny_accent = 0x7f05010d;

        public static int sunny_accent_soft = 0x7f05010e;

        public static int sunny_bg = 0x7f05010f;

        public static int sunny_chat_bg = 0x7f050110;

        public static int sunny_danger = 0x7f050111;

        public static int sunny_input = 0x7f050112;

        public static int sunny_line = 0x7f050113;

        public static int sunny_mine = 0x7f050114;

        public static int sunny_muted = 0x7f050115;

        public static int sunny_on_accent = 0x7f050116;

        public static int sunny_on_mine = 0x7f050117;

        public static int sunny_online = 0x7f050118;

        public static int sunny_surface = 0x7f050119;

        public static int sunny_surface2 = 0x7f05011a;

        public static int sunny_text = 0x7f05011b;

        public static int sunny_theirs = 0x7f05011c;

        public static int sunny_ticks = 0x7f05011d;

        public static int sunny_ticks_seen = 0x7f05011e;

        public static int sunny_unread = 0x7f05011f;

        public static int theme_background = 0x7f050126;

        public static int theme_primary = 0x7f050127;

        public static int theme_surface = 0x7f050128;

        public static int theme_surface2 = 0x7f050129;

        public static int theme_text = 0x7f05012a;

        public static int theme_text_muted = 0x7f05012b;
    }

    public static final class drawable {
        private drawable() {}

        public static int b1190_jump_bg = 0x7f07004f;

        public static int bg_avatar_circle = 0x7f070050;

        public static int bg_avatar_fav = 0x7f070051;

        public static int bg_avatar_group = 0x7f070052;

        public static int bg_badge = 0x7f070053;

        public static int bg_bubble_mine = 0x7f070054;

        public static int bg_bubble_theirs = 0x7f070055;

        public static int bg_button_outline = 0x7f070056;

        public static int bg_button_primary = 0x7f070057;

        public static int bg_circle_play_overlay = 0x7f070058;

        public static int bg_circle_record_ring = 0x7f070059;

        public static int bg_circle_thumb = 0x7f07005a;

        public static int bg_file_card = 0x7f07005b;

        public static int bg_file_icon = 0x7f07005c;

        public static int bg_file_video = 0x7f07005d;

        public static int bg_gif_badge = 0x7f07005e;

        public static int bg_header_plus = 0x7f07005f;

        public static int bg_ib2_bar = 0x7f070060;

        public static int bg_ib2_btn = 0x7f070061;

        public static int bg_ib2_circle = 0x7f070062;

        public static int bg_ib_circle = 0x7f070063;

        public static int bg_ib_circle_rec = 0x7f070064;

        public static int bg_ib_input = 0x7f070065;

        public static int bg_input = 0x7f070066;

        public static int bg_mu_dot = 0x7f070067;

        public static int bg_needs_reply = 0x7f070068;

        public static int bg_online_dot = 0x7f070069;

        public static int bg_popup_card = 0x7f07006a;

        public static int bg_reaction_chip = 0x7f07006b;

        public static int bg_rec_cancel = 0x7f07006c;

        public static int bg_rec_cancel_big = 0x7f07006d;

        public static int bg_rec_dot = 0x7f07006e;

        public static int bg_rec_strip = 0x7f07006f;

        public static int bg_reply_quote = 0x7f070070;

        public static int bg_row = 0x7f070071;

        public static int bg_search = 0x7f070072;

        public static int bg_send_circle = 0x7f070073;

        public static int bg_simple_action = 0x7f070074;

        public static int bg_sticker_time = 0x7f070075;

        public static int bg_tab_active = 0x7f070076;

        public static int bg_tab_bar = 0x7f070077;

        public static int bg_unread_badge = 0x7f070078;

        public static int bg_viewer_btn = 0x7f070079;

        public static int bg_viewer_save = 0x7f07007a;

        public static int bg_voice_play = 0x7f07007b;

        public static int ic_attach = 0x7f070099;

        public static int ic_clock72 = 0x7f0700a0;

        public static int ic_contact72 = 0x7f0700a1;

        public static int ic_file72 = 0x7f0700a2;

        public static int ic_gallery72 = 0x7f0700a3;

        public static int ic_ib2_camera = 0x7f0700a4;

        public static int ic_ib2_mic = 0x7f0700a5;

        public static int ic_ib2_plus = 0x7f0700a6;

        public static int ic_ib2_send = 0x7f0700a7;

        public static int ic_ib2_smile = 0x7f0700a8;

        public static int ic_ib2_video = 0x7f0700a9;

        public static int ic_ib_camera = 0x7f0700aa;

        public static int ic_ib_clip = 0x7f0700ab;

        public static int ic_ib_mic = 0x7f0700ac;

        public static int ic_ib_send = 0x7f0700ad;

        public static int ic_ib_smile = 0x7f0700ae;

        public static int ic_ib_stop = 0x7f0700af;

        public static int ic_ib_video = 0x7f0700b0;

        public static int ic_launcher_foreground = 0x7f0700b1;

        public static int ic_mic = 0x7f0700b2;

        public static int ic_pause = 0x7f0700b3;

        public static int ic_person_add = 0x7f0700b4;

        public static int ic_pin_inline = 0x7f0700b5;

        public static int ic_play = 0x7f0700b6;

        public static int ic_plus_thin = 0x7f0700b7;

        public static int ic_poll72 = 0x7f0700b8;

        public static int ic_search_srch1 = 0x7f0700b9;

        public static int ic_send = 0x7f0700ba;

        public static int ic_smile = 0x7f0700bb;

        public static int ic_stat_message = 0x7f0700bc;

        public static int ic_tab_chats = 0x7f0700bd;

        public static int ic_tab_contacts = 0x7f0700be;

        public static int ic_tab_settings = 0x7f0700bf;
    }

    public static final class font {
        private font() {}

        public static int caveat = 0x7f080000;

        public static int caveat_bold = 0x7f080001;

        public static int caveat_regular = 0x7f080002;

        public static int dacha_sans = 0x7f080003;

        public static int dacha_sans_bold = 0x7f080004;

        public static int dacha_sans_regular = 0x7f080005;

        public static int dacha_serif_semibold = 0x7f080006;

        public static int neucha = 0x7f080007;

        public static int neucha_regular = 0x7f080008;

        public static int nunito = 0x7f080009;

        public static int nunito_bold = 0x7f08000a;

        public static int nunito_regular = 0x7f08000b;

        public static int pt_serif = 0x7f08000c;

        public static int pt_serif_bold = 0x7f08000d;

        public static int pt_serif_regular = 0x7f08000e;
    }

    public static final class id {
        private id() {}

        public static int action_logout = 0x7f090032;

        public static int action_new_group = 0x7f090038;

        public static int action_people = 0x7f090039;

        public static int action_refresh = 0x7f09003a;

        public static int action_saved = 0x7f09003b;

        public static int action_settings = 0x7f09003c;

        public static int chat_attach = 0x7f09004c;

        public static int chat_blocked_banner = 0x7f09004d;

        public static int chat_blocked_text = 0x7f09004e;

        public static int chat_blocked_unblock = 0x7f09004f;

        public static int chat_circle = 0x7f090050;

        public static int chat_composer = 0x7f090051;

        public static int chat_composer_wrap = 0x7f090052;

        public static int chat_emoji = 0x7f090053;

        public static int chat_emoji_panel = 0x7f090054;

        public static int chat_field = 0x7f090055;

        public static int chat_header = 0x7f090056;

        public static int chat_header_avatar = 0x7f090057;

        public static int chat_header_sub = 0x7f090058;

        public static int chat_header_title = 0x7f090059;

        public static int chat_input = 0x7f09005a;

        public static int chat_jump_down = 0x7f09005b;

        public static int chat_list = 0x7f09005c;

        public static int chat_list_birthday = 0x7f09005d;

        public static int chat_list_body = 0x7f09005e;

        public static int chat_list_chips = 0x7f09005f;

        public static int chat_list_chips_scroll = 0x7f090060;

        public static int chat_list_empty = 0x7f090061;

        public static int chat_list_empty_box = 0x7f090062;

        public static int chat_list_empty_find = 0x7f090063;

        public static int chat_list_empty_hint = 0x7f090064;

        public static int chat_list_empty_invite = 0x7f090065;

        public static int chat_list_empty_text = 0x7f090066;

        public static int chat_list_gs_box = 0x7f090067;

        public static int chat_list_gs_filters = 0x7f090068;

        public static int chat_list_header = 0x7f090069;

        public static int chat_list_invite = 0x7f09006a;

        public static int chat_list_progress = 0x7f09006b;

        public static int chat_list_root = 0x7f09006c;

        public static int chat_list_search = 0x7f09006d;

        public static int chat_list_search_col = 0x7f09006e;

        public static int chat_list_search_panel = 0x7f09006f;

        public static int chat_list_tab_host = 0x7f090070;

        public static int chat_list_title = 0x7f090071;

        public static int chat_list_toolbar = 0x7f090072;

        public static int chat_messages = 0x7f090073;

        public static int chat_mic = 0x7f090074;

        public static int chat_net_bar = 0x7f090075;

        public static int chat_pin_bar = 0x7f090076;

        public static int chat_rec_cancel = 0x7f090077;

        public static int chat_rec_dot = 0x7f090078;

        public static int chat_rec_hint = 0x7f090079;

        public static int chat_rec_label = 0x7f09007a;

        public static int chat_rec_row = 0x7f09007b;

        public static int chat_rec_strip = 0x7f09007c;

        public static int chat_rec_text = 0x7f09007d;

        public static int chat_rec_timer = 0x7f09007e;

        public static int chat_reply_bar = 0x7f09007f;

        public static int chat_reply_close = 0x7f090080;

        public static int chat_reply_text = 0x7f090081;

        public static int chat_send = 0x7f090082;

        public static int chat_simple_actions = 0x7f090083;

        public static int chat_simple_photo = 0x7f090084;

        public static int chat_simple_photo_icon = 0x7f090085;

        public static int chat_simple_photo_label = 0x7f090086;

        public static int chat_simple_voice = 0x7f090087;

        public static int chat_simple_voice_icon = 0x7f090088;

        public static int chat_simple_voice_label = 0x7f090089;

        public static int chat_timer_bar = 0x7f09008a;

        public static int chat_toolbar = 0x7f09008b;

        public static int chat_typing_bar = 0x7f09008c;

        public static int circle_player_box = 0x7f090090;

        public static int circle_player_pause = 0x7f090091;

        public static int circle_player_ring = 0x7f090092;

        public static int circle_player_root = 0x7f090093;

        public static int circle_player_time = 0x7f090094;

        public static int circle_player_video = 0x7f090095;

        public static int circle_record_box = 0x7f090096;

        public static int circle_record_cancel = 0x7f090097;

        public static int circle_record_hint = 0x7f090098;

        public static int circle_record_label = 0x7f090099;

        public static int circle_record_preview = 0x7f09009a;

        public static int circle_record_send = 0x7f09009b;

        public static int circle_record_timer = 0x7f09009c;

        public static int fullscreen_chrome = 0x7f0900ae;

        public static int fullscreen_close = 0x7f0900af;

        public static int fullscreen_count = 0x7f0900b0;

        public static int fullscreen_image = 0x7f0900b1;

        public static int fullscreen_image_alt = 0x7f0900b2;

        public static int fullscreen_next = 0x7f0900b3;

        public static int fullscreen_pager = 0x7f0900b4;

        public static int fullscreen_prev = 0x7f0900b5;

        public static int fullscreen_progress = 0x7f0900b6;

        public static int fullscreen_root = 0x7f0900b7;

        public static int fullscreen_save = 0x7f0900b8;

        public static int login_agree = 0x7f0900c9;

        public static int login_button = 0x7f0900ca;

        public static int login_code = 0x7f0900cb;

        public static int login_code_box = 0x7f0900cc;

        public static int login_code_change = 0x7f0900cd;

        public static int login_code_resend = 0x7f0900ce;

        public static int login_code_sent = 0x7f0900cf;

        public static int login_error = 0x7f0900d0;

        public static int login_forgot = 0x7f0900d1;

        public static int login_forgot_link = 0x7f0900d2;

        public static int login_invite = 0x7f0900d3;

        public static int login_invite_label = 0x7f0900d4;

        public static int login_invite_ok = 0x7f0900d5;

        public static int login_open_site = 0x7f0900d6;

        public static int login_password = 0x7f0900d7;

        public static int login_password_toggle = 0x7f0900d8;

        public static int login_phone = 0x7f0900d9;

        public static int login_phone_hint = 0x7f0900da;

        public static int login_progress = 0x7f0900db;

        public static int login_register_toggle = 0x7f0900dc;

        public static int login_username = 0x7f0900dd;

        public static int message_album = 0x7f0900df;

        public static int message_circle = 0x7f0900e0;

        public static int message_circle_duration = 0x7f0900e1;

        public static int message_circle_play = 0x7f0900e2;

        public static int message_circle_thumb = 0x7f0900e3;

        public static int message_file = 0x7f0900e4;

        public static int message_file_icon = 0x7f0900e5;

        public static int message_file_name = 0x7f0900e6;

        public static int message_file_play = 0x7f0900e7;

        public static int message_file_size = 0x7f0900e8;

        public static int message_file_thumb = 0x7f0900e9;

        public static int message_file_video = 0x7f0900ea;

        public static int message_forward = 0x7f0900eb;

        public static int message_gif_badge = 0x7f0900ec;

        public static int message_image = 0x7f0900ed;

        public static int message_image_box = 0x7f0900ee;

        public static int message_needs_reply = 0x7f0900ef;

        public static int message_reactions = 0x7f0900f0;

        public static int message_rem1 = 0x7f0900f1;

        public static int message_reply = 0x7f0900f2;

        public static int message_sender = 0x7f0900f3;

        public static int message_stt = 0x7f0900f4;

        public static int message_stt_btn = 0x7f0900f5;

        public static int message_stt_note = 0x7f0900f6;

        public static int message_stt_text = 0x7f0900f7;

        public static int message_text = 0x7f0900f8;

        public static int message_time = 0x7f0900f9;

        public static int message_voice = 0x7f0900fa;

        public static int message_voice_label = 0x7f0900fb;

        public static int message_voice_play = 0x7f0900fc;

        public static int message_voice_seek = 0x7f0900fd;

        public static int row_avatar_image = 0x7f09010f;

        public static int row_avatar_letter = 0x7f090110;

        public static int row_badge = 0x7f090111;

        public static int row_content = 0x7f090112;

        public static int row_menu = 0x7f090113;

        public static int row_mute = 0x7f090114;

        public static int row_online_dot = 0x7f090115;

        public static int row_pin = 0x7f090116;

        public static int row_preview = 0x7f090117;

        public static int row_status = 0x7f090118;

        public static int row_time = 0x7f090119;

        public static int row_title = 0x7f09011a;

        public static int settings_font_large = 0x7f09012a;

        public static int settings_font_normal = 0x7f09012b;

        public static int settings_notif_button = 0x7f09012c;

        public static int settings_notif_row = 0x7f09012d;

        public static int settings_profile_avatar = 0x7f09012e;

        public static int settings_profile_name = 0x7f09012f;

        public static int settings_profile_row = 0x7f090130;

        public static int settings_root = 0x7f090131;

        public static int settings_scroll = 0x7f090132;

        public static int settings_toolbar = 0x7f090133;

        public static int settings_update_button = 0x7f090134;

        public static int settings_update_status = 0x7f090135;

        public static int settings_version_value = 0x7f090136;

        public static int tag_anim_url = 0x7f090149;

        public static int tag_applied_theme = 0x7f09014a;

        public static int tag_emoji_base = 0x7f09014b;

        public static int tag_emoji_look = 0x7f09014c;

        public static int tag_image_url = 0x7f09014d;

        public static int tag_poll_view = 0x7f090151;

        public static int tag_sticker_look = 0x7f090154;

        public static int tag_system_bars = 0x7f090155;

        public static int video_player_retry = 0x7f090168;

        public static int video_player_root = 0x7f090169;

        public static int video_player_save = 0x7f09016a;

        public static int video_player_video = 0x7f09016b;

        public static int webview = 0x7f090171;
    }

    public static final class layout {
        private layout() {}

        public static int activity_chat = 0x7f0c001c;

        public static int activity_chat_list = 0x7f0c001d;

        public static int activity_circle_player = 0x7f0c001e;

        public static int activity_fullscreen_image = 0x7f0c001f;

        public static int activity_login = 0x7f0c0020;

        public static int activity_main = 0x7f0c0021;

        public static int activity_settings = 0x7f0c0022;

        public static int dialog_circle_record = 0x7f0c0024;

        public static int item_chat_row = 0x7f0c0027;

        public static int item_message_mine = 0x7f0c0028;

        public static int item_message_theirs = 0x7f0c0029;
    }

    public static final class menu {
        private menu() {}

        public static int menu_chat_list = 0x7f0d0000;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0e0000;

        public static int ic_launcher_round = 0x7f0e0001;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f10001c;

        public static int attach = 0x7f10001d;

        public static int attach_camera = 0x7f10001e;

        public static int attach_file = 0x7f10001f;

        public static int attach_photo = 0x7f100020;

        public static int attach_video = 0x7f100021;

        public static int bug_report_later = 0x7f100022;

        public static int bug_report_message = 0x7f100023;

        public static int bug_report_saved = 0x7f100024;

        public static int bug_report_send = 0x7f100025;

        public static int bug_report_sending = 0x7f100026;

        public static int bug_report_sent = 0x7f100027;

        public static int camera_permission_denied = 0x7f10002f;

        public static int cancel = 0x7f100030;

        public static int cd_message_input = 0x7f100031;

        public static int cd_rec_cancel = 0x7f100032;

        public static int cd_record_circle = 0x7f100033;

        public static int cd_record_voice = 0x7f100034;

        public static int cd_stop_circle = 0x7f100035;

        public static int cd_stop_voice = 0x7f100036;

        public static int chat_no_server = 0x7f100037;

        public static int chats_empty = 0x7f100038;

        public static int chats_empty_hint = 0x7f100039;

        public static int chats_find_friend = 0x7f10003a;

        public static int chats_invite = 0x7f10003b;

        public static int chats_title = 0x7f10003c;

        public static int circle_message = 0x7f10003d;

        public static int circle_play_failed = 0x7f10003e;

        public static int circle_send_failed = 0x7f10003f;

        public static int circle_too_short = 0x7f100040;

        public static int emoji_panel = 0x7f100053;

        public static int file_open = 0x7f100055;

        public static int file_video = 0x7f100056;

        public static int file_video_play = 0x7f100057;

        public static int gcm_defaultSenderId = 0x7f100058;

        public static int google_api_key = 0x7f100059;

        public static int google_app_id = 0x7f10005a;

        public static int google_crash_reporting_api_key = 0x7f10005b;

        public static int google_storage_bucket = 0x7f10005c;

        public static int group_badge = 0x7f10005d;

        public static int list_mark_read = 0x7f10005e;

        public static int list_mark_unread = 0x7f10005f;

        public static int login_button = 0x7f100060;

        public static int login_forgot = 0x7f100061;

        public static int login_open_site = 0x7f100062;

        public static int login_password_hint = 0x7f100063;

        public static int login_subtitle = 0x7f100064;

        public static int login_title = 0x7f100065;

        public static int login_username_hint = 0x7f100066;

        public static int menu_logout = 0x7f100067;

        public static int menu_new_group = 0x7f100068;

        public static int menu_people = 0x7f100069;

        public static int menu_refresh = 0x7f10006a;

        public static int menu_settings = 0x7f10006b;

        public static int message_hint = 0x7f10006c;

        public static int message_hint_short = 0x7f10006d;

        public static int mic_permission_denied = 0x7f10006e;

        public static int msg_action_copy = 0x7f10006f;

        public static int msg_action_delete = 0x7f100070;

        public static int msg_action_edit = 0x7f100071;

        public static int msg_action_forward = 0x7f100072;

        public static int msg_action_needs_reply_off = 0x7f100073;

        public static int msg_action_needs_reply_on = 0x7f100074;

        public static int msg_action_reply = 0x7f100075;

        public static int msg_copied = 0x7f100076;

        public static int msg_copy_failed = 0x7f100077;

        public static int msg_delete_confirm = 0x7f100078;

        public static int msg_delete_failed = 0x7f100079;

        public static int msg_delete_yes = 0x7f10007a;

        public static int msg_edit_failed = 0x7f10007b;

        public static int msg_edit_save = 0x7f10007c;

        public static int msg_edit_title = 0x7f10007d;

        public static int msg_edited = 0x7f10007e;

        public static int msg_forward_failed = 0x7f10007f;

        public static int msg_forward_title = 0x7f100080;

        public static int msg_forwarded = 0x7f100081;

        public static int msg_jump_failed = 0x7f100082;

        public static int msg_jump_missing = 0x7f100083;

        public static int msg_jump_too_old = 0x7f100084;

        public static int msg_loading_chats = 0x7f100085;

        public static int msg_needs_reply_failed = 0x7f100086;

        public static int msg_reaction_failed = 0x7f100087;

        public static int needs_reply_label = 0x7f100088;

        public static int password_hide = 0x7f100089;

        public static int password_show = 0x7f10008a;

        public static int pause_voice = 0x7f10008b;

        public static int pending_discard = 0x7f10008c;

        public static int pending_failed_offline = 0x7f10008d;

        public static int pending_failed_timeout = 0x7f10008e;

        public static int pending_failed_toast = 0x7f10008f;

        public static int pending_label = 0x7f100090;

        public static int pending_retry = 0x7f100091;

        public static int pending_retry_failed = 0x7f100092;

        public static int pending_retry_failed_offline = 0x7f100093;

        public static int pending_retry_failed_timeout = 0x7f100094;

        public static int pending_sending = 0x7f100095;

        public static int pending_waiting = 0x7f100096;

        public static int play_circle = 0x7f100097;

        public static int play_voice = 0x7f100098;

        public static int project_id = 0x7f100099;

        public static int rec_cancel = 0x7f10009a;

        public static int rec_hint_send = 0x7f10009b;

        public static int rec_strip_voice = 0x7f10009c;

        public static int rec_strip_voice_short = 0x7f10009d;

        public static int rec_strip_voice_shorter = 0x7f10009e;

        public static int record_circle = 0x7f10009f;

        public static int record_voice = 0x7f1000a0;

        public static int recording_circle = 0x7f1000a1;

        public static int recording_voice = 0x7f1000a2;

        public static int reply_original_not_loaded = 0x7f1000a3;

        public static int send = 0x7f1000a5;

        public static int sending_circle = 0x7f1000a6;

        public static int sending_photo = 0x7f1000a7;

        public static int sending_voice = 0x7f1000a8;

        public static int settings_font_label = 0x7f1000a9;

        public static int settings_font_large = 0x7f1000aa;

        public static int settings_font_normal = 0x7f1000ab;

        public static int settings_notif_button = 0x7f1000ac;

        public static int settings_notif_hint = 0x7f1000ad;

        public static int settings_notif_label = 0x7f1000ae;

        public static int settings_profile_hint = 0x7f1000af;

        public static int settings_profile_label = 0x7f1000b0;

        public static int settings_simple_more = 0x7f1000b1;

        public static int settings_title = 0x7f1000b2;

        public static int settings_update_button = 0x7f1000b3;

        public static int settings_update_checking = 0x7f1000b4;

        public static int settings_update_downloading = 0x7f1000b5;

        public static int settings_update_label = 0x7f1000b6;

        public static int settings_version_label = 0x7f1000b7;

        public static int simple_voice_label = 0x7f1000b8;

        public static int stt_busy = 0x7f1000ba;

        public static int stt_button = 0x7f1000bb;

        public static int stt_empty = 0x7f1000bc;

        public static int stt_hide = 0x7f1000bd;

        public static int stt_show = 0x7f1000be;

        public static int stt_unavailable = 0x7f1000bf;

        public static int tap_to_stop_send = 0x7f1000c0;

        public static int voice_message = 0x7f1000c1;

        public static int voice_send_failed = 0x7f1000c2;

        public static int voice_too_short = 0x7f1000c3;
    }

    public static final class style {
        private style() {}

        public static int CyreroPopupMenu = 0x7f1100bc;

        public static int CyreroPopupText = 0x7f1100bd;

        public static int ThemeOverlay_Cyrero7ya_Popup = 0x7f110121;

        public static int Theme_Cyrero7ya = 0x7f11010c;

        public static int Theme_Cyrero7ya_Board = 0x7f11010d;

        public static int Theme_Cyrero7ya_Dacha = 0x7f11010e;

        public static int Theme_Cyrero7ya_Dark = 0x7f11010f;

        public static int Theme_Cyrero7ya_Dialog_Dark = 0x7f110110;

        public static int Theme_Cyrero7ya_Dialog_Light = 0x7f110111;

        public static int Theme_Cyrero7ya_Grid = 0x7f110112;

        public static int Theme_Cyrero7ya_Light = 0x7f110113;

        public static int Theme_Cyrero7ya_Paper = 0x7f110114;

        public static int Theme_Cyrero7ya_Pastel = 0x7f110115;

        public static int Theme_Cyrero7ya_Sea = 0x7f110116;

        public static int Theme_Cyrero7ya_Sunny = 0x7f110117;
    }

    public static final class xml {
        private xml() {}

        public static int backup_7ya = 0x7f130000;

        public static int data_extraction_rules = 0x7f130001;

        public static int file_paths = 0x7f130002;
    }
}
