/*
 * Holds named int identifiers for string resources as public static final fields, which callers
 * read directly and never instantiate anything for. Some fields get their value in the
 * declaration, while the rest are blank finals filled in by the static initializer at the bottom.
 * The split has a practical effect. Inline values are compile-time constants copied into every
 * class that uses them. Blank-final values are read from this class at run time, after it has been
 * initialized. The class defines no methods, and its fields depend on no order of calls.
 */
package com.peltenor.service;

/**
 * String resource ids.
 */
public final class StringIds {
    /**
     * A literal initializer makes this field a constant variable, and the same holds for every
     * other field initialized where it is declared. The compiler copies the number into each
     * referencing class. If the value changes, those callers keep the old number until they are
     * recompiled too.
     */
    public static final int abc_action_bar_home_description = 2131492865;
    public static final int abc_action_bar_up_description = 2131492866;
    public static final int abc_action_menu_overflow_description = 2131492867;
    /**
     * Declaration order does not follow value order. This field, 2131492864, is declared fourth
     * but holds a smaller number than the three fields above it (2131492865 to 2131492867). No
     * code here relies on the numbers rising with position.
     */
    public static final int abc_action_mode_done = 2131492864;
    public static final int abc_activity_chooser_view_see_all = 2131492874;
    public static final int abc_activitychooserview_choose_application = 2131492873;
    public static final int abc_searchview_description_clear = 2131492870;
    public static final int abc_searchview_description_query = 2131492869;
    public static final int abc_searchview_description_search = 2131492868;
    public static final int abc_searchview_description_submit = 2131492871;
    public static final int abc_searchview_description_voice = 2131492872;
    public static final int abc_shareactionprovider_share_with = 2131492876;
    public static final int abc_shareactionprovider_share_with_application = 2131492875;
    /**
     * This is a blank final with no initializer, like every field declared without a value. Its
     * number is assigned once in the static block below. Because it is not a constant variable, it
     * cannot serve as a switch case label or an annotation value. Each read goes through this
     * class and triggers its initialization first.
     */
    public static final int admin_init_failed;
    public static final int android_name;
    /**
     * app_name is a compile-time constant, so uses of it elsewhere carry 2131492902 directly
     * rather than reading this field.
     */
    public static final int app_name = 2131492902;
    public static final int ar_admin_description;
    public static final int ar_admin_disabled;
    public static final int ar_admin_enabled;
    public static final int ar_admin_password_changed;
    public static final int ar_admin_warn_disable;
    /**
     * btn_peltenor_login sits ahead of btn_change_account_data, so the btn_ names are not strictly
     * alphabetical. Look fields up by name, not by expected position.
     */
    public static final int btn_peltenor_login = 2131493073;
    public static final int btn_change_account_data = 2131492982;
    public static final int btn_change_password;
    public static final int btn_clear_log = 2131492945;
    public static final int btn_like_file = 2131492960;
    public static final int btn_login = 2131492907;
    public static final int btn_login_facebook = 2131492975;
    public static final int btn_login_google = 2131493068;
    public static final int btn_logout = 2131492908;
    public static final int btn_manage_privacy = 2131493062;
    /**
     * btn_no, btn_yes and button_yes are three separate fields with three different numbers:
     * 2131493005, 2131493004 and 2131493081. Swapping btn_yes for button_yes changes which
     * resource a caller gets.
     */
    public static final int btn_no;
    public static final int btn_remove_account = 2131493019;
    public static final int btn_reset_password;
    public static final int btn_save_privacy_settings = 2131493061;
    public static final int btn_save_profile = 2131492991;
    public static final int btn_send = 2131492946;
    public static final int btn_send_file = 2131492959;
    public static final int btn_set_location = 2131492997;
    public static final int btn_signin_facebook = 2131492976;
    public static final int btn_signup = 2131492957;
    public static final int btn_signup_only = 2131492977;
    public static final int btn_test_activity = 2131492955;
    public static final int btn_test_aidl = 2131492958;
    public static final int btn_use_current = 2131492992;
    public static final int btn_yes;
    public static final int button_cancel;
    public static final int button_ok;
    public static final int button_yes;
    /**
     * chanding_password is used under this exact spelling. Its value, 2131492913, comes from the
     * static block like the other blank finals.
     */
    public static final int chanding_password;
    public static final int check_dont_remember_me = 2131492963;
    public static final int check_have_secret_code = 2131492979;
    public static final int check_need_secret_code = 2131492980;
    public static final int check_remember_me = 2131492962;
    public static final int choose_account;
    /**
     * The com_facebook_ fields are all inline constants. Their numbers run from 2131492877 to
     * 2131492901 but are spread out of declaration order; for example, the dialog OK button's
     * 2131492877 is lower than the choose-friends value above it.
     */
    public static final int com_facebook_choose_friends = 2131492892;
    public static final int com_facebook_dialogloginactivity_ok_button = 2131492877;
    public static final int com_facebook_internet_permission_error_message = 2131492896;
    public static final int com_facebook_internet_permission_error_title = 2131492895;
    public static final int com_facebook_loading = 2131492894;
    public static final int com_facebook_loginview_cancel_action = 2131492883;
    public static final int com_facebook_loginview_log_in_button = 2131492879;
    public static final int com_facebook_loginview_log_out_action = 2131492882;
    public static final int com_facebook_loginview_log_out_button = 2131492878;
    public static final int com_facebook_loginview_logged_in_as = 2131492880;
    public static final int com_facebook_loginview_logged_in_using_facebook = 2131492881;
    public static final int com_facebook_logo_content_description = 2131492884;
    public static final int com_facebook_nearby = 2131492893;
    public static final int com_facebook_picker_done_button_text = 2131492891;
    public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131492889;
    public static final int com_facebook_placepicker_subtitle_format = 2131492888;
    public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131492890;
    public static final int com_facebook_requesterror_password_changed = 2131492899;
    public static final int com_facebook_requesterror_permissions = 2131492901;
    public static final int com_facebook_requesterror_reconnect = 2131492900;
    public static final int com_facebook_requesterror_relogin = 2131492898;
    public static final int com_facebook_requesterror_web_login = 2131492897;
    public static final int com_facebook_usersettingsfragment_log_in_button = 2131492885;
    public static final int com_facebook_usersettingsfragment_logged_in = 2131492886;
    public static final int com_facebook_usersettingsfragment_not_logged_in = 2131492887;
    public static final int confirm_remove_account;
    public static final int connecting_to_server;
    public static final int default_notification_content;
    public static final int default_notification_ticker;
    public static final int descr_peltenor_logo = 2131493020;
    public static final int dialog_sure_upload_avatar;
    public static final int dialog_upload_avatar;
    /**
     * Both err_ and error_ prefixes occur. The two err_ fields are inline constants (2131493043
     * and 2131493044), while most error_ fields are blank finals set in the static block.
     */
    public static final int err_ensure_service_installed = 2131493043;
    public static final int err_service_install_failed = 2131493044;
    public static final int error_empty_field;
    public static final int error_enter_email_and_pass;
    public static final int error_file_conflict;
    public static final int error_file_download;
    public static final int error_google_login;
    public static final int error_invalid_email;
    public static final int error_invalid_login;
    public static final int error_invalid_resource;
    public static final int error_item_already_liked;
    public static final int error_item_did_not_liked;
    public static final int error_item_did_not_shared;
    public static final int error_item_recently_shared;
    public static final int error_login_conflict;
    /**
     * error_no_accounts is the inline constant among the error_ fields nearby. Of all the error_
     * fields, only it and error_string_too_short below can be used where a compile-time constant
     * is required.
     */
    public static final int error_no_accounts = 2131493069;
    public static final int error_no_address_info;
    public static final int error_no_internet_connection;
    public static final int error_not_found;
    public static final int error_passwords_not_match;
    public static final int error_server_general;
    public static final int error_server_timed_out;
    public static final int error_server_unknown;
    public static final int error_signup_failed;
    /**
     * In one naming family, only this base field is inline (2131492931). Its _login and _password
     * variants are blank finals set to 2131492932 and 2131492933 in the static block. A switch
     * over all three would not compile.
     */
    public static final int error_string_too_short = 2131492931;
    public static final int error_string_too_short_login;
    public static final int error_string_too_short_password;
    public static final int feed_apps_installed;
    public static final int feed_first_synced;
    public static final int feed_fist_sync;
    public static final int feed_install_apps;
    public static final int feed_type_comment;
    public static final int feed_type_commented;
    public static final int feed_type_like;
    public static final int feed_type_liked;
    public static final int feed_type_question;
    public static final int feed_type_questioned;
    public static final int feed_type_review;
    public static final int feed_type_reviewed;
    public static final int feed_type_share;
    public static final int feed_type_shared;
    /**
     * The hint_ fields are all inline constants, so callers embed their numbers at compile time.
     */
    public static final int hint_about_me = 2131492994;
    public static final int hint_choose_password = 2131492904;
    public static final int hint_email = 2131492967;
    public static final int hint_enter_new_password = 2131493018;
    public static final int hint_enter_old_password = 2131493021;
    public static final int hint_fullname = 2131492989;
    public static final int hint_location = 2131493002;
    public static final int hint_login = 2131492903;
    public static final int hint_login_activity = 2131492972;
    public static final int hint_login_or_email = 2131492973;
    public static final int hint_operation = 2131492947;
    public static final int hint_params = 2131492948;
    public static final int hint_password = 2131492905;
    public static final int hint_password_repeat = 2131492906;
    public static final int hint_secret_code = 2131492978;
    public static final int hint_slogan = 2131492990;
    public static final int hint_user_name = 2131492961;
    public static final int hint_website = 2131492993;
    /**
     * This notification content id is inline, but its ticker partner on the next line is assigned
     * in the static block. The default_notification_ pair above is assigned there in full.
     */
    public static final int install_app_notification_content = 2131493072;
    public static final int install_app_notification_ticker;
    public static final int ios_name;
    public static final int label_birthday = 2131493052;
    public static final int label_change_account_data = 2131492981;
    public static final int label_change_password = 2131493017;
    public static final int label_comma = 2131493016;
    public static final int label_current_status = 2131493054;
    public static final int label_device_id = 2131492949;
    public static final int label_gender = 2131492999;
    public static final int label_have_no_account = 2131492964;
    public static final int label_language = 2131492996;
    public static final int label_lets_start = 2131493015;
    public static final int label_logged_in = 2131492954;
    public static final int label_login_note = 2131493012;
    public static final int label_or = 2131492974;
    public static final int label_push_count = 2131492956;
    public static final int label_received_count = 2131492952;
    public static final int label_send_count = 2131492951;
    public static final int label_signup_hint;
    public static final int label_signup_hint_no_google;
    public static final int label_start_time = 2131492953;
    public static final int label_timezone = 2131492995;
    public static final int label_welcome = 2131493013;
    /**
     * lablel_market_edition and lavel_c2dm_id are referenced under exactly these spellings.
     * Renaming either one breaks every caller that names it.
     */
    public static final int lablel_market_edition = 2131493078;
    public static final int lavel_c2dm_id = 2131492950;
    public static final int link_forgot_password = 2131492965;
    public static final int loading_please_wait = 2131492910;
    public static final int logging_in;
    /**
     * The five market_ ids are blank finals. Their values in the static block form the run
     * 2131493046 to 2131493050.
     */
    public static final int market_amazon;
    public static final int market_default;
    public static final int market_google_play;
    public static final int market_itunes;
    public static final int market_nook;
    public static final int menu_title_default = 2131493045;
    public static final int msg_account_updated;
    public static final int msg_enable_gps;
    public static final int msg_install_service;
    public static final int msg_service_installed = 2131493042;
    public static final int new_user_signup = 2131493074;
    public static final int not_bound_to_service;
    public static final int obtaining_address;
    public static final int obtaining_information;
    public static final int obtaining_location;
    /**
     * The permission fields come in label and description pairs. In each pair the label's number
     * is one below the description's, for example 2131493007 and 2131493008.
     */
    public static final int permission_bind_peltenor_service_description = 2131493008;
    public static final int permission_bind_peltenor_service_label = 2131493007;
    public static final int permission_open_peltenor_activity_description = 2131493010;
    public static final int permission_open_peltenor_activity_label = 2131493009;
    public static final int pick_address_match;
    /**
     * The privacy_settings_ fields are inline constants, mostly in label then description pairs.
     * show_install_fb's partner is spelled with a _descr suffix rather than _desc.
     */
    public static final int privacy_settings = 2131493055;
    public static final int privacy_settings_facebook = 2131493056;
    public static final int privacy_settings_hint = 2131493067;
    public static final int privacy_settings_like_on_fb = 2131493063;
    public static final int privacy_settings_like_on_fb_desc = 2131493064;
    public static final int privacy_settings_review_on_fb = 2131493065;
    public static final int privacy_settings_review_on_fb_desc = 2131493066;
    public static final int privacy_settings_show_future_install_fb = 2131493059;
    public static final int privacy_settings_show_future_install_fb_desc = 2131493060;
    public static final int privacy_settings_show_install_fb = 2131493057;
    public static final int privacy_settings_show_install_fb_descr = 2131493058;
    public static final int removing_your_account;
    public static final int reset_pass_mail_sent;
    public static final int resetting_password;
    public static final int sending_data;
    public static final int signing_and_logging_in;
    public static final int title_manage_account = 2131493023;
    public static final int title_my_profile = 2131492998;
    public static final int title_recover_password = 2131492987;
    public static final int title_service_statistics = 2131492988;
    public static final int unknown_name;
    public static final int uploading_avatar;
    public static final int user_name_stranger;
    /**
     * value_please_select_birthday is the last blank final. Each field declared without an
     * initializer above must have exactly one assignment in the static block, or the class fails
     * to compile.
     */
    public static final int value_please_select_birthday;

