package com.gg.bmusic;

public final class R {
  private R() {}

  public static final class array {
    public static int video_btn_positions = 0x7f030000;

    private array() {}
  }

  public static final class color {
    public static int bg_dark = 0x7f060021;

    public static int bili_blue = 0x7f060022;

    public static int bili_pink = 0x7f060023;

    public static int bili_pink_dark = 0x7f060024;

    public static int stat_range_text = 0x7f0603bb;

    public static int white = 0x7f0603c4;

    private color() {}
  }

  public static final class drawable {
    public static int bg_download_tag = 0x7f08007a;

    public static int bg_lyrics_tag = 0x7f08007b;

    public static int bg_stat_bar_fill = 0x7f08007c;

    public static int bg_stat_bar_track = 0x7f08007d;

    public static int bg_stat_card = 0x7f08007e;

    public static int bg_stat_range = 0x7f08007f;

    public static int bg_stat_range_selected = 0x7f080080;

    public static int bg_stat_range_selector = 0x7f080081;

    public static int ic_add = 0x7f08008f;

    public static int ic_arrow_back = 0x7f080090;

    public static int ic_delete = 0x7f08009a;

    public static int ic_download = 0x7f08009b;

    public static int ic_edit = 0x7f08009c;

    public static int ic_launcher_background = 0x7f0800a0;

    public static int ic_launcher_foreground = 0x7f0800a1;

    public static int ic_locate = 0x7f0800a2;

    public static int ic_lyrics = 0x7f0800a3;

    public static int ic_lyrics_off = 0x7f0800a4;

    public static int ic_more_vert = 0x7f0800a8;

    public static int ic_music_note = 0x7f0800ae;

    public static int ic_pause = 0x7f0800af;

    public static int ic_play_arrow = 0x7f0800b0;

    public static int ic_playlist_play = 0x7f0800b1;

    public static int ic_refresh = 0x7f0800b2;

    public static int ic_repeat = 0x7f0800b3;

    public static int ic_repeat_one = 0x7f0800b4;

    public static int ic_search = 0x7f0800b5;

    public static int ic_settings = 0x7f0800b7;

    public static int ic_shuffle = 0x7f0800b8;

    public static int ic_skip_next = 0x7f0800b9;

    public static int ic_skip_previous = 0x7f0800ba;

    public static int ic_videocam = 0x7f0800bb;

    public static int ic_videocam_off = 0x7f0800bc;

    private drawable() {}
  }

  public static final class id {
    public static int changelog_content = 0x7f090076;

    public static int content = 0x7f090085;

    public static int folder_back = 0x7f0900ce;

    public static int folder_count = 0x7f0900cf;

    public static int folder_cover = 0x7f0900d0;

    public static int folder_delete = 0x7f0900d1;

    public static int folder_empty = 0x7f0900d2;

    public static int folder_go = 0x7f0900d3;

    public static int folder_import = 0x7f0900d4;

    public static int folder_list = 0x7f0900d5;

    public static int folder_local = 0x7f0900d6;

    public static int folder_name = 0x7f0900d7;

    public static int folder_rename = 0x7f0900d8;

    public static int folder_search = 0x7f0900d9;

    public static int folder_settings = 0x7f0900da;

    public static int folder_title = 0x7f0900db;

    public static int local_add_playlist = 0x7f09010e;

    public static int local_back = 0x7f09010f;

    public static int local_empty = 0x7f090110;

    public static int local_list = 0x7f090111;

    public static int local_loading = 0x7f090112;

    public static int local_locate = 0x7f090113;

    public static int local_options = 0x7f090114;

    public static int local_scan = 0x7f090115;

    public static int local_search = 0x7f090116;

    public static int local_title = 0x7f090117;

    public static int login_qr = 0x7f090118;

    public static int login_qr_panel = 0x7f090119;

    public static int login_refresh = 0x7f09011a;

    public static int login_skip = 0x7f09011b;

    public static int login_status = 0x7f09011c;

    public static int login_tab_account = 0x7f09011d;

