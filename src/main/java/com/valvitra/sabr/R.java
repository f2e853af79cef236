package com.valvitra.sabr;

/**
 * Resource ids for the exo_download_* strings.
 */
public final class R {
    private R() {}

    public static final class string {
        private string() {}

        public static int exo_download_completed = 2131886477;
        public static int exo_download_description = 2131886478;
        public static int exo_download_downloading = 2131886479;
        public static int exo_download_failed = 2131886480;
        public static int exo_download_notification_channel_name = 2131886481;
        public static int exo_download_paused = 2131886482;
        public static int exo_download_paused_for_network = 2131886483;
        public static int exo_download_paused_for_wifi = 2131886484;
        public static int exo_download_removing = 2131886485;
    }
}
