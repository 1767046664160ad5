package com.elvinor.braindesktop;

public final class R {

    private R() {
    }

    public static final class color {

        public static int bd_accent = 2131034145;

        public static int bd_accent_light = 2131034146;

        public static int bd_divider = 2131034147;

        public static int bd_fm_bg = 2131034148;

        public static int bd_fm_hover = 2131034149;

        public static int bd_fm_pane = 2131034150;

        public static int bd_fm_sel = 2131034151;

        public static int bd_fm_sub = 2131034152;

        public static int bd_panel = 2131034153;

        public static int bd_set_accent = 2131034154;

        public static int bd_set_bg = 2131034155;

        public static int bd_set_btn = 2131034156;

        public static int bd_set_card = 2131034157;

        public static int bd_set_nav_sel = 2131034158;

        public static int bd_set_sel = 2131034159;

        public static int bd_set_sidebar = 2131034160;

        public static int bd_set_sub = 2131034161;

        public static int bd_taskbar = 2131034162;

        public static int bd_text = 2131034163;

        public static int bd_text_dim = 2131034164;

        public static int bd_text_sub = 2131034165;

        public static int bd_titlebar = 2131034166;

        public static int bd_wallpaper_bottom = 2131034167;

        public static int bd_wallpaper_top = 2131034168;

        public static int ic_launcher_brain_dock_bg = 2131034231;

        private color() {
        }
    }

    public static final class dimen {

        public static int bd_set_sidebar_w = 2131099730;

        private dimen() {
        }
    }

    public static final class drawable {

        public static int bg_fm_field = 2131165380;

        public static int bg_fm_field_light = 2131165381;

        public static int bg_fm_item = 2131165382;

        public static int bg_fm_item_light = 2131165383;

        public static int bg_item_ripple = 2131165384;

        public static int bg_panel = 2131165385;

        public static int bg_quick_panel = 2131165386;

        public static int bg_search = 2131165387;

        public static int bg_set_card = 2131165388;

        public static int bg_set_navitem = 2131165389;

        public static int bg_set_search = 2131165390;

        public static int bg_taskbar = 2131165391;

        public static int bg_taskbar_communicator = 2131165392;

        public static int bg_taskbar_mac = 2131165393;

        public static int bg_taskbar_ubuntu = 2131165394;

        public static int bg_terminal_tab = 2131165395;

        public static int bg_wallpaper = 2131165396;

        public static int fg_running_bar = 2131165410;

        public static int fg_running_dot = 2131165411;

        public static int ic_bf_start = 2131165413;

        public static int ic_calculator = 2131165414;

        public static int ic_check = 2131165421;

        public static int ic_check_badge = 2131165422;

        public static int ic_chevron_right = 2131165423;

        public static int ic_comm_browser = 2131165426;

        public static int ic_comm_calculator = 2131165427;

        public static int ic_comm_calendar = 2131165428;

        public static int ic_comm_camera = 2131165429;

        public static int ic_comm_clock = 2131165430;

        public static int ic_comm_contacts = 2131165431;

        public static int ic_comm_desk = 2131165432;

        public static int ic_comm_email = 2131165433;

        public static int ic_comm_gallery = 2131165434;

        public static int ic_comm_maps = 2131165435;

        public static int ic_comm_message = 2131165436;

        public static int ic_comm_music = 2131165437;

        public static int ic_comm_phone = 2131165438;

        public static int ic_comm_store = 2131165439;

        public static int ic_comm_video = 2131165440;

        public static int ic_dock_downloads = 2131165441;

        public static int ic_dock_finder = 2131165442;

        public static int ic_dock_launchpad = 2131165443;

        public static int ic_file = 2131165444;

        public static int ic_file_apk = 2131165445;

        public static int ic_file_audio = 2131165446;

        public static int ic_file_image = 2131165447;

        public static int ic_file_video = 2131165448;

        public static int ic_filemanager = 2131165449;

        public static int ic_files_comm = 2131165450;

        public static int ic_files_ubuntu = 2131165451;

        public static int ic_folder = 2131165452;

        public static int ic_key_down = 2131165453;

        public static int ic_key_left = 2131165454;

        public static int ic_key_right = 2131165455;