    public static int login_tab_qr = 0x7f09011e;

    public static int login_webview = 0x7f09011f;

    public static int lyrics_header = 0x7f090120;

    public static int lyrics_header_bar = 0x7f090121;

    public static int lyrics_list = 0x7f090122;

    public static int lyrics_panel = 0x7f090123;

    public static int lyrics_rematch_btn = 0x7f090124;

    public static int lyrics_status = 0x7f090125;

    public static int media_add_playlist = 0x7f090140;

    public static int media_back = 0x7f090141;

    public static int media_check = 0x7f090142;

    public static int media_cover = 0x7f090143;

    public static int media_downloaded_tag = 0x7f090144;

    public static int media_empty = 0x7f090145;

    public static int media_item_sub = 0x7f090146;

    public static int media_item_title = 0x7f090147;

    public static int media_list = 0x7f090148;

    public static int media_loading = 0x7f090149;

    public static int media_locate = 0x7f09014a;

    public static int media_lyrics_tag = 0x7f09014b;

    public static int media_options = 0x7f09014c;

    public static int media_playing = 0x7f09014d;

    public static int media_refresh = 0x7f09014e;

    public static int media_search = 0x7f09014f;

    public static int media_title = 0x7f090150;

    public static int mini_cover = 0x7f090155;

    public static int mini_mode = 0x7f090156;

    public static int mini_next = 0x7f090157;

    public static int mini_play_pause = 0x7f090158;

    public static int mini_playlist = 0x7f090159;

    public static int mini_prev = 0x7f09015a;

    public static int mini_quality = 0x7f09015b;

    public static int mini_root = 0x7f09015c;

    public static int mini_seek = 0x7f09015d;

    public static int mini_subtitle = 0x7f09015e;

    public static int mini_time_now = 0x7f09015f;

    public static int mini_time_total = 0x7f090160;

    public static int mini_title = 0x7f090161;

    public static int player_cover = 0x7f0901be;

    public static int player_detail = 0x7f0901bf;

    public static int player_download_fab = 0x7f0901c0;

    public static int player_lyrics_fab = 0x7f0901c1;

    public static int player_playlist_fab = 0x7f0901c2;

    public static int player_title = 0x7f0901c3;

    public static int player_upper = 0x7f0901c4;

    public static int player_video_fab = 0x7f0901c5;

    public static int queue_list = 0x7f0901cd;

    public static int queue_locate_btn = 0x7f0901ce;

    public static int queue_subtitle = 0x7f0901cf;

    public static int queue_title = 0x7f0901d0;

    public static int search_btn = 0x7f0901e9;

    public static int search_empty = 0x7f0901ed;

    public static int search_input = 0x7f0901ef;

    public static int search_list = 0x7f0901f0;

    public static int settings_apk_download_path = 0x7f0901f8;

    public static int settings_apk_download_path_summary = 0x7f0901f9;

    public static int settings_audio_cache_clear = 0x7f0901fa;

    public static int settings_audio_cache_clear_summary = 0x7f0901fb;

    public static int settings_audio_cache_size = 0x7f0901fc;

    public static int settings_audio_cache_size_summary = 0x7f0901fd;

    public static int settings_audio_cache_size_value = 0x7f0901fe;

    public static int settings_audio_cache_summary = 0x7f0901ff;

    public static int settings_audio_cache_switch = 0x7f090200;

    public static int settings_auto_login_switch = 0x7f090201;

    public static int settings_back = 0x7f090202;

    public static int settings_backup_config = 0x7f090203;

    public static int settings_backup_config_summary = 0x7f090204;

    public static int settings_backup_now = 0x7f090205;

    public static int settings_backup_option = 0x7f090206;

    public static int settings_backup_option_summary = 0x7f090207;

    public static int settings_clean_invalid = 0x7f090208;

    public static int settings_crossfade_duration = 0x7f090209;

    public static int settings_crossfade_duration_value = 0x7f09020a;

    public static int settings_crossfade_summary = 0x7f09020b;

    public static int settings_crossfade_switch = 0x7f09020c;

