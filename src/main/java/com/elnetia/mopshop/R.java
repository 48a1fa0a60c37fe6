package com.elnetia.mopshop;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int brand_amber = 2131034145;

    public static int brand_indigo = 2131034146;

    public static int brand_ink = 2131034147;

    public static int ic_launcher_background = 2131034179;
  }

  public static final class drawable {
    private drawable() {}

    public static int brand_logo = 2131165263;

    public static int ic_launcher_foreground = 2131165301;

    public static int ic_stat_alert = 2131165302;

    public static int ic_stat_shop = 2131165303;

    public static int net_airtel = 2131165305;

    public static int net_azampesa = 2131165306;

    public static int net_crdb = 2131165307;

    public static int net_halopesa = 2131165308;

    public static int net_mpesa = 2131165309;

    public static int net_nmb = 2131165310;

    public static int net_tigo = 2131165311;

    public static int net_ttcl = 2131165312;

    public static int splash_icon = 2131165326;
  }

  public static final class font {
    private font() {}

    public static int plus_jakarta_sans = 2131230720;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_round = 2131558401;
  }

  public static final class plurals {
    private plurals() {}

    public static int notif_orders_waiting = 2131623936;

    public static int picker_found = 2131623937;

    public static int queue_documents_ahead = 2131623938;
  }

  public static final class string {
    private string() {}

    public static int action_allow = 2131689499;

    public static int action_cancel = 2131689500;

    public static int action_change = 2131689501;

    public static int action_choose = 2131689502;

    public static int action_close = 2131689503;

    public static int action_dismiss = 2131689504;

    public static int action_less = 2131689505;

    public static int action_more = 2131689506;

    public static int action_remove = 2131689507;

    public static int action_retry = 2131689508;

    public static int action_test = 2131689509;

    public static int action_use_this = 2131689510;

    public static int alert_channel_desc = 2131689511;

    public static int alert_channel_name = 2131689512;

    public static int alert_hidden_suffix = 2131689513;

    public static int alert_printer_title = 2131689514;

    public static int app_name = 2131689516;

    public static int err_account_check = 2131689547;

    public static int err_connect = 2131689548;

    public static int err_connection_interrupted = 2131689549;

    public static int err_credentials = 2131689550;

    public static int err_discovery_failed = 2131689551;

    public static int err_discovery_unavailable = 2131689552;

    public static int err_document_empty = 2131689553;

    public static int err_email_looks_wrong = 2131689554;

    public static int err_generic = 2131689555;

    public static int err_history_load = 2131689556;

    public static int err_http_401 = 2131689557;

    public static int err_http_403 = 2131689558;

    public static int err_http_404 = 2131689559;

    public static int err_http_419 = 2131689560;

    public static int err_http_422 = 2131689561;

    public static int err_http_429 = 2131689562;

    public static int err_http_5xx = 2131689563;

    public static int err_http_other = 2131689564;

    public static int err_ipp_http = 2131689565;

    public static int err_ipp_refused = 2131689566;

    public static int err_network = 2131689567;

    public static int err_no_internet = 2131689568;

    public static int err_no_printer_setup = 2131689569;

    public static int err_no_token = 2131689570;

    public static int err_order_list = 2131689571;

    public static int err_pin_change = 2131689572;

    public static int err_pin_save = 2131689573;

    public static int err_printer_no_description = 2131689574;

    public static int err_printer_no_duplex = 2131689575;

    public static int err_printer_no_pdf = 2131689576;

    public static int err_printer_replied = 2131689577;

    public static int err_printer_unreachable = 2131689578;

    public static int err_ssl = 2131689579;

    public static int err_timeout = 2131689580;

    public static int err_unexpected_answer = 2131689581;

    public static int err_wallet_load = 2131689582;

    public static int err_withdrawal_failed = 2131689583;

    public static int error_try_again = 2131689584;

    public static int fee_customer_detail = 2131689585;

    public static int fee_customer_title = 2131689586;

    public static int fee_example_caption = 2131689587;

    public static int fee_example_customer = 2131689588;

    public static int fee_example_shop = 2131689589;

    public static int fee_intro = 2131689590;

    public static int fee_locked = 2131689591;

    public static int fee_note = 2131689592;

    public static int fee_saved = 2131689593;

    public static int fee_saving = 2131689594;

    public static int fee_shop_detail = 2131689595;

    public static int fee_shop_title = 2131689596;

    public static int fee_title = 2131689597;

    public static int home_check_now = 2131689598;

    public static int home_checking = 2131689599;

    public static int home_choose_printer = 2131689600;

    public static int home_closed = 2131689601;

    public static int home_customers_see = 2131689602;

    public static int home_hidden = 2131689603;

    public static int home_hidden_reason = 2131689604;

    public static int home_ink_level = 2131689605;

    public static int home_job_line = 2131689606;

    public static int home_no_activity = 2131689607;

    public static int home_no_printer_body = 2131689608;

    public static int home_no_printer_title = 2131689609;

    public static int home_notifications_off_body = 2131689610;

    public static int home_notifications_off_title = 2131689611;

    public static int home_open_for_orders = 2131689612;

    public static int home_printer_default = 2131689613;

    public static int home_server_unreachable = 2131689614;

    public static int home_shop_closed_label = 2131689615;

    public static int home_switch_desc = 2131689616;

    public static int home_told_mop = 2131689617;

    public static int home_visible = 2131689618;

    public static int home_your_shop = 2131689619;

    public static int issue_door_open = 2131689622;

    public static int issue_ink_empty = 2131689623;

    public static int issue_ink_low = 2131689624;

    public static int issue_ink_low_pct = 2131689625;

    public static int issue_jam = 2131689626;

    public static int issue_needs_service = 2131689627;

    public static int issue_no_pdf = 2131689628;

    public static int issue_not_accepting = 2131689629;

    public static int issue_offline = 2131689630;

    public static int issue_paper_low = 2131689631;

    public static int issue_paper_out = 2131689632;

    public static int issue_paused = 2131689633;

    public static int job_document = 2131689634;

    public static int job_state_cancelled = 2131689635;

    public static int job_state_done = 2131689636;

    public static int job_state_failed = 2131689637;

    public static int job_state_held = 2131689638;

    public static int job_state_printing = 2131689639;

    public static int job_state_queued = 2131689640;

    public static int job_state_stopped = 2131689641;

    public static int job_state_waiting = 2131689642;

    public static int log_job_suffix = 2131689643;

    public static int log_money_sent = 2131689644;

    public static int log_not_confirmed_suffix = 2131689645;

    public static int log_order_failed = 2131689646;

    public static int log_order_sent = 2131689647;

    public static int log_pickup_already = 2131689648;

    public static int log_pickup_ok = 2131689649;

    public static int log_printer_state = 2131689650;

    public static int log_profile_saved = 2131689651;

    public static int log_session_expired = 2131689652;

    public static int log_shop_closed = 2131689653;

    public static int log_shop_closed_notification = 2131689654;

    public static int log_shop_opened = 2131689655;

    public static int log_shop_reopened_boot = 2131689656;

    public static int log_signed_in = 2131689657;

    public static int log_update_sign_in_again = 2131689658;

    public static int log_withdrawal_accepted = 2131689659;

    public static int log_withdrawal_paid = 2131689660;

    public static int login_contact_support = 2131689661;

    public static int login_email = 2131689662;

    public static int login_email_hint = 2131689663;

    public static int login_error_email_empty = 2131689664;

    public static int login_error_email_invalid = 2131689665;

    public static int login_error_password_empty = 2131689666;

    public static int login_failed_title = 2131689667;

    public static int login_footnote = 2131689668;

    public static int login_forgot = 2131689669;

    public static int login_forgot_whatsapp_text = 2131689670;

    public static int login_hide_password = 2131689671;

    public static int login_intro = 2131689672;

    public static int login_logo_desc = 2131689673;

    public static int login_password = 2131689674;

    public static int login_privacy_policy = 2131689675;

    public static int login_show_password = 2131689676;

    public static int login_sign_in = 2131689677;

    public static int login_signing_in = 2131689678;

    public static int login_tagline = 2131689679;

    public static int msg_enter_email_password = 2131689737;

    public static int msg_order_sent = 2131689738;

    public static int msg_printer_unreachable = 2131689739;

    public static int msg_sign_in_failed = 2131689740;

    public static int msg_test_ink = 2131689741;

    public static int msg_test_result = 2131689742;

    public static int notice_pin_not_saved = 2131689745;

    public static int notice_pin_saved = 2131689746;

    public static int notice_withdrawal_accepted_title = 2131689747;

    public static int notice_withdrawal_not_sent_title = 2131689748;

    public static int notice_withdrawal_paid_body = 2131689749;

    public static int notice_withdrawal_paid_title = 2131689750;

    public static int notif_close_shop = 2131689751;

    public static int notif_closed_customers = 2131689752;

    public static int notif_detail = 2131689753;

    public static int notif_no_orders = 2131689754;

    public static int notif_no_printer = 2131689755;

    public static int notif_open_customers = 2131689756;

    public static int notif_shop_open = 2131689757;

    public static int notif_starting = 2131689758;

    public static int orders_auto_hint = 2131689759;

    public static int orders_binding = 2131689760;

    public static int orders_both_sides = 2131689761;

    public static int orders_bw = 2131689762;

    public static int orders_colour = 2131689763;

    public static int orders_empty_body = 2131689764;

    public static int orders_empty_title = 2131689765;

    public static int orders_lamination = 2131689766;

    public static int orders_manual_hint = 2131689767;

    public static int orders_pages_per_sheet = 2131689768;

    public static int orders_print_now = 2131689769;

    public static int orders_printer_not_ready = 2131689770;

    public static int orders_printing = 2131689771;

    public static int orders_sheets = 2131689772;

    public static int orders_title_format = 2131689773;

    public static int picker_checking = 2131689774;

    public static int picker_ip = 2131689775;

    public static int picker_manual = 2131689776;

    public static int picker_port = 2131689777;

    public static int picker_search_failed = 2131689778;

    public static int picker_searching = 2131689779;

    public static int picker_title_bw = 2131689780;

    public static int picker_title_colour = 2131689781;

    public static int pickup_code_label = 2131689782;

    public static int pickup_confirm = 2131689783;

    public static int pickup_failed = 2131689784;

    public static int pickup_hint = 2131689785;

    public static int pickup_need_code = 2131689786;

    public static int pickup_ok = 2131689787;

    public static int pickup_scan = 2131689788;

    public static int pickup_scan_aim = 2131689789;

    public static int pickup_title = 2131689790;

    public static int pin_saved = 2131689791;

    public static int pin_updated = 2131689792;

    public static int printer_headline_door_open = 2131689793;

    public static int printer_headline_jam = 2131689794;

    public static int printer_headline_needs_attention = 2131689795;

    public static int printer_headline_no_ink = 2131689796;

    public static int printer_headline_no_paper = 2131689797;

    public static int printer_headline_offline = 2131689798;

    public static int printer_headline_paused = 2131689799;

    public static int printer_headline_printing = 2131689800;

    public static int printer_headline_ready = 2131689801;

    public static int printer_headline_ready_ink = 2131689802;

    public static int printer_headline_ready_ink_low = 2131689803;

    public static int printer_headline_ready_paper_low = 2131689804;

    public static int printer_headline_unknown = 2131689805;

    public static int printer_no_printer_selected = 2131689806;

    public static int printer_not_reachable = 2131689807;

    public static int profile_binding = 2131689808;

    public static int profile_binding_detail = 2131689809;

    public static int profile_binding_price = 2131689810;

    public static int profile_err_load = 2131689811;

    public static int profile_err_name = 2131689812;

    public static int profile_err_price = 2131689813;

    public static int profile_err_save = 2131689814;

    public static int profile_finding = 2131689815;

    public static int profile_lamination = 2131689816;

    public static int profile_lamination_detail = 2131689817;

    public static int profile_lamination_price = 2131689818;

    public static int profile_latitude = 2131689819;

    public static int profile_loading = 2131689820;

    public static int profile_location_accuracy = 2131689821;

    public static int profile_location_denied = 2131689822;

    public static int profile_location_disabled = 2131689823;

    public static int profile_location_help = 2131689824;

    public static int profile_location_invalid = 2131689825;

    public static int profile_location_missing = 2131689826;

    public static int profile_location_nofix = 2131689827;

    public static int profile_location_outside = 2131689828;

    public static int profile_location_set = 2131689829;

    public static int profile_location_title = 2131689830;

    public static int profile_longitude = 2131689831;

    public static int profile_name = 2131689832;

    public static int profile_open_settings = 2131689833;

    public static int profile_price_bw = 2131689834;

    public static int profile_price_colour = 2131689835;

    public static int profile_prices_missing = 2131689836;

    public static int profile_save = 2131689837;

    public static int profile_saved = 2131689838;

    public static int profile_title = 2131689839;

    public static int profile_use_location = 2131689840;

    public static int profile_view_map = 2131689841;

    public static int queue_none = 2131689842;

    public static int queue_with_wait = 2131689843;

    public static int section_activity = 2131689847;

    public static int section_printer = 2131689848;

    public static int section_queue = 2131689849;

    public static int section_today = 2131689850;

    public static int send_amount = 2131689852;

    public static int send_amount_hint = 2131689853;

    public static int send_button = 2131689854;

    public static int send_checking = 2131689855;

    public static int send_confirm_body = 2131689856;

    public static int send_confirm_title = 2131689857;

    public static int send_confirm_yes = 2131689858;

    public static int send_done_balance = 2131689859;

    public static int send_done_new = 2131689860;

    public static int send_done_title = 2131689861;

    public static int send_done_to = 2131689862;

    public static int send_hint = 2131689863;

    public static int send_history_empty = 2131689864;

    public static int send_history_title = 2131689865;

    public static int send_in = 2131689866;

    public static int send_min = 2131689867;

    public static int send_not_found = 2131689868;

    public static int send_out = 2131689869;

    public static int send_phone = 2131689870;

    public static int send_pin = 2131689871;

    public static int send_recipient_name = 2131689872;

    public static int send_sending = 2131689873;

    public static int send_title = 2131689874;

    public static int send_unavailable = 2131689875;

    public static int service_channel_desc = 2131689876;

    public static int service_channel_name = 2131689877;

    public static int settings_about = 2131689878;

    public static int settings_account = 2131689879;

    public static int settings_auto_close_detail = 2131689880;

    public static int settings_auto_close_title = 2131689881;

    public static int settings_auto_print_detail = 2131689882;

    public static int settings_auto_print_title = 2131689883;

    public static int settings_battery = 2131689884;

    public static int settings_bw_printer = 2131689885;

    public static int settings_check_printer_detail = 2131689886;

    public static int settings_check_printer_title = 2131689887;

    public static int settings_colour_printer = 2131689888;

    public static int settings_confirm_new_pin = 2131689889;

    public static int settings_copyright = 2131689890;

    public static int settings_current_pin = 2131689891;

    public static int settings_ink_warn_detail = 2131689892;

    public static int settings_ink_warn_title = 2131689893;

    public static int settings_keep_running = 2131689894;

    public static int settings_keep_running_body = 2131689895;

    public static int settings_language = 2131689896;

    public static int settings_language_body = 2131689897;

    public static int settings_language_en = 2131689898;

    public static int settings_language_sw = 2131689899;

    public static int settings_language_system = 2131689900;

    public static int settings_new_pin = 2131689901;

    public static int settings_not_selected = 2131689902;

    public static int settings_notifications = 2131689903;

    public static int settings_notifications_off = 2131689904;

    public static int settings_notifications_on = 2131689905;

    public static int settings_payout_pin = 2131689906;

    public static int settings_pin_change_body = 2131689907;

    public static int settings_pin_set_first = 2131689908;

    public static int settings_poll_orders_detail = 2131689909;

    public static int settings_poll_orders_title = 2131689910;

    public static int settings_printer_help = 2131689911;

    public static int settings_printers = 2131689912;

    public static int settings_printing = 2131689913;

    public static int settings_privacy_policy = 2131689914;

    public static int settings_shop_password_forgot = 2131689915;

    public static int settings_sign_out = 2131689916;

    public static int settings_sign_out_body = 2131689917;

    public static int settings_sign_out_title = 2131689918;

    public static int settings_signed_in = 2131689919;

    public static int settings_speed_detail = 2131689920;

    public static int settings_speed_title = 2131689921;

    public static int settings_support = 2131689922;

    public static int settings_support_whatsapp_text = 2131689923;

    public static int settings_terms = 2131689924;

    public static int settings_timing = 2131689925;

    public static int settings_two_sided_detail = 2131689926;

    public static int settings_two_sided_title = 2131689927;

    public static int settings_update_pin = 2131689928;

    public static int settings_version = 2131689929;

    public static int settings_website = 2131689930;

    public static int splash_footer = 2131689931;

    public static int splash_subtitle = 2131689932;

    public static int stat_copies = 2131689933;

    public static int stat_earned_today = 2131689934;

    public static int stat_est_wait = 2131689935;

    public static int stat_on_printer = 2131689936;

    public static int stat_orders_today = 2131689937;

    public static int stat_orders_total = 2131689938;

    public static int stat_pages = 2131689939;

    public static int stat_pages_left = 2131689940;

    public static int stat_paid = 2131689941;

    public static int stat_paid_waiting = 2131689942;

    public static int stat_total_pages = 2131689943;

    public static int stat_wait_minutes = 2131689944;

    public static int status_paid = 2131689949;

    public static int status_pending = 2131689950;

    public static int status_processing = 2131689951;

    public static int suffix_percent = 2131689952;

    public static int suffix_ppm = 2131689953;

    public static int suffix_seconds = 2131689954;

    public static int tab_orders = 2131689957;

    public static int tab_settings = 2131689958;

    public static int tab_shop = 2131689959;

    public static int tab_wallet = 2131689960;

    public static int time_dash = 2131689962;

    public static int time_hours_ago = 2131689963;

    public static int time_just_now = 2131689964;

    public static int time_minutes_ago = 2131689965;

    public static int time_never = 2131689966;

    public static int time_seconds_ago = 2131689967;

    public static int title_home = 2131689968;

    public static int title_orders = 2131689969;

    public static int title_settings = 2131689970;

    public static int title_wallet = 2131689971;

    public static int wallet_account_number = 2131689974;

    public static int wallet_all_preset = 2131689975;

    public static int wallet_amount_hint = 2131689976;

    public static int wallet_amount_label = 2131689977;

    public static int wallet_available_balance = 2131689978;

    public static int wallet_awaiting_print = 2131689979;

    public static int wallet_bank_account = 2131689980;

    public static int wallet_change_pin = 2131689981;

    public static int wallet_channel_bank = 2131689982;

    public static int wallet_channel_mobile = 2131689983;

    public static int wallet_checking_number = 2131689984;

    public static int wallet_choose_bank = 2131689985;

    public static int wallet_choose_network = 2131689986;

    public static int wallet_commission_line = 2131689987;

    public static int wallet_confirm_body = 2131689988;

    public static int wallet_confirm_pin = 2131689989;

    public static int wallet_confirm_send = 2131689990;

    public static int wallet_confirm_title = 2131689991;

    public static int wallet_earned = 2131689992;

    public static int wallet_footnote = 2131689993;

    public static int wallet_history_empty = 2131689994;

    public static int wallet_history_title = 2131689995;

    public static int wallet_incomplete_body = 2131689996;

    public static int wallet_incomplete_title = 2131689997;

    public static int wallet_last_saved_name = 2131689998;

    public static int wallet_lipa_hint = 2131689999;

    public static int wallet_lipa_namba = 2131690000;

    public static int wallet_lipa_number = 2131690001;

    public static int wallet_load_failed = 2131690002;

    public static int wallet_loading = 2131690003;

    public static int wallet_min_amount = 2131690004;

    public static int wallet_mobile_money = 2131690005;

    public static int wallet_mode_send = 2131690006;

    public static int wallet_mode_withdraw = 2131690007;

    public static int wallet_name_unavailable = 2131690008;

    public static int wallet_network_detected = 2131690009;

    public static int wallet_network_mismatch = 2131690010;

    public static int wallet_new_pin = 2131690011;

    public static int wallet_not_verified = 2131690012;

    public static int wallet_only_available = 2131690013;

    public static int wallet_paid_out = 2131690014;

    public static int wallet_payout_pin = 2131690015;

    public static int wallet_pending = 2131690016;

    public static int wallet_phone_number = 2131690017;

    public static int wallet_pin_current = 2131690018;

    public static int wallet_pin_dialog_body = 2131690019;

    public static int wallet_pin_dialog_title = 2131690020;

    public static int wallet_pin_locked = 2131690021;

    public static int wallet_pin_or_password = 2131690022;

    public static int wallet_pin_update = 2131690023;

    public static int wallet_printed_empty = 2131690024;

    public static int wallet_printed_line = 2131690025;

    public static int wallet_receipt_balance = 2131690026;

    public static int wallet_receipt_done = 2131690027;

    public static int wallet_receipt_email_sent = 2131690028;

    public static int wallet_receipt_new = 2131690029;

    public static int wallet_receipt_paid_title = 2131690030;

    public static int wallet_receipt_processing_body = 2131690031;

    public static int wallet_receipt_processing_title = 2131690032;

    public static int wallet_receipt_reference = 2131690033;

    public static int wallet_receipt_sms_sent = 2131690034;

    public static int wallet_receipt_to = 2131690035;

    public static int wallet_registered_name = 2131690036;

    public static int wallet_save_pin = 2131690037;

    public static int wallet_saving = 2131690038;

    public static int wallet_sending = 2131690039;

    public static int wallet_set_pin_body = 2131690040;

    public static int wallet_set_pin_title = 2131690041;

    public static int wallet_shop_password = 2131690042;

    public static int wallet_summary = 2131690043;

    public static int wallet_withdraw_now = 2131690044;

    public static int wallet_withdraw_title = 2131690045;

    public static int withdrawal_accepted = 2131690046;
    public static int profile_location_open_location_settings = 2131690047;

    public static int settings_notifications_open = 2131690048;

    public static int wallet_receipt_check_later = 2131690049;
  }

  public static final class style {
    private style() {}

    public static int Theme_MopShop = 2131755286;

    public static int Theme_MopShop_Starting = 2131755287;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 2131886080;

    public static int locales_config = 2131886081;

    public static int network_security_config = 2131886082;
  }
}
