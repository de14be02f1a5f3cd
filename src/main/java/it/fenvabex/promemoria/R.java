package it.fenvabex.promemoria;

public final class R {

    public static final class drawable {
        public static int ic_launcher_background = 2130968585;
        public static int ic_launcher_foreground = 2130968586;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class style {
        public static int Theme_App_Starting = 2131361808;
        public static int Theme_Promemoria = 2131361809;

        private style() {
        }
    }

    public static final class string {
        public static int app_name = 2131296259;
        public static int keepalive_channel_description = 2131296274;
        public static int keepalive_channel_name = 2131296275;
        public static int keepalive_notification_text = 2131296276;
        public static int keepalive_notification_title = 2131296277;

        private string() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;

        private xml() {
        }
    }

    private R() {
    }
}