    public static int settings_desktop_lyrics_alpha = 0x7f09020d;

    public static int settings_desktop_lyrics_alpha_value = 0x7f09020e;

    public static int settings_desktop_lyrics_font = 0x7f09020f;

    public static int settings_desktop_lyrics_font_value = 0x7f090210;

    public static int settings_desktop_lyrics_lines = 0x7f090211;

    public static int settings_desktop_lyrics_lines_value = 0x7f090212;

    public static int settings_desktop_lyrics_permission = 0x7f090213;

    public static int settings_desktop_lyrics_permission_summary = 0x7f090214;

    public static int settings_desktop_lyrics_summary = 0x7f090215;

    public static int settings_desktop_lyrics_switch = 0x7f090216;

    public static int settings_download_path = 0x7f090217;

    public static int settings_download_path_summary = 0x7f090218;

    public static int settings_exit_app = 0x7f090219;

    public static int settings_fade_duration = 0x7f09021a;

    public static int settings_fade_duration_value = 0x7f09021b;

    public static int settings_fade_switch = 0x7f09021c;

    public static int settings_library_info = 0x7f09021d;

    public static int settings_library_reset = 0x7f09021e;

    public static int settings_library_summary = 0x7f09021f;

    public static int settings_library_sync = 0x7f090220;

    public static int settings_local_regex_filter = 0x7f090221;

    public static int settings_local_regex_filter_summary = 0x7f090222;

    public static int settings_login = 0x7f090223;

    public static int settings_login_summary = 0x7f090224;

    public static int settings_logout = 0x7f090225;

    public static int settings_loudness_summary = 0x7f090226;

    public static int settings_loudness_switch = 0x7f090227;

    public static int settings_record_progress_switch = 0x7f090228;

    public static int settings_restore_now = 0x7f090229;

    public static int settings_startup_play_switch = 0x7f09022a;

    public static int settings_startup_volume_switch = 0x7f09022b;

    public static int settings_statistics = 0x7f09022c;

    public static int settings_statistics_summary = 0x7f09022d;

    public static int settings_title = 0x7f09022e;

    public static int settings_version_info = 0x7f09022f;

    public static int settings_version_summary = 0x7f090230;

    public static int settings_video_btn_pos = 0x7f090231;

    public static int settings_video_btn_pos_summary = 0x7f090232;

    public static int stat_back = 0x7f090253;

    public static int stat_bar_fill = 0x7f090254;

    public static int stat_bar_label = 0x7f090255;

    public static int stat_bar_rest = 0x7f090256;

    public static int stat_bar_value = 0x7f090257;

    public static int stat_clear = 0x7f090258;

    public static int stat_daily_card = 0x7f090259;

    public static int stat_daily_list = 0x7f09025a;

    public static int stat_empty = 0x7f09025b;

    public static int stat_overview = 0x7f09025c;

    public static int stat_phase_card = 0x7f09025d;

    public static int stat_phase_list = 0x7f09025e;

    public static int stat_range_30 = 0x7f09025f;

    public static int stat_range_7 = 0x7f090260;

    public static int stat_range_all = 0x7f090261;

    public static int stat_range_today = 0x7f090262;

    public static int stat_rank_index = 0x7f090263;

    public static int stat_rank_sub = 0x7f090264;

    public static int stat_rank_title = 0x7f090265;

    public static int stat_rank_value = 0x7f090266;

    public static int stat_recent_card = 0x7f090267;

    public static int stat_recent_list = 0x7f090268;

    public static int stat_record_completion = 0x7f090269;

    public static int stat_record_duration = 0x7f09026a;

    public static int stat_record_time = 0x7f09026b;

    public static int stat_record_title = 0x7f09026c;

    public static int stat_title = 0x7f09026d;

    public static int stat_top_song_card = 0x7f09026e;

    public static int stat_top_song_list = 0x7f09026f;

    public static int stat_top_upper_card = 0x7f090270;

    public static int stat_top_upper_list = 0x7f090271;

    public static int stat_value_active_days = 0x7f090272;

