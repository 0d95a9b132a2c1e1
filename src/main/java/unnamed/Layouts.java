package unnamed;

/** The layout ids the code names as Layouts.x (R.layout.x). */
public final class Layouts {
    public static final int activity_about = R.layout.activity_about;
    public static final int activity_app_list = R.layout.activity_app_list;
    public static final int activity_devices = R.layout.activity_devices;
    public static final int activity_home = R.layout.activity_home;
    public static final int activity_messages = R.layout.activity_messages;
    public static final int activity_net_share = R.layout.activity_net_share;
    public static final int activity_permission = R.layout.activity_permission;
    public static final int activity_premium = R.layout.activity_premium;
    public static final int activity_select_lang = R.layout.activity_select_lang;
    public static final int activity_server_list = R.layout.activity_server_list;
    public static final int activity_splash = R.layout.activity_splash;
    public static final int activity_wifi_sharing = R.layout.activity_wifi_sharing;
    public static final int drawer_main = R.layout.drawer_main;
    public static final int fragment_permission_request = R.layout.fragment_permission_request;
    public static final int fragment_task_list = R.layout.fragment_task_list;
    public static final int item_accordion = R.layout.item_accordion;
    public static final int item_app = R.layout.item_app;
    public static final int item_device = R.layout.item_device;
    public static final int item_message = R.layout.item_message;
    public static final int item_message_button = R.layout.item_message_button;
    public static final int item_server_simple = R.layout.item_server_simple;
    public static final int item_task = R.layout.item_task;
}
