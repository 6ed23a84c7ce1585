package cz.calrovio.uncut;

public final class R {
    private R() {
    }

    public static final class mipmap {
        public static int ic_launcher;

        private mipmap() {
        }

        static {
            ic_launcher = 2131361792;
        }
    }

    public static final class string {
        public static int app_name;

        private string() {
        }

        static {
            app_name = 2131492865;
        }
    }

    public static final class xml {
        public static int file_paths;
        public static int network_security_config;

        private xml() {
        }

        static {
            file_paths = 2131689472;
            network_security_config = 2131689473;
        }
    }

    public static final class style {
        public static int Theme_UnCut;

        private style() {
        }

        static {
            Theme_UnCut = 2131558447;
        }
    }

    public static final class font {
        public static int nunito_black;
        public static int nunito_medium;
        public static int nunito_regular;
        public static int nunito_semibold;

        private font() {
        }

        static {
            nunito_black = 2131099648;
            nunito_medium = 2131099649;
            nunito_regular = 2131099650;
            nunito_semibold = 2131099651;
        }
    }
}