    public static int stat_value_complete_count = 0x7f090273;

    public static int stat_value_completion = 0x7f090274;

    public static int stat_value_daily_avg = 0x7f090275;

    public static int stat_value_listen = 0x7f090276;

    public static int stat_value_plays = 0x7f090277;

    public static int stat_value_songs = 0x7f090278;

    public static int user_desc = 0x7f0902b9;

    public static int user_face = 0x7f0902ba;

    public static int user_go = 0x7f0902bb;

    public static int user_name = 0x7f0902bc;

    public static int version_value = 0x7f0902bd;

    public static int video_container = 0x7f0902c0;

    public static int video_surface = 0x7f0902c1;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0c001c;

    public static int dialog_playlist = 0x7f0c002d;

    public static int dialog_version_info = 0x7f0c002e;

    public static int fragment_folders = 0x7f0c002f;

    public static int fragment_local_music = 0x7f0c0030;

    public static int fragment_login = 0x7f0c0031;

    public static int fragment_media_list = 0x7f0c0032;

    public static int fragment_player = 0x7f0c0033;

    public static int fragment_search = 0x7f0c0034;

    public static int fragment_settings = 0x7f0c0035;

    public static int fragment_statistics = 0x7f0c0036;

    public static int item_folder = 0x7f0c0039;

    public static int item_media = 0x7f0c003a;

    public static int item_stat_bar = 0x7f0c003b;

    public static int item_stat_rank = 0x7f0c003c;

    public static int item_stat_record = 0x7f0c003d;

    public static int item_user = 0x7f0c003e;

    public static int view_mini_player = 0x7f0c0082;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0e0000;

    public static int ic_launcher_round = 0x7f0e0001;

    private mipmap() {}
  }

  public static final class raw {
    public static int song_seed = 0x7f100000;

    private raw() {}
  }

  public static final class string {
    public static int add_as_local_playlist = 0x7f11001b;

    public static int add_local_playlist_confirm = 0x7f11001c;

    public static int add_to_playlist = 0x7f11001d;

    public static int already_latest = 0x7f11001e;

    public static int app_name = 0x7f110020;

    public static int back = 0x7f110022;

    public static int backup_confirm_message = 0x7f110023;

    public static int backup_confirm_title = 0x7f110024;

    public static int backup_failed = 0x7f110025;

    public static int backup_success = 0x7f110026;

    public static int batch_download_busy = 0x7f110027;

    public static int batch_download_confirm = 0x7f110028;

    public static int batch_download_done = 0x7f110029;

    public static int batch_download_list = 0x7f11002a;

    public static int batch_download_progress = 0x7f11002b;

    public static int batch_download_skipped = 0x7f11002c;

    public static int batch_download_title = 0x7f11002d;

    public static int browse_favorites = 0x7f110039;

    public static int cancel = 0x7f110041;

    public static int changelog = 0x7f110042;

    public static int changelog_title = 0x7f110043;

    public static int check_update_failed = 0x7f110047;

    public static int checking_update = 0x7f110048;

    public static int close = 0x7f11004a;

    public static int delete_playlist = 0x7f11004b;

    public static int desktop_lyrics_matching = 0x7f11004c;

    public static int desktop_lyrics_no_lyrics = 0x7f11004d;

    public static int download_current = 0x7f11004e;

    public static int download_failed = 0x7f11004f;

    public static int download_from_cache = 0x7f110050;

    public static int download_music = 0x7f110051;

    public static int download_now = 0x7f110052;

    public static int download_started = 0x7f110053;

    public static int download_success = 0x7f110054;

    public static int download_unavailable = 0x7f110055;

    public static int download_url_missing = 0x7f110056;

    public static int downloaded_tag = 0x7f110057;

    public static int downloading_update = 0x7f110058;

    public static int folder_empty = 0x7f110067;

    public static int folder_title = 0x7f110068;

    public static int home_my_favorites = 0x7f11006a;

    public static int import_action = 0x7f11006c;

    public static int import_playlist = 0x7f11006d;

    public static int import_playlist_hint = 0x7f11006e;

