package uk.co.jalsabex.driver;

public final class R {

    private R() {}

    public static final class drawable {

        public static int driver_absence = 2131165297;

        public static int driver_back = 2131165298;

        public static int driver_bell = 2131165299;

        public static int driver_bulletins = 2131165300;

        public static int driver_check = 2131165301;

        public static int driver_clock = 2131165302;

        public static int driver_down = 2131165303;

        public static int driver_exit = 2131165304;

        public static int driver_file = 2131165305;

        public static int driver_fingerprint = 2131165306;

        public static int driver_foreground = 2131165307;

        public static int driver_icon = 2131165308;

        public static int driver_library = 2131165309;

        public static int driver_location = 2131165310;

        public static int driver_messages = 2131165311;

        public static int driver_next = 2131165312;

        public static int driver_notification = 2131165313;

        public static int driver_pen = 2131165314;

        public static int driver_print = 2131165315;

        public static int driver_refresh = 2131165316;

        public static int driver_search = 2131165317;

        public static int driver_settings = 2131165318;

        public static int driver_shifts = 2131165319;

        public static int driver_time_extra = 2131165320;

        public static int driver_time_less = 2131165321;

        public static int driver_zoom = 2131165322;

        public static int tkn = 2131165346;

        private drawable() {}
    }

    public static final class string {

        public static int gcm_defaultSenderId = 2131558463;

        public static int google_api_key = 2131558467;

        public static int google_app_id = 2131558468;

        public static int google_crash_reporting_api_key = 2131558469;

        public static int google_storage_bucket = 2131558470;

        public static int project_id = 2131558471;

        private string() {}
    }

    public static final class style {

        public static int DriverTheme = 2131624097;

        private style() {}
    }

    public static final class xml {

        public static int driver_update_paths = 2131755008;

        private xml() {}
    }
}