        public static int ic_key_up = 2131165456;

        public static int ic_nav_back = 2131165465;

        public static int ic_nav_forward = 2131165466;

        public static int ic_nav_home = 2131165467;

        public static int ic_nav_recent = 2131165468;

        public static int ic_nav_up = 2131165469;

        public static int ic_notepad = 2131165470;

        public static int ic_pin = 2131165471;

        public static int ic_place_cloud = 2131165472;

        public static int ic_place_docs = 2131165473;

        public static int ic_place_download = 2131165474;

        public static int ic_place_drive = 2131165475;

        public static int ic_place_home = 2131165476;

        public static int ic_place_music = 2131165477;

        public static int ic_place_pictures = 2131165478;

        public static int ic_place_sd = 2131165479;

        public static int ic_place_video = 2131165480;

        public static int ic_power = 2131165481;

        public static int ic_qs_airplane = 2131165482;

        public static int ic_qs_bluetooth = 2131165483;

        public static int ic_qs_dnd = 2131165484;

        public static int ic_qs_flashlight = 2131165485;

        public static int ic_qs_leaf = 2131165486;

        public static int ic_qs_list = 2131165643;

        public static int ic_qs_location = 2131165487;

        public static int ic_qs_moon = 2131165488;

        public static int ic_qs_sun = 2131165489;

        public static int ic_refresh = 2131165490;

        public static int ic_search = 2131165491;

        public static int ic_set_display = 2131165493;

        public static int ic_set_home = 2131165494;

        public static int ic_set_info = 2131165495;

        public static int ic_set_keyboard = 2131165496;

        public static int ic_set_lock = 2131165497;

        public static int ic_set_nav = 2131165498;

        public static int ic_set_rotate = 2131165499;

        public static int ic_set_scale = 2131165500;

        public static int ic_set_statusbar = 2131165501;

        public static int ic_set_taskbar = 2131165502;

        public static int ic_set_wallpaper = 2131165503;

        public static int ic_settings_comm = 2131165504;

        public static int ic_settings_gear = 2131165505;

        public static int ic_settings_mac = 2131165506;

        public static int ic_settings_ubuntu = 2131165507;

        public static int ic_show_apps = 2131165508;

        public static int ic_snap_left = 2131165509;

        public static int ic_snap_right = 2131165510;

        public static int ic_start = 2131165511;

        public static int ic_tab_add = 2131165512;

        public static int ic_tab_shell = 2131165642;

        public static int ic_taskview = 2131165513;

        public static int ic_terminal = 2131165514;

        public static int ic_terminal_comm = 2131165515;

        public static int ic_terminal_mac = 2131165516;

        public static int ic_terminal_ubuntu = 2131165517;

        public static int ic_trash = 2131165518;

        public static int ic_tray_batt_bolt = 2131165519;

        public static int ic_tray_batt_fill = 2131165520;

        public static int ic_tray_batt_frame = 2131165521;

        public static int ic_tray_battery = 2131165522;

        public static int ic_tray_battery_charging = 2131165523;

        public static int ic_tray_battery_level = 2131165524;

        public static int ic_tray_bell = 2131165525;

        public static int ic_tray_cell_0 = 2131165526;

        public static int ic_tray_cell_1 = 2131165527;

        public static int ic_tray_cell_2 = 2131165528;

        public static int ic_tray_cell_3 = 2131165529;

        public static int ic_tray_cell_4 = 2131165530;

        public static int ic_tray_chevron = 2131165531;

        public static int ic_tray_clipboard = 2131165532;

        public static int ic_tray_mute = 2131165533;

        public static int ic_tray_offline = 2131165534;

        public static int ic_tray_volume = 2131165535;

        public static int ic_tray_volume_1 = 2131165536;

        public static int ic_tray_volume_2 = 2131165537;

        public static int ic_tray_volume_3 = 2131165538;

        public static int ic_tray_wifi = 2131165539;

        public static int ic_tray_wifi_0 = 2131165540;

        public static int ic_tray_wifi_1 = 2131165541;

        public static int ic_tray_wifi_2 = 2131165542;

        public static int ic_tray_wifi_3 = 2131165543;