    public static int import_playlist_invalid = 0x7f11006f;

    public static int importing = 0x7f110070;

    public static int list_options = 0x7f110072;

    public static int local_block = 0x7f110073;

    public static int local_block_done = 0x7f110074;

    public static int local_detail_artist = 0x7f110075;

    public static int local_detail_duration = 0x7f110076;

    public static int local_detail_file_name = 0x7f110077;

    public static int local_detail_format = 0x7f110078;

    public static int local_detail_id = 0x7f110079;

    public static int local_detail_path = 0x7f11007a;

    public static int local_detail_size = 0x7f11007b;

    public static int local_detail_title = 0x7f11007c;

    public static int local_details = 0x7f11007d;

    public static int local_file_details = 0x7f11007e;

    public static int local_music_empty = 0x7f11007f;

    public static int local_music_permission_hint = 0x7f110080;

    public static int local_music_scan = 0x7f110081;

    public static int local_music_title = 0x7f110082;

    public static int local_playlist_added = 0x7f110083;

    public static int local_playlist_empty = 0x7f110084;

    public static int local_playlist_title = 0x7f110085;

    public static int local_playlist_updated = 0x7f110086;

    public static int local_remove = 0x7f110087;

    public static int local_remove_done = 0x7f110088;

    public static int local_scan_directory_pick_failed = 0x7f110089;

    public static int local_scan_filter_message = 0x7f11008a;

    public static int local_scan_filter_message_blocked = 0x7f11008b;

    public static int local_scan_filter_no = 0x7f11008c;

    public static int local_scan_filter_title = 0x7f11008d;

    public static int local_scan_filter_yes = 0x7f11008e;

    public static int local_scan_scope_all = 0x7f11008f;

    public static int local_scan_scope_directory = 0x7f110090;

    public static int local_scan_scope_directory_last = 0x7f110091;

    public static int local_scan_scope_title = 0x7f110092;

    public static int local_search_empty = 0x7f110093;

    public static int local_search_hint = 0x7f110094;

    public static int local_select_empty = 0x7f110095;

    public static int local_unknown = 0x7f110096;

    public static int locate_playing = 0x7f110097;

    public static int login_account_hint = 0x7f110098;

    public static int login_checking = 0x7f110099;

    public static int login_expired = 0x7f11009a;

    public static int login_refresh = 0x7f11009b;

    public static int login_scanned = 0x7f11009c;

    public static int login_skip = 0x7f11009d;

    public static int login_success = 0x7f11009e;

    public static int login_tab_account = 0x7f11009f;

    public static int login_tab_qr = 0x7f1100a0;

    public static int login_title = 0x7f1100a1;

    public static int login_wait_scan = 0x7f1100a2;

    public static int lyrics = 0x7f1100a3;

    public static int lyrics_close = 0x7f1100a4;

    public static int lyrics_fetch_failed = 0x7f1100a5;

    public static int lyrics_fetching = 0x7f1100a6;

    public static int lyrics_loading = 0x7f1100a7;

    public static int lyrics_not_found = 0x7f1100a8;

    public static int lyrics_open = 0x7f1100a9;

    public static int lyrics_rematch = 0x7f1100aa;

    public static int lyrics_search_empty = 0x7f1100ab;

    public static int lyrics_search_failed = 0x7f1100ac;

    public static int lyrics_search_hint = 0x7f1100ad;

    public static int lyrics_search_no_result = 0x7f1100ae;

    public static int lyrics_search_title = 0x7f1100af;

    public static int lyrics_searching = 0x7f1100b0;

    public static int lyrics_source_format = 0x7f1100b1;

    public static int lyrics_tag = 0x7f1100b2;

    public static int lyrics_updated = 0x7f1100b3;

    public static int media_empty = 0x7f1100e2;

    public static int mode_list_loop = 0x7f1100e3;

    public static int new_version_message = 0x7f11012e;

    public static int new_version_title = 0x7f11012f;

    public static int no_release_notes = 0x7f110130;

    public static int not_now = 0x7f110131;

