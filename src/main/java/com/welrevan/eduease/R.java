package com.welrevan.eduease;

public final class R {
    private R() {
    }

    /**
     * see {@link android.R.color}
     *
     */
    public static final class color {
        public static int btnbg = 0x7f050027;
        public static int colorAccent = 0x7f05002e;
        public static int colorPrimary = 0x7f05002f;
        public static int colorPrimaryDark = 0x7f050030;
        public static int navigator_item_text = 0x7f050269;
        public static int radiotext = 0x7f050274;
        public static int text = 0x7f050281;

        private color() {

        }
    }

    /**
     *
     * see {@link android.R.dimen}
     *
     */
    public static final class dimen {
        public static int activity_horizontal_margin = 0x7f060051;
        public static int activity_vertical_margin = 0x7f060052;

        private dimen() {

        }
    }

    /**
     *
     * see {@link android.R.drawable}
     *
     */
    public static final class drawable {
        public static int agree_bk = 0x7f070077;
        public static int agreement_bk = 0x7f070078;
        public static int back = 0x7f07007b;
        public static int back_disabled = 0x7f07007c;
        public static int back_normal = 0x7f07007d;
        public static int back_pressed = 0x7f07007e;
        public static int badgebg = 0x7f07007f;
        public static int btnbg = 0x7f070088;
        public static int disagree_bk = 0x7f07008e;
        public static int footerbg = 0x7f07008f;
        public static int forward = 0x7f070090;
        public static int forward_disabled = 0x7f070091;
        public static int forward_normal = 0x7f070092;
        public static int forward_pressed = 0x7f070093;
        public static int home = 0x7f070094;
        public static int home_normal = 0x7f070095;
        public static int home_selected = 0x7f070096;
        public static int logo = 0x7f0700a3;
        public static int menubg = 0x7f0700b9;
        public static int message = 0x7f0700ba;
        public static int message_normal = 0x7f0700bb;
        public static int message_selected = 0x7f0700bc;
        public static int more = 0x7f0700bd;
        public static int more_normal = 0x7f0700be;
        public static int more_pressed = 0x7f0700bf;
        public static int my = 0x7f0700e5;
        public static int my_normal = 0x7f0700e6;
        public static int my_selected = 0x7f0700e7;
        public static int qq = 0x7f0700f5;
        public static int qq_pressed = 0x7f0700f6;
        public static int qzone = 0x7f0700f7;
        public static int qzone_pressed = 0x7f0700f8;
        public static int refresh = 0x7f0700f9;
        public static int refresh_normal = 0x7f0700fa;
        public static int refresh_pressed = 0x7f0700fb;
        public static int share_qq = 0x7f0700fc;
        public static int share_qzone = 0x7f0700fd;
        public static int share_timeline = 0x7f0700fe;
        public static int share_weibo = 0x7f0700ff;
        public static int share_wx = 0x7f070100;
        public static int subject = 0x7f070101;
        public static int subject_normal = 0x7f070102;
        public static int subject_selected = 0x7f070103;
        public static int timeline = 0x7f070105;
        public static int timeline_pressed = 0x7f070106;
        public static int weibo = 0x7f070109;
        public static int weibo_pressed = 0x7f07010a;
        public static int wx = 0x7f07010b;
        public static int wx_pressed = 0x7f07010c;

        private drawable() {

        }
    }

    /**
     *
     * see {@link android.R.id}
     *
     */
    public static final class id {
        public static int agree = 0x7f080047;
        public static int agreementContent = 0x7f080048;
        public static int agreementTitle = 0x7f080049;
        public static int button = 0x7f080065;
        public static int button2 = 0x7f080066;
        public static int disagree = 0x7f0800a1;
        public static int footer = 0x7f0800c7;
        public static final int home = 0x7f0800d6;
        public static int imgHome = 0x7f0800e0;
        public static int imgMessage = 0x7f0800e1;
        public static int imgMy = 0x7f0800e2;
        public static int imgSubject = 0x7f0800e3;
        public static final int message = 0x7f080112;
        public static int messageBadge = 0x7f080113;
        public static final int my = 0x7f080135;
        public static int progressBar = 0x7f08015d;
        public static int shareToQq = 0x7f08018f;
        public static int shareToQzone = 0x7f080190;
        public static int shareToTimeline = 0x7f080191;
        public static int shareToWeibo = 0x7f080192;
        public static int shareToWx = 0x7f080193;
        public static final int subject = 0x7f0801b7;
        public static int textView = 0x7f0801d0;
        public static int txtHome = 0x7f0801ea;
        public static int txtMessage = 0x7f0801eb;
        public static int txtMy = 0x7f0801ec;
        public static int txtSubject = 0x7f0801ed;
        public static int videoContainer = 0x7f0801f4;
        public static int webContainer = 0x7f0801fd;
        public static int webView = 0x7f0801fe;

        private id() {

        }
    }

    /**
     *
     * see {@link android.R.layout}
     *
     */
    public static final class layout {
        public static int activity2 = 0x7f0b001c;
        public static int activity_start = 0x7f0b001d;
        public static int activity_wxpay_entry = 0x7f0b001e;
        public static int dialog_license = 0x7f0b002f;
        public static int dialog_share = 0x7f0b0030;

        private layout() {

        }
    }

    /**
     *
     * see {@link android.R.mipmap}
     *
     */
    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        private mipmap() {

        }
    }

    /**
     *
     * see {@link android.R.string}
     *
     */
    public static final class string {
        public static int agree = 0x7f0f001b;
        public static int agreementContent = 0x7f0f001c;
        public static int agreementTitle = 0x7f0f001d;
        public static int app_name = 0x7f0f0020;
        public static int disagree = 0x7f0f002e;
        public static int new_messages = 0x7f0f00af;
        public static int qqNotInstalled = 0x7f0f009c;
        public static int title_share = 0x7f0f00a5;
        public static int two_back_quit = 0x7f0f00a6;
        public static int weiboNotInstalled = 0x7f0f00ad;
        public static int wxNotInstalled = 0x7f0f00ae;

        private string() {

        }
    }

    /**
     *
     * see {@link android.R.style}
     *
     */
    public static final class style {
        public static int AppTheme = 0x7f100009;

        private style() {

        }
    }

    /**
     *
     * see {@link android.R.xml}
     *
     */
    public static final class xml {
        public static int file_paths = 0x7f120000;

        private xml() {

        }
    }
}
