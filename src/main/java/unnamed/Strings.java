/*
 * Maps names to int identifiers through public static fields, one per name. The fields are
 * declared in ASCII name order, and their values rise strictly from first to last, so no two names
 * share a value and sorting by name or by value gives the same order. The class is abstract and
 * has no methods, so its fields are reached as Strings.name without an instance. None of the
 * fields is final, so none is a compile-time constant: reads are not inlined into other classes,
 * any code can reassign a field, and no field can serve as a switch case label.
 */
package unnamed;

public abstract class Strings {
    /**
     * Lowest value here; the next field, about, lies 0x1C (28) higher, so the values do not form
     * one contiguous block.
     */
    public static int _new = 0x7F120000;
    /**
     * From here through all_apps_ex_selected, the ten values are consecutive, from 0x7F12001C to
     * 0x7F120025, each one above the previous.
     */
    public static int about = 0x7F12001C;
    public static int about_desc = 0x7F12001D;
    public static int about_passage = 0x7F12001E;
    public static int account = 0x7F12001F;
    public static int account_unavailable = 0x7F120020;
    public static int account_unavailable_message = 0x7F120021;
    public static int alert_message = 0x7F120022;
    public static int alert_more_actions_in_messages = 0x7F120023;
    public static int ali_rahimi = 0x7F120024;
    public static int all_apps_ex_selected = 0x7F120025;
    /**
     * 0x7F120026 is skipped: no field holds it, so a reverse search for that value finds no name.
     */
    public static int announcement = 0x7F120027;
    public static int app_list = 0x7F120028;
    public static int app_name = 0x7F120029;
    public static int battery_optimisation_hint = 0x7F12002B;
    public static int block_ads = 0x7F12002C;
    /**
     * Jumps 0x0E (14) above block_ads at 0x7F12002C.
     */
    public static int cant_use_code = 0x7F12003A;
    public static int change_code = 0x7F12003B;
    public static int check_out_the_configuration_guide = 0x7F12003F;
    public static int checking = 0x7F120040;
    public static int choose_new_server = 0x7F120041;
    public static int click_here = 0x7F120043;
    public static int close = 0x7F120044;
    public static int code_hint = 0x7F120047;
    public static int com_google_firebase_crashlytics_mapping_file_id = 0x7F120048;
    /**
     * A gap of 0x13 (19) after the previous 0x7F120048. From here through days, the values run
     * consecutively from 0x7F12005B to 0x7F120064.
     */
    public static int communication_error = 0x7F12005B;
    public static int connected = 0x7F12005C;
    public static int connected_to = 0x7F12005D;
    public static int connecting = 0x7F12005E;
    public static int connecting_wait = 0x7F12005F;
    public static int connection_checking = 0x7F120060;
    public static int connection_fail = 0x7F120061;
    public static int connection_failed = 0x7F120062;
    public static int dark_mode = 0x7F120063;
    public static int days = 0x7F120064;
    public static int device_add_failed = 0x7F120068;
    public static int device_added_now = 0x7F120069;
    public static int device_space_available = 0x7F12006A;
    public static int devices = 0x7F12006B;
    public static int disable = 0x7F12006C;
    public static int disable_hotspot = 0x7F12006D;
    public static int disconnect = 0x7F12006E;
    public static int disconnected = 0x7F12006F;
    public static int disconnecting = 0x7F120070;
    public static int done = 0x7F120071;
    public static int download = 0x7F120072;
    public static int downloading_assets = 0x7F120073;
    public static int enable_vpn_first = 0x7F120075;
    public static int enable_wifi = 0x7F120076;
    public static int enter_your_code_here = 0x7F120077;
    public static int error = 0x7F120078;
    public static int exclude_mode = 0x7F12007B;
    public static int exit = 0x7F12007C;
    public static int experimental_feature_hint = 0x7F12007D;
    public static int failed = 0x7F120081;
    /**
     * feature1 to feature6 take consecutive values, 0x7F120083 to 0x7F120088, so as initialised
     * featureN equals feature1 + N - 1; for example, feature4 = 0x7F120083 + 3 = 0x7F120086.
     */
    public static int feature1 = 0x7F120083;
    public static int feature2 = 0x7F120084;
    public static int feature3 = 0x7F120085;
    public static int feature4 = 0x7F120086;
    public static int feature5 = 0x7F120087;
    public static int feature6 = 0x7F120088;
    public static int features = 0x7F120089;
    public static int features_colon = 0x7F12008A;
    public static int fetching_data = 0x7F12008B;
    /**
     * flow_gb and flow_mb are neighbours, so flow_mb starts as flow_gb + 1.
     */
    public static int flow_gb = 0x7F12008C;
    public static int flow_mb = 0x7F12008D;
    public static int freemium_user = 0x7F12008E;
    public static int gcm_defaultSenderId = 0x7F12008F;
    public static int get_premium = 0x7F120090;
    public static int get_response_failed = 0x7F120091;
    public static int global = 0x7F120092;
    public static int google_api_key = 0x7F120093;
    public static int google_app_id = 0x7F120094;
    public static int google_crash_reporting_api_key = 0x7F120095;
    public static int google_storage_bucket = 0x7F120096;
    public static int hotspot = 0x7F120098;
    public static int http_port = 0x7F120099;
    /**
     * From infinity through ip_addresses, the values run consecutively from 0x7F12009D to
     * 0x7F1200A4.
     */
    public static int infinity = 0x7F12009D;
    public static int invalid_code = 0x7F12009E;
    public static int invalid_configuration = 0x7F12009F;
    public static int invalid_ports = 0x7F1200A0;
    public static int invalid_wifi_password = 0x7F1200A1;
    public static int invalid_wifi_ssid = 0x7F1200A2;
    public static int ip = 0x7F1200A3;
    public static int ip_addresses = 0x7F1200A4;
    public static int language = 0x7F1200A6;
    public static int leave = 0x7F1200A7;
    public static int list_device_caution = 0x7F1200A8;
    public static int list_device_hint = 0x7F1200A9;
    /**
     * The widest gap between neighbouring values in the class: 0x7F1200F2 minus list_device_hint's
     * 0x7F1200A9 is 0x49 (73).
     */
    public static int made_with_by = 0x7F1200F2;
    public static int maximum_allowed = 0x7F120109;
    public static int messages = 0x7F12010A;
    public static int more = 0x7F12010B;
    /**
     * The second widest gap: 0x7F12014D minus more's 0x7F12010B is 0x42 (66).
     */
    public static int need_help = 0x7F12014D;
    public static int net_share_hint = 0x7F12014E;
    public static int new_version_available = 0x7F12014F;
    public static int no_active_server = 0x7F120150;
    public static int no_active_server_start_app = 0x7F120151;
    public static int no_connection = 0x7F120152;
    public static int no_ip = 0x7F120153;
    public static int not_info = 0x7F120154;
    public static int note = 0x7F120156;
    public static int ok = 0x7F120158;
    public static int only_selected_apps = 0x7F12015A;
    public static int open = 0x7F12015B;
    public static int password = 0x7F12015C;
    /**
     * From per_app_vpn through push_notifications_hint, fourteen names take consecutive values
     * from 0x7F120162 to 0x7F12016F.
     */
    public static int per_app_vpn = 0x7F120162;
    public static int permission_denial_warning = 0x7F120163;
    public static int permission_request = 0x7F120164;
    public static int permissions_not_allowed_start_app = 0x7F120165;
    public static int ping = 0x7F120166;
    public static int please_allow_permission_in_settings = 0x7F120167;
    public static int please_wait = 0x7F120168;
    public static int ports = 0x7F120169;
    public static int premium_features = 0x7F12016A;
    public static int premium_user = 0x7F12016B;
    public static int privacy_policy = 0x7F12016C;
    public static int project_id = 0x7F12016D;
    public static int proxy = 0x7F12016E;
    public static int push_notifications_hint = 0x7F12016F;
    public static int reconnect_to_make_changes = 0x7F120172;
    public static int registered_on = 0x7F120173;
    public static int request = 0x7F120174;
    public static int required_changes = 0x7F120175;
    public static int restart_required = 0x7F120176;
    public static int restart_required_hint = 0x7F120177;
    public static int select_language = 0x7F12017C;
    public static int select_server = 0x7F12017D;
    /**
     * From server_not_found through sharing_vpn_connection, the values run consecutively from
     * 0x7F12017F to 0x7F120187.
     */
    public static int server_not_found = 0x7F12017F;
    public static int server_ping_failed = 0x7F120180;
    public static int server_ping_ms = 0x7F120181;
    public static int service_start_failed = 0x7F120182;
    public static int service_started_working_util_vpn_connected = 0x7F120183;
    public static int service_stop_failed = 0x7F120184;
    public static int share = 0x7F120185;
    public static int shared = 0x7F120186;
    public static int sharing_vpn_connection = 0x7F120187;
    public static int socks_port = 0x7F12018A;
    public static int ssid = 0x7F12018B;
    public static int standard_user = 0x7F12018C;
    public static int status_notification = 0x7F12018E;
    public static int stay = 0x7F12018F;
    public static int taking_so_long = 0x7F120192;
    /**
     * The five tap_to_ names hold consecutive values, from 0x7F120193 to 0x7F120197.
     */
    public static int tap_to_connect = 0x7F120193;
    public static int tap_to_disconnect = 0x7F120194;
    public static int tap_to_grant_permission = 0x7F120195;
    public static int tap_to_ping = 0x7F120196;
    public static int tap_to_try = 0x7F120197;
    public static int terminate = 0x7F120199;
    public static int terminate_device = 0x7F12019A;
    public static int tester_user = 0x7F12019B;
    public static int this_feature_only_available_on_android_10 = 0x7F12019C;
    /**
     * From try_again to the last field, eleven names run consecutively from 0x7F12019F to
     * 0x7F1201A9.
     */
    public static int try_again = 0x7F12019F;
    public static int try_another_server = 0x7F1201A0;
    public static int unknown = 0x7F1201A1;
    public static int update_available = 0x7F1201A2;
    public static int vpn = 0x7F1201A3;
    public static int vpn_permission_hint = 0x7F1201A4;
    public static int vpn_share_proxy = 0x7F1201A5;
    public static int vpn_share_wifi_direct = 0x7F1201A6;
    public static int wifi_direct_permission_message = 0x7F1201A7;
    public static int wifi_share_hint = 0x7F1201A8;
    /**
     * Highest value: 0x7F1201A9 lies 0x1A9 (425) above _new, so the 163 fields are spread over 426
     * possible values.
     */
    public static int x_servers = 0x7F1201A9;
}