    public static int not_ready = 0x7f110132;

    public static int open_browser_failed = 0x7f110133;

    public static int playing = 0x7f110139;

    public static int playlist_count = 0x7f11013a;

    public static int playlist_current = 0x7f11013b;

    public static int playlist_empty = 0x7f11013c;

    public static int playlist_open = 0x7f11013d;

    public static int playlist_shuffle = 0x7f11013e;

    public static int playlist_single = 0x7f11013f;

    public static int quality = 0x7f110140;

    public static int refresh = 0x7f110141;

    public static int remove_from_playlist = 0x7f110142;

    public static int remove_from_playlist_confirm = 0x7f110143;

    public static int remove_from_playlist_done = 0x7f110144;

    public static int remove_from_playlist_empty = 0x7f110145;

    public static int rename_action = 0x7f110146;

    public static int rename_playlist = 0x7f110147;

    public static int rename_playlist_done = 0x7f110148;

    public static int rename_playlist_empty = 0x7f110149;

    public static int rename_playlist_failed = 0x7f11014a;

    public static int restore_confirm_message = 0x7f11014b;

    public static int restore_confirm_title = 0x7f11014c;

    public static int restore_failed = 0x7f11014d;

    public static int restore_success = 0x7f11014e;

    public static int s3_ak = 0x7f11014f;

    public static int s3_bucket = 0x7f110150;

    public static int s3_endpoint = 0x7f110151;

    public static int s3_key = 0x7f110152;

    public static int s3_region = 0x7f110153;

    public static int s3_sk = 0x7f110154;

    public static int search = 0x7f110155;

    public static int search_empty = 0x7f110156;

    public static int search_hint = 0x7f110157;

    public static int search_in_playlist = 0x7f110158;

    public static int search_user_favorites = 0x7f11015a;

    public static int select_all = 0x7f11015e;

    public static int select_download_empty = 0x7f11015f;

    public static int selected_count = 0x7f110160;

    public static int settings_about_section = 0x7f110161;

    public static int settings_apk_download_path = 0x7f110162;

    public static int settings_audio_cache = 0x7f110163;

    public static int settings_audio_cache_clear = 0x7f110164;

    public static int settings_audio_cache_clear_confirm = 0x7f110165;

    public static int settings_audio_cache_clear_empty = 0x7f110166;

    public static int settings_audio_cache_clear_failed = 0x7f110167;

    public static int settings_audio_cache_clear_partial = 0x7f110168;

    public static int settings_audio_cache_cleared = 0x7f110169;

    public static int settings_audio_cache_off = 0x7f11016a;

    public static int settings_audio_cache_on = 0x7f11016b;

    public static int settings_audio_cache_size = 0x7f11016c;

    public static int settings_audio_cache_size_option = 0x7f11016d;

    public static int settings_audio_cache_size_summary = 0x7f11016e;

    public static int settings_audio_cache_summary = 0x7f11016f;

    public static int settings_audio_cache_usage = 0x7f110170;

    public static int settings_audio_cache_usage_empty = 0x7f110171;

    public static int settings_auto_login = 0x7f110172;

    public static int settings_backup_config = 0x7f110173;

    public static int settings_backup_config_save = 0x7f110174;

    public static int settings_backup_local_name = 0x7f110175;

    public static int settings_backup_now = 0x7f110176;

    public static int settings_backup_option = 0x7f110177;

    public static int settings_backup_s3 = 0x7f110178;

    public static int settings_backup_s3_name = 0x7f110179;

    public static int settings_backup_section = 0x7f11017a;

    public static int settings_backup_webdav = 0x7f11017b;

    public static int settings_backup_webdav_name = 0x7f11017c;

    public static int settings_chevron = 0x7f11017d;

    public static int settings_clean_invalid = 0x7f11017e;

    public static int settings_clean_invalid_confirm = 0x7f11017f;

    public static int settings_clean_invalid_summary = 0x7f110180;

    public static int settings_content_section = 0x7f110181;

    public static int settings_crossfade = 0x7f110182;

