package com.melvira.dailycheckin;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int btnAddCurrent = 2131230818;
        public static int btnAddManual = 2131230819;
        public static int btnBack = 2131230820;
        public static int btnCheckIn = 2131230821;
        public static int btnCheckInLabel = 2131230822;
        public static int btnCheckInSub = 2131230823;
        public static int btnCheckOut = 2131230824;
        public static int btnCheckOutLabel = 2131230825;
        public static int btnCheckOutSub = 2131230826;
        public static int btnConfirm = 2131230827;
        public static int btnMyLocation = 2131230828;
        public static int btnNextMonth = 2131230829;
        public static int btnPickMap = 2131230830;
        public static int btnPrevMonth = 2131230831;
        public static int btnRecheck = 2131230832;
        public static int btnRecords = 2131230833;
        public static int btnRelocate = 2131230834;
        public static int btnReminderCheck = 2131230835;
        public static int btnReminderSnooze = 2131230836;
        public static int btnRunTest = 2131230837;
        public static int btnSearch = 2131230838;
        public static int btnSettings = 2131230839;
        public static int centerPin = 2131230848;
        public static int checkAction = 2131230854;
        public static int checkDesc = 2131230855;
        public static int checkDot = 2131230856;
        public static int checkTitle = 2131230857;
        public static int clockText = 2131230865;
        public static int dateText = 2131230885;
        public static int day0 = 2131230887;
        public static int day1 = 2131230888;
        public static int day2 = 2131230889;
        public static int day3 = 2131230890;
        public static int day4 = 2131230891;
        public static int day5 = 2131230892;
        public static int day6 = 2131230893;
        public static int distanceText = 2131230913;
        public static int etSearch = 2131230937;
        public static int inDot = 2131230980;
        public static int inSub = 2131230981;
        public static int inTimeText = 2131230982;
        public static int itemAddress = 2131230989;
        public static int itemDay = 2131230990;
        public static int itemIn = 2131230991;
        public static int itemName = 2131230992;
        public static int itemOut = 2131230993;
        public static int itemTag = 2131230994;
        public static int itemWeek = 2131230995;
        public static int llChecks = 2131231009;
        public static int llLocations = 2131231010;
        public static int llRecords = 2131231011;
        public static int llResults = 2131231012;
        public static int locAddr = 2131231013;
        public static int locDelete = 2131231014;
        public static int locDot = 2131231015;
        public static int locName = 2131231016;
        public static int mapView = 2131231018;
        public static int outDot = 2131231113;
        public static int outSub = 2131231114;
        public static int outTimeText = 2131231115;
        public static int permHint = 2131231130;
        public static int rangeFoot = 2131231138;
        public static int rangeProgress = 2131231139;
        public static int rangeText = 2131231140;
        public static int reminderCard = 2131231143;
        public static int reminderClock = 2131231144;
        public static int reminderCount = 2131231145;
        public static int reminderHint = 2131231146;
        public static int reminderHost = 2131231147;
        public static int reminderKind = 2131231148;
        public static int reminderMeta = 2131231149;
        public static int reminderRoot = 2131231150;
        public static int resultPanel = 2131231152;
        public static int rowAutoStart = 2131231159;
        public static int rowBgPower = 2131231160;
        public static int rowClear = 2131231161;
        public static int rowDiagnose = 2131231162;
        public static int rowPermBackground = 2131231163;
        public static int rowPermBattery = 2131231164;
        public static int rowPermLocation = 2131231165;
        public static int rowPermNotif = 2131231166;
        public static int rowPermOverlay = 2131231167;
        public static int rowTestReminder = 2131231168;
        public static int rowWorkEnd = 2131231169;
        public static int rowWorkStart = 2131231170;
        public static int seekInInterval = 2131231192;
        public static int seekOutInterval = 2131231193;
        public static int seekRadius = 2131231194;
        public static int swFullscreen = 2131231236;
        public static int swHoliday = 2131231237;
        public static int swVibrate = 2131231238;
        public static int tipText = 2131231270;
        public static int tvAddress = 2131231289;
        public static int tvAutoStart = 2131231290;
        public static int tvBgPower = 2131231291;
        public static int tvCoords = 2131231292;
        public static int tvHolidayNote = 2131231293;
        public static int tvInInterval = 2131231294;
        public static int tvMonth = 2131231295;
        public static int tvNoLocation = 2131231296;
        public static int tvOutInterval = 2131231297;
        public static int tvPermBackground = 2131231298;
        public static int tvPermBattery = 2131231299;
        public static int tvPermLocation = 2131231300;
        public static int tvPermNotif = 2131231301;
        public static int tvPermOemHint = 2131231302;
        public static int tvPermOverlay = 2131231303;
        public static int tvRadius = 2131231304;
        public static int tvServiceState = 2131231305;
        public static int tvStatActual = 2131231306;
        public static int tvStatExternal = 2131231307;
        public static int tvStatMissing = 2131231308;
        public static int tvStatShould = 2131231309;
        public static int tvVerdict = 2131231310;
        public static int tvVerdictDesc = 2131231311;
        public static int tvWorkEnd = 2131231312;
        public static int tvWorkStart = 2131231313;
        public static int weekText = 2131231328;
        public static int workdayHint = 2131231333;
        public static int workdayTag = 2131231334;
    }

    public static final class string {
        private string() {}

        public static int action_checkin = 2131689499;
        public static int action_snooze = 2131689500;
        public static int app_name = 2131689502;
        public static int check_in = 2131689520;
        public static int check_out = 2131689521;
        public static int notif_channel_reminder = 2131689631;
        public static int notif_channel_reminder_desc = 2131689632;
        public static int notif_channel_service = 2131689633;
        public static int notif_channel_service_desc = 2131689634;
        public static int service_text_idle = 2131689644;
        public static int service_title = 2131689645;
        public static int tab_checkin = 2131689649;
        public static int tab_records = 2131689650;
        public static int tab_settings = 2131689651;
    }

    public static final class color {
        private color() {}

        public static int bg = 2131034145;
        public static int bg_overlay = 2131034146;
        public static int danger = 2131034161;
        public static int divider = 2131034204;
        public static int ic_launcher_background = 2131034211;
        public static int primary = 2131034868;
        public static int primary_dark = 2131034869;
        public static int success = 2131034884;
        public static int surface = 2131034885;
        public static int surface_soft = 2131034886;
        public static int teal = 2131034893;
        public static int teal_dark = 2131034894;
        public static int text_muted = 2131034895;
        public static int text_primary = 2131034896;
        public static int text_secondary = 2131034897;
        public static int track = 2131034900;
        public static int warn = 2131034901;
        public static int white = 2131034902;
    }

    public static final class drawable {
        private drawable() {}

        public static int bg_btn_ghost = 2131165305;
        public static int bg_btn_primary = 2131165306;
        public static int bg_btn_teal = 2131165307;
        public static int bg_card = 2131165308;
        public static int bg_chip_blue = 2131165309;
        public static int bg_chip_green = 2131165310;
        public static int bg_chip_grey = 2131165311;
        public static int bg_day_off = 2131165312;
        public static int bg_day_on = 2131165313;
        public static int bg_input = 2131165314;
        public static int bg_map_fab = 2131165315;
        public static int bg_reminder_card = 2131165316;
        public static int bg_sheet = 2131165317;
        public static int dot_bad = 2131165331;
        public static int dot_checking = 2131165332;
        public static int dot_ok = 2131165333;
        public static int dot_wait = 2131165334;
        public static int dot_warn = 2131165335;
        public static int ic_launcher_foreground = 2131165346;
        public static int ic_my_location = 2131165354;
        public static int ic_notification = 2131165355;
        public static int ic_pin = 2131165356;
        public static int progress_checkin = 2131165431;
        public static int tag_ext = 2131165432;
        public static int tag_miss = 2131165433;
        public static int tag_ok = 2131165434;
        public static int tag_rest = 2131165435;
    }

    public static final class style {
        private style() {}

        public static int CardTitle = 2131755295;
        public static int DayChip = 2131755299;
        public static int Label = 2131755300;
        public static int Theme_DailyCheckIn = 2131755556;
        public static int Theme_DailyCheckIn_Fullscreen = 2131755557;
    }

    public static final class layout {
        private layout() {}

        public static int activity_diagnose = 2131427356;
        public static int activity_main = 2131427357;
        public static int activity_pick_location = 2131427358;
        public static int activity_records = 2131427359;
        public static int activity_settings = 2131427360;
        public static int item_check = 2131427379;
        public static int item_location = 2131427380;
        public static int item_record = 2131427381;
        public static int item_search = 2131427382;
        public static int view_reminder = 2131427444;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }
}