        public static int ic_view_grid = 2131165544;

        public static int ic_view_list = 2131165545;

        public static int ic_win_close = 2131165546;

        public static int ic_win_max = 2131165547;

        public static int ic_win_min = 2131165548;

        public static int ic_win_restore = 2131165549;

        public static int promo_fg_browser = 2131165622;

        public static int promo_fg_cad = 2131165623;

        public static int promo_fg_code = 2131165624;

        public static int promo_fg_draw = 2131165625;

        public static int promo_fg_office = 2131165626;

        public static int promo_fg_pdf = 2131165627;

        public static int promo_fg_photo = 2131165628;

        public static int promo_icon_browser = 2131165629;

        public static int promo_icon_cad = 2131165630;

        public static int promo_icon_code = 2131165631;

        public static int promo_icon_draw = 2131165632;

        public static int promo_icon_office = 2131165633;

        public static int promo_icon_pdf = 2131165634;

        public static int promo_icon_photo = 2131165635;

        public static int wp_logo = 2131165639;

        public static int wp_ocean = 2131165640;

        public static int wp_statue = 2131165641;

        private drawable() {
        }
    }

    public static final class id {

        public static int allAppsLabel = 2131230794;

        public static int appIcon = 2131230801;

        public static int appLabel = 2131230802;

        public static int appList = 2131230803;

        public static int backButton = 2131230811;

        public static int btnBack = 2131230823;

        public static int btnClose = 2131230824;

        public static int btnForward = 2131230825;

        public static int btnGrant = 2131230826;

        public static int btnMax = 2131230827;

        public static int btnMin = 2131230828;

        public static int btnNew = 2131230829;

        public static int btnNewTab = 2131230830;

        public static int btnOpen = 2131230831;

        public static int btnRedo = 2131230832;

        public static int btnRefresh = 2131230833;

        public static int btnRuntime = 2131230834;

        public static int btnSave = 2131230835;

        public static int btnSaveAs = 2131230836;

        public static int btnSnapLeft = 2131230837;

        public static int btnSnapRight = 2131230838;

        public static int btnTheme = 2131230839;

        public static int btnUndo = 2131230840;

        public static int btnUp = 2131230841;

        public static int btnView = 2131230842;

        public static int calcDisplay = 2131230845;

        public static int calcExpression = 2131230846;

        public static int calcKeys = 2131230847;

        public static int clock = 2131230866;

        public static int clusterLead = 2131230869;

        public static int content = 2131230875;

        public static int contentTitle = 2131230877;

        public static int crumbBar = 2131230884;

        public static int crumbScroll = 2131230885;

        public static int desktopGrid = 2131230902;

        public static int dockSep = 2131230911;

        public static int downloadsButton = 2131230912;

        public static int editor = 2131230929;

        public static int emptyText = 2131230932;

        public static int fileDate = 2131230941;

        public static int fileIcon = 2131230942;

        public static int fileItem = 2131230943;

        public static int fileList = 2131230944;

        public static int fileName = 2131230945;

        public static int fileSize = 2131230946;

        public static int fileType = 2131230947;

        public static int filterInput = 2131230952;

        public static int finderButton = 2131230953;

        public static int homeButton = 2131230979;

        public static int listHeader = 2131231007;

        public static int navAbout = 2131231070;

        public static int navGroup = 2131231071;

        public static int navPersonalize = 2131231072;

        public static int navSystem = 2131231073;

        public static int notepadRoot = 2131231089;

        public static int pageAbout = 2131231114;

        public static int pageDots = 2131231115;

        public static int pagePersonalize = 2131231116;

        public static int pageSystem = 2131231117;

        public static int permBanner = 2131231128;

        public static int placeIcon = 2131231130;

        public static int placeItem = 2131231131;

        public static int placeLabel = 2131231132;

        public static int placesPane = 2131231133;

        public static int powerButton = 2131231137;

        public static int promoClose = 2131231141;

        public static int promoRow = 2131231142;

        public static int promoSection = 2131231143;

        public static int rootDesktop = 2131231153;

        public static int rowDesc = 2131231155;

        public static int rowExtra = 2131231156;

        public static int rowIcon = 2131231157;