    public static int settings_crossfade_duration = 0x7f110183;

    public static int settings_crossfade_duration_option = 0x7f110184;

    public static int settings_crossfade_duration_summary = 0x7f110185;

    public static int settings_crossfade_requires_fade = 0x7f110186;

    public static int settings_crossfade_summary = 0x7f110187;

    public static int settings_desktop_lyrics = 0x7f110188;

    public static int settings_desktop_lyrics_alpha = 0x7f110189;

    public static int settings_desktop_lyrics_alpha_option = 0x7f11018a;

    public static int settings_desktop_lyrics_font = 0x7f11018b;

    public static int settings_desktop_lyrics_font_option = 0x7f11018c;

    public static int settings_desktop_lyrics_lines = 0x7f11018d;

    public static int settings_desktop_lyrics_lines_option = 0x7f11018e;

    public static int settings_desktop_lyrics_lines_summary = 0x7f11018f;

    public static int settings_desktop_lyrics_off = 0x7f110190;

    public static int settings_desktop_lyrics_on = 0x7f110191;

    public static int settings_desktop_lyrics_permission = 0x7f110192;

    public static int settings_desktop_lyrics_permission_denied = 0x7f110193;

    public static int settings_desktop_lyrics_permission_granted = 0x7f110194;

    public static int settings_desktop_lyrics_permission_required = 0x7f110195;

    public static int settings_desktop_lyrics_section = 0x7f110196;

    public static int settings_desktop_lyrics_summary = 0x7f110197;

    public static int settings_download_path = 0x7f110198;

    public static int settings_download_path_default = 0x7f110199;

    public static int settings_download_path_empty = 0x7f11019a;

    public static int settings_download_path_empty_hint = 0x7f11019b;

    public static int settings_download_path_open = 0x7f11019c;

    public static int settings_download_path_pick = 0x7f11019d;

    public static int settings_download_path_updated = 0x7f11019e;

    public static int settings_exit_app = 0x7f11019f;

    public static int settings_exit_app_confirm = 0x7f1101a0;

    public static int settings_fade = 0x7f1101a1;

    public static int settings_fade_duration = 0x7f1101a2;

    public static int settings_fade_duration_option = 0x7f1101a3;

    public static int settings_fade_duration_summary = 0x7f1101a4;

    public static int settings_fade_off = 0x7f1101a5;

    public static int settings_fade_on = 0x7f1101a6;

    public static int settings_fade_summary = 0x7f1101a7;

    public static int settings_library_reset = 0x7f1101a8;

    public static int settings_library_reset_done = 0x7f1101a9;

    public static int settings_library_reset_summary = 0x7f1101aa;

    public static int settings_library_summary = 0x7f1101ab;

    public static int settings_library_sync = 0x7f1101ac;

    public static int settings_library_sync_done = 0x7f1101ad;

    public static int settings_library_sync_failed = 0x7f1101ae;

    public static int settings_library_sync_summary = 0x7f1101af;

    public static int settings_library_syncing = 0x7f1101b0;

    public static int settings_library_title = 0x7f1101b1;

    public static int settings_local_filter_section = 0x7f1101b2;

    public static int settings_local_regex_filter = 0x7f1101b3;

    public static int settings_local_regex_filter_add = 0x7f1101b4;

    public static int settings_local_regex_filter_added = 0x7f1101b5;

    public static int settings_local_regex_filter_clear = 0x7f1101b6;

    public static int settings_local_regex_filter_clear_confirm = 0x7f1101b7;

    public static int settings_local_regex_filter_clear_done = 0x7f1101b8;

    public static int settings_local_regex_filter_delete = 0x7f1101b9;

    public static int settings_local_regex_filter_delete_confirm = 0x7f1101ba;

    public static int settings_local_regex_filter_deleted = 0x7f1101bb;

    public static int settings_local_regex_filter_empty = 0x7f1101bc;

    public static int settings_local_regex_filter_hint = 0x7f1101bd;

    public static int settings_local_regex_filter_invalid = 0x7f1101be;