    static {
        admin_init_failed = 2131492924;
        // Assignments follow the same alphabetical order as the blank-final declarations, not
        // numeric order. Here 2131493026 follows admin_init_failed's 2131492924.
        android_name = 2131493026;
        ar_admin_description = 2131492919;
        ar_admin_disabled = 2131492921;
        ar_admin_enabled = 2131492920;
        ar_admin_password_changed = 2131492922;
        ar_admin_warn_disable = 2131492923;
        btn_change_password = 2131492984;
        // btn_no (2131493005) and btn_yes (2131493004) are assigned consecutive numbers, with no
        // yes first than no. Button_yes gets the unrelated 2131493081 further down.
        btn_no = 2131493005;
        btn_reset_password = 2131492983;
        btn_yes = 2131493004;
        button_cancel = 2131492918;
        button_ok = 2131492917;
        button_yes = 2131493081;
        chanding_password = 2131492913;
        choose_account = 2131493070;
        confirm_remove_account = 2131493022;
        connecting_to_server = 2131492909;
        default_notification_content = 2131493001;
        default_notification_ticker = 2131493000;
        dialog_sure_upload_avatar = 2131493080;
        dialog_upload_avatar = 2131493079;
        // The error_ assignments carry numbers mostly in the 2131492925 to 2131492944 range. The
        // outliers are error_empty_field, error_invalid_email and error_passwords_not_match in the
        // 296x to 297x range, and error_google_login at 2131493077.
        error_empty_field = 2131492969;
        error_enter_email_and_pass = 2131492939;
        error_file_conflict = 2131492935;
        error_file_download = 2131492936;
        error_google_login = 2131493077;
        error_invalid_email = 2131492970;
        error_invalid_login = 2131492929;
        error_invalid_resource = 2131492930;
        error_item_already_liked = 2131492941;
        error_item_did_not_liked = 2131492942;
        error_item_did_not_shared = 2131492944;
        error_item_recently_shared = 2131492943;
        error_login_conflict = 2131492938;
        error_no_address_info = 2131492940;
        error_no_internet_connection = 2131492926;
        error_not_found = 2131492937;
        error_passwords_not_match = 2131492971;
        error_server_general = 2131492925;
        error_server_timed_out = 2131492927;
        error_server_unknown = 2131492928;
        error_signup_failed = 2131492934;
        error_string_too_short_login = 2131492932;
        error_string_too_short_password = 2131492933;
        feed_apps_installed = 2131493041;
        feed_first_synced = 2131493039;
        // feed_fist_sync (2131493038) and feed_first_synced (2131493039) are two distinct fields
        // with adjacent numbers. Callers must pick by the exact name, since the spellings differ
        // by one letter.
        feed_fist_sync = 2131493038;
        feed_install_apps = 2131493040;
        // The feed_type_ values pair each base form with its past form at consecutive numbers. For
        // example, comment is 2131493034 and commented is 2131493035, and like and liked take
        // 2131493028 and 2131493029.
        feed_type_comment = 2131493034;
        feed_type_commented = 2131493035;
        feed_type_like = 2131493028;
        feed_type_liked = 2131493029;
        feed_type_question = 2131493036;
        feed_type_questioned = 2131493037;
        feed_type_review = 2131493032;
        feed_type_reviewed = 2131493033;
        feed_type_share = 2131493030;
        feed_type_shared = 2131493031;
        install_app_notification_ticker = 2131493071;
        ios_name = 2131493025;
        label_signup_hint = 2131493075;
        label_signup_hint_no_google = 2131493076;
        logging_in = 2131492966;
        // The assignments are alphabetical, but the numbers order the markets differently.
        // market_default is 2131493046, itunes 2131493047, google_play 2131493048, amazon
        // 2131493049 and nook 2131493050.
        market_amazon = 2131493049;
        market_default = 2131493046;
        market_google_play = 2131493048;
        market_itunes = 2131493047;
        market_nook = 2131493050;
        msg_account_updated = 2131493051;
        msg_enable_gps = 2131493003;
        msg_install_service = 2131493024;
        // not_bound_to_service, along with the sending_data and removing_your_account values
        // below, falls in the 2131492909 to 2131492916 block shared with connecting_to_server and
        // the obtaining_ ids.
        not_bound_to_service = 2131492916;
        obtaining_address = 2131492912;
        obtaining_information = 2131492911;
        obtaining_location = 2131493006;
        pick_address_match = 2131493011;
        removing_your_account = 2131492915;
        reset_pass_mail_sent = 2131492986;
        resetting_password = 2131492985;
        sending_data = 2131492914;
        signing_and_logging_in = 2131492968;
        unknown_name = 2131493027;
        uploading_avatar = 2131493082;
        user_name_stranger = 2131493014;
        // This is the final assignment; after it, every blank final in the class holds its value
        // for the rest of the program's run.
        value_please_select_birthday = 2131493053;
    }

}