        public static int rowMain = 2131231158;

        public static int rowTitle = 2131231159;

        public static int rowTrailing = 2131231160;

        public static int runningApps = 2131231162;

        public static int runningScroll = 2131231163;

        public static int searchInput = 2131231174;

        public static int searchLabel = 2131231175;

        public static int searchPill = 2131231176;

        public static int settingsButton = 2131231190;

        public static int settingsSearch = 2131231191;

        public static int sidebar = 2131231198;

        public static int startButton = 2131231221;

        public static int startFooter = 2131231222;

        public static int startMenu = 2131231224;

        public static int statusText = 2131231229;

        public static int tabClose = 2131231235;

        public static int tabScroll = 2131231237;

        public static int tabStrip = 2131231238;

        public static int tabTitle = 2131231239;

        public static int tabs = 2131231240;

        public static int taskViewButton = 2131231254;

        public static int taskbar = 2131231255;

        public static int taskbarCluster = 2131231256;

        public static int terminalHost = 2131231257;

        public static int titleText = 2131231277;

        public static int toolbar = 2131231280;

        public static int tray = 2131231291;

        public static int trayBattery = 2131231292;

        public static int trayBatteryPct = 2131231293;

        public static int trayBell = 2131231294;

        public static int trayClip = 2131231295;

        public static int trayNet = 2131231296;

        public static int traySpacer = 2131231297;

        public static int trayVolume = 2131231298;

        public static int wallpaperImage = 2131231314;

        public static int windowTitleBar = 2131231316;

        private id() {
        }
    }

    public static final class layout {

        public static int activity_calculator = 2131427356;

        public static int activity_file_manager = 2131427357;

        public static int activity_main = 2131427358;

        public static int activity_notepad = 2131427359;

        public static int activity_settings = 2131427360;

        public static int activity_terminal = 2131427361;

        public static int item_app = 2131427380;

        public static int item_desktop_icon = 2131427381;

        public static int item_file_grid = 2131427382;

        public static int item_file_list = 2131427383;

        public static int item_place = 2131427384;

        public static int item_place_header = 2131427385;

        public static int item_set_row = 2131427386;

        public static int item_taskbar = 2131427387;

        public static int item_terminal_tab = 2131427388;

        public static int view_start_menu = 2131427450;

        public static int view_taskbar = 2131427451;

        public static int view_window_titlebar = 2131427452;

        private layout() {
        }
    }

    public static final class mipmap {

        public static int ic_elvinor_logo = 2131558400;

        public static int ic_launcher = 2131558401;

        public static int ic_launcher_foreground = 2131558402;

        public static int ic_launcher_round = 2131558403;

        private mipmap() {
        }
    }

    public static final class raw {

        public static int key_mechanical = 2131820544;

        public static int key_typewriter = 2131820545;

        private raw() {
        }
    }

    public static final class string {

        public static int all_apps = 2131689499;

        public static int app_name = 2131689501;

        public static int close_needs_service = 2131689520;

        public static int decline = 2131689521;

        public static int force_stop = 2131689527;

        public static int keys_service_desc = 2131689531;

        public static int promo_hide = 2131689637;

        public static int promo_title = 2131689638;

        public static int search_apps = 2131689639;

        public static int start = 2131689646;

        public static int taskbar_service_desc = 2131689648;

        public static int taskbar_service_off = 2131689649;

        private string() {
        }
    }

    public static final class style {

        public static int BdCard = 2131755295;

        public static int BdColHeader = 2131755296;

        public static int BdMenuBtn = 2131755297;

        public static int BdNavItem = 2131755298;

        public static int BdSectionHeader = 2131755299;

        public static int BdTitleBtn = 2131755300;

        public static int BdToolBtn = 2131755301;

        public static int Theme_BrainDesktop = 2131755560;

        public static int Theme_BrainDesktop_Picker = 2131755561;

        public static int Theme_BrainDesktop_Window = 2131755562;

        private style() {
        }
    }

    public static final class xml {

        public static int accessibility_keys = 2131886080;

        public static int accessibility_taskbar = 2131886081;

        public static int file_paths = 2131886082;

        public static int method = 2131886083;

        private xml() {
        }
    }
}
