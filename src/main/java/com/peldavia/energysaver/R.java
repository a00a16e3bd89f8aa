package com.peldavia.energysaver;

public final class R {
  private R() {}

  public static final class color {
    public static int bg = 2131230720;
    public static int blue = 2131230721;
    public static int blue_dark = 2131230722;
    public static int card = 2131230723;
    public static int green = 2131230724;
    public static int home_switch_thumb = 2131230725;
    public static int home_switch_track = 2131230726;
    public static int muted = 2131230727;
    public static int text = 2131230728;

    private color() {}
  }

  public static final class drawable {
    public static int ac_status_fan_bg = 2130837504;
    public static int ac_status_off_bg = 2130837505;
    public static int ac_status_on_bg = 2130837506;
    public static int button_manual_off = 2130837507;
    public static int button_primary = 2130837508;
    public static int button_rounded_blue = 2130837509;
    public static int button_rounded_green = 2130837510;
    public static int button_rounded_neutral = 2130837511;
    public static int card_bg = 2130837512;
    public static int connected_bg = 2130837513;
    public static int history_legend_background = 2130837514;
    public static int home_ac_cool = 2130837515;
    public static int home_ac_fan = 2130837516;
    public static int home_ac_unknown = 2130837517;
    public static int home_adaptive_row = 2130837518;
    public static int home_connection_pill = 2130837519;
    public static int home_control_card = 2130837520;
    public static int home_mode_selected = 2130837521;
    public static int home_mode_track = 2130837522;
    public static int home_mode_unselected = 2130837523;
    public static int home_schedule_row = 2130837524;
    public static int home_target_card = 2130837525;
    public static int home_target_muted = 2130837526;
    public static int ic_ac_fan = 2130837527;
    public static int ic_ac_off = 2130837528;
    public static int ic_ac_on = 2130837529;
    public static int ic_adaptive_leaf = 2130837530;
    public static int ic_control_mode = 2130837531;
    public static int ic_fan_blades = 2130837532;
    public static int ic_home_chevron = 2130837533;
    public static int ic_ir_cool_on = 2130837534;
    public static int ic_ir_learned = 2130837535;
    public static int ic_log_bluetooth = 2130837536;
    public static int ic_mode_auto = 2130837537;
    public static int ic_mode_hand = 2130837538;
    public static int ic_nav_control = 2130837539;
    public static int ic_nav_history = 2130837540;
    public static int ic_nav_learn = 2130837541;
    public static int ic_nav_log = 2130837542;
    public static int ic_nav_schedule = 2130837543;
    public static int ic_power_off = 2130837544;
    public static int ic_retry_cool = 2130837545;
    public static int ic_retry_fan = 2130837546;
    public static int ic_retry_off = 2130837547;
    public static int ic_run_play = 2130837548;
    public static int ic_run_power = 2130837549;
    public static int ic_schedule_start = 2130837550;
    public static int ic_schedule_stop = 2130837551;
    public static int ic_settings_about = 2130837552;
    public static int ic_settings_access_code = 2130837553;
    public static int ic_settings_ble = 2130837554;
    public static int ic_settings_exit = 2130837555;
    public static int ic_settings_guide = 2130837556;
    public static int ic_settings_rename = 2130837557;
    public static int ic_settings_reset = 2130837558;
    public static int ic_settings_temp = 2130837559;
    public static int ic_stop_circle = 2130837560;
    public static int ic_stop_square = 2130837561;
    public static int ic_target_thermometer = 2130837562;
    public static int ir_note_bg = 2130837563;
    public static int settings_row_background = 2130837564;

    private drawable() {}
  }

  public static final class id {
    public static int about = 2130903040;
    public static int acLog = 2130903041;
    public static int acStatusIcon = 2130903042;
    public static int acStatusPanel = 2130903043;
    public static int acText = 2130903044;
    public static int adaptive = 2130903045;
    public static int adaptiveRow = 2130903046;
    public static int autoButton = 2130903047;
    public static int autoControls = 2130903048;
    public static int bleName = 2130903049;
    public static int calMinus = 2130903050;
    public static int calPlus = 2130903051;
    public static int calValue = 2130903052;
    public static int clockText = 2130903053;
    public static int closeApp = 2130903054;
    public static int connection = 2130903055;
    public static int content = 2130903056;
    public static int dayRow = 2130903057;
    public static int disableSchedule = 2130903058;
    public static int editSchedule = 2130903059;
    public static int endTime = 2130903060;
    public static int factoryReset = 2130903061;
    public static int forceCountdown = 2130903062;
    public static int forceMinus = 2130903063;
    public static int forcePlus = 2130903064;
    public static int forceValue = 2130903065;
    public static int headerTitleColumn = 2130903066;
    public static int history24 = 2130903067;
    public static int history6 = 2130903068;
    public static int historyClear = 2130903069;
    public static int homeConnectionPill = 2130903070;
    public static int homeHeaderSpacer = 2130903071;
    public static int irRows = 2130903072;
    public static int manageDevices = 2130903073;
    public static int manualButton = 2130903074;
    public static int manualControls = 2130903075;
    public static int manualOff = 2130903076;
    public static int manualOn = 2130903077;
    public static int rangeValues = 2130903078;
    public static int reconnectBluetooth = 2130903079;
    public static int runSwitch = 2130903080;
    public static int saveBleName = 2130903081;
    public static int setSchedule = 2130903082;
    public static int settingsAccessCode = 2130903083;
    public static int settingsGear = 2130903084;
    public static int settingsRow0 = 2130903085;
    public static int settingsRow1 = 2130903086;
    public static int settingsRow2 = 2130903087;
    public static int settingsRow3 = 2130903088;
    public static int settingsRow4 = 2130903089;
    public static int settingsRow5 = 2130903090;
    public static int settingsRow6 = 2130903091;
    public static int settingsRow7 = 2130903092;
    public static int startTime = 2130903093;
    public static int tabControl = 2130903094;
    public static int tabHistory = 2130903095;
    public static int tabLearn = 2130903096;
    public static int tabLog = 2130903097;
    public static int targetCard = 2130903098;
    public static int targetHeading = 2130903099;
    public static int targetLimits = 2130903100;
    public static int tempChart = 2130903101;
    public static int tempRange = 2130903102;
    public static int tempText = 2130903103;
    public static int timeRow = 2130903104;
    public static int title = 2130903105;
    public static int topHeader = 2130903106;
    public static int userGuide = 2130903107;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2130968576;
    public static int page_control = 2130968577;
    public static int page_history = 2130968578;
    public static int page_learn = 2130968579;
    public static int page_log = 2130968580;
    public static int page_main = 2130968581;
    public static int page_schedule = 2130968582;
    public static int page_settings = 2130968583;
    public static int page_settings_new = 2130968584;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131034112;
    public static int ic_launcher_round = 2131034113;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131099648;

    private string() {}
  }

  public static final class style {
    public static int Card = 2131165184;
    public static int Theme_NbeEnergySaver = 2131165185;

    private style() {}
  }
}
