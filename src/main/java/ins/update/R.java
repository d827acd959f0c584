package ins.update;

public final class R {

    private R() {}

    public static final class anim {

        private anim() {}

        public static int slide_in_left = 2130771993;

        public static int slide_in_right = 2130771994;

        public static int slide_out_left = 2130771995;

        public static int slide_out_right = 2130771996;
    }

    public static final class color {

        private color() {}

        public static int black = 2131034145;

        public static int blue = 2131034146;

        public static int button_ineo = 2131034153;

        public static int color_ineo_1 = 2131034158;

        public static int color_ineo_2 = 2131034159;

        public static int gray = 2131034179;

        public static int grayText = 2131034180;

        public static int ineo_dark_blue = 2131034183;

        public static int ineo_dark_blue_ = 2131034184;

        public static int ineo_dark_blue_hint = 2131034185;

        public static int loginBack = 2131034186;

        public static int purple_200 = 2131034209;

        public static int purple_500 = 2131034210;

        public static int purple_700 = 2131034211;

        public static int red = 2131034212;

        public static int scan_square = 2131034215;

        public static int teal_200 = 2131034226;

        public static int teal_700 = 2131034227;

        public static int transparent = 2131034230;

        public static int white = 2131034233;
    }

    public static final class drawable {

        private drawable() {}

        public static int action_button_shape = 2131165264;

        public static int button_shape = 2131165273;

        public static int camera = 2131165274;

        public static int check_box = 2131165275;

        public static int connexion_icon = 2131165295;

        public static int edittext_background = 2131165296;

        public static int ic_launcher_background = 2131165305;

        public static int ic_launcher_foreground = 2131165306;

        public static int ic_torch_off = 2131165307;

        public static int ic_torch_on = 2131165308;

        public static int img = 2131165309;

        public static int img_1 = 2131165310;

        public static int important_button_background = 2131165311;

        public static int important_button_background_gray = 2131165312;

        public static int info_icon = 2131165313;

        public static int login_background = 2131165314;

        public static int menu = 2131165315;

        public static int pass = 2131165329;

        public static int pencil = 2131165330;

        public static int person = 2131165331;

        public static int popup_background = 2131165332;

        public static int progress_bar = 2131165333;

        public static int return_back = 2131165334;

        public static int search_background = 2131165335;

        public static int search_icon = 2131165336;

        public static int send_button = 2131165337;

        public static int send_button_background = 2131165338;

        public static int send_button_background_gray = 2131165339;

        public static int send_button_gray = 2131165340;

        public static int settings = 2131165341;

        public static int square_scan = 2131165342;

        public static int zoom_moins = 2131165346;

        public static int zoom_plus = 2131165347;
    }

    public static final class id {

        private id() {}

        public static int LayoutStatus = 2131230723;

        public static int PadLock = 2131230726;

        public static int TracerCell = 2131230732;

        public static int camera = 2131230824;

        public static int cameraPreview = 2131230825;

        public static int frameCameraPreview = 2131230891;

        public static int info = 2131230915;

        public static int info_liste = 2131230916;

        public static int layout_button = 2131230924;

        public static int main = 2131230933;

        public static int main_page = 2131230934;

        public static int menuApp = 2131230937;

        public static int menu_cable_management = 2131230938;

        public static int menu_connexion = 2131230939;

        public static int menu_events_setup = 2131230940;

        public static int menu_lock_management = 2131230941;

        public static int menu_motion_setup = 2131230942;

        public static int menu_normal_lock = 2131230943;

        public static int menu_profil_management = 2131230944;

        public static int menu_status = 2131230945;

        public static int menu_supervisor_lock = 2131230946;

        public static int menu_tap_setup = 2131230947;

        public static int menu_transmission_setup = 2131230948;

        public static int name = 2131230953;

        public static int progressBarValue = 2131230979;

        public static int scanback = 2131230991;

        public static int selectDeviceList = 2131231006;

        public static int selectDeviceRefresh = 2131231007;

        public static int send_conf = 2131231009;

        public static int send_conf_layout = 2131231010;

        public static int snDevice = 2131231019;

        public static int snDeviceLayout = 2131231020;

        public static int status_battery_level = 2131231039;

        public static int status_ble_security = 2131231040;

        public static int status_clear = 2131231041;

        public static int status_disconnect = 2131231042;

        public static int status_lorawan = 2131231043;

        public static int status_pin_code = 2131231044;

        public static int status_seal = 2131231045;

        public static int status_sn = 2131231046;

        public static int status_tamper = 2131231047;

        public static int status_user_id = 2131231048;

        public static int text = 2131231067;

        public static int textViewItem = 2131231071;

        public static int textViewName = 2131231072;

        public static int time = 2131231073;

        public static int toolbar = 2131231078;

        public static int torch = 2131231081;

        public static int zoomMoins = 2131231107;

        public static int zoomPlus = 2131231108;
    }

    public static final class layout {

        private layout() {}

        public static int connect_page = 2131427356;

        public static int file_name = 2131427358;

        public static int list_device = 2131427361;

        public static int main_page = 2131427362;

        public static int qr_layout = 2131427369;

        public static int status_page = 2131427373;

        public static int transfert_success = 2131427375;

        public static int updating = 2131427376;

        public static int warning_sure = 2131427377;

        public static int write_nok = 2131427378;

        public static int write_ok = 2131427379;
    }

    public static final class menu {

        private menu() {}

        public static int app_menu = 2131492864;

        public static int lock_menu = 2131492865;
    }

    public static final class mipmap {

        private mipmap() {}

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {

        private string() {}

        public static int app_name = 2131689500;

        public static int app_version = 2131689501;

        public static int back = 2131689502;

        public static int bluetooth_cancelled = 2131689503;

        public static int bluetooth_disabled = 2131689504;

        public static int bluetooth_enabled = 2131689505;

        public static int cable_management = 2131689506;

        public static int cable_management_menu = 2131689507;

        public static int connect = 2131689535;

        public static int connection = 2131689536;

        public static int disconnection = 2131689540;

        public static int events_setup = 2131689542;

        public static int location_setup = 2131689554;

        public static int lock_management = 2131689555;

        public static int lock_management_menu = 2131689556;

        public static int login = 2131689557;

        public static int motion_setup = 2131689614;

        public static int need_bluetooth = 2131689616;

        public static int need_gps = 2131689617;

        public static int normal_lock = 2131689618;

        public static int not_supported = 2131689620;

        public static int ok = 2131689622;

        public static int plz_bluetooth = 2131689624;

        public static int plz_gps = 2131689625;

        public static int profile_management = 2131689626;

        public static int profile_management_menu = 2131689627;

        public static int refreshListsniffingStart = 2131689630;

        public static int refreshListsniffingStop = 2131689631;

        public static int return_toAction = 2131689632;

        public static int s_n = 2131689633;

        public static int sign_up = 2131689636;

        public static int snDevice = 2131689637;

        public static int status = 2131689638;

        public static int supervisor_lock = 2131689640;

        public static int tap_setup = 2131689643;

        public static int transmission_setup = 2131689647;

        public static int transmission_setup_menu = 2131689648;
    }

    public static final class style {

        private style() {}

        public static int CustomOverflowMenuStyle = 2131755169;

        public static int Theme_INS_Update = 2131755278;
    }

    public static final class xml {

        private xml() {}

        public static int backup_rules = 2131886080;

        public static int data_extraction_rules = 2131886081;

        public static int network_security_config = 2131886082;
    }
}