    public static int settings_local_regex_filter_summary = 0x7f1101bf;

    public static int settings_login = 0x7f1101c0;

    public static int settings_login_logout = 0x7f1101c1;

    public static int settings_login_not_login = 0x7f1101c2;

    public static int settings_login_relogin = 0x7f1101c3;

    public static int settings_login_section = 0x7f1101c4;

    public static int settings_loudness = 0x7f1101c5;

    public static int settings_loudness_off = 0x7f1101c6;

    public static int settings_loudness_on = 0x7f1101c7;

    public static int settings_loudness_summary = 0x7f1101c8;

    public static int settings_play_section = 0x7f1101c9;

    public static int settings_record_progress = 0x7f1101ca;

    public static int settings_record_progress_off = 0x7f1101cb;

    public static int settings_record_progress_on = 0x7f1101cc;

    public static int settings_record_progress_summary = 0x7f1101cd;

    public static int settings_restore_now = 0x7f1101ce;

    public static int settings_song_library_section = 0x7f1101cf;

    public static int settings_startup_play = 0x7f1101d0;

    public static int settings_startup_volume = 0x7f1101d1;

    public static int settings_statistics = 0x7f1101d2;

    public static int settings_statistics_empty = 0x7f1101d3;

    public static int settings_statistics_summary = 0x7f1101d4;

    public static int settings_stats_section = 0x7f1101d5;

    public static int settings_title = 0x7f1101d6;

    public static int settings_version_info = 0x7f1101d7;

    public static int settings_video_btn_pos = 0x7f1101d8;

    public static int stats_clear = 0x7f1101db;

    public static int stats_clear_confirm = 0x7f1101dc;

    public static int stats_cleared = 0x7f1101dd;

    public static int stats_empty = 0x7f1101de;

    public static int stats_empty_range = 0x7f1101df;

    public static int stats_label_active_days = 0x7f1101e0;

    public static int stats_label_complete_count = 0x7f1101e1;

    public static int stats_label_completion = 0x7f1101e2;

    public static int stats_label_daily_avg = 0x7f1101e3;

    public static int stats_label_listen = 0x7f1101e4;

    public static int stats_label_plays = 0x7f1101e5;

    public static int stats_label_songs = 0x7f1101e6;

    public static int stats_phase_afternoon = 0x7f1101e7;

    public static int stats_phase_dawn = 0x7f1101e8;

    public static int stats_phase_evening = 0x7f1101e9;

    public static int stats_phase_morning = 0x7f1101ea;

    public static int stats_range_30_days = 0x7f1101eb;

    public static int stats_range_7_days = 0x7f1101ec;

    public static int stats_range_all = 0x7f1101ed;

    public static int stats_range_today = 0x7f1101ee;

    public static int stats_section_daily = 0x7f1101ef;

    public static int stats_section_phase = 0x7f1101f0;

    public static int stats_section_recent = 0x7f1101f1;

    public static int stats_section_top_songs = 0x7f1101f2;

    public static int stats_section_top_uppers = 0x7f1101f3;

    public static int stats_title = 0x7f1101f4;

    public static int stats_unknown_song = 0x7f1101f5;

    public static int stats_value_completion = 0x7f1101f6;

    public static int stats_value_days = 0x7f1101f7;

    public static int stats_value_percent = 0x7f1101f8;

    public static int stats_value_plays = 0x7f1101f9;

    public static int stats_value_songs = 0x7f1101fa;

    public static int version_hint_double_click = 0x7f1101fc;

    public static int version_info_title = 0x7f1101fd;

    public static int video_close = 0x7f1101fe;

    public static int video_load = 0x7f1101ff;

    public static int webdav_pass = 0x7f110200;

    public static int webdav_url = 0x7f110201;

    public static int webdav_user = 0x7f110202;

    private string() {}
  }

  public static final class style {
    public static int Theme_BMusic = 0x7f1202a7;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 0x7f140000;

    public static int data_extraction_rules = 0x7f140001;

    public static int file_paths = 0x7f140002;

    private xml() {}
  }
}
