package com.telrara.livelinedemo;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int circle_red = 2131165317;
        public static int circle_gray = 2131165315;
        public static int ic_launcher_background = 2131165334;
        public static int field_bg = 2131165323;
        public static int key_bg = 2131165344;
        public static int circle_green = 2131165316;
        public static int btn_primary = 2131165310;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int spinner_item = 2131427435;
    }

    public static final class id {
        private id() {}
        public static int callStatus = 2131230815;
        public static int numDisplay = 2131231038;
        public static int loginPanel = 2131230958;
        public static int loginUser = 2131230960;
        public static int loginPass = 2131230959;
        public static int ccPrefix = 2131230818;
        public static int loginBtn = 2131230956;
        public static int loginError = 2131230957;
        public static int seatName = 2131231105;
        public static int seatSub = 2131231106;
        public static int logoutBtn = 2131230961;
        public static int callPanel = 2131230814;
        public static int callCountry = 2131230810;
        public static int callFlag = 2131230811;
        public static int callNumber = 2131230813;
        public static int callTimer = 2131230816;
        public static int callLine = 2131230812;
        public static int muteWrap = 2131231023;
        public static int muteBtn = 2131231021;
        public static int muteLabel = 2131231022;
        public static int endBtn = 2131230884;
        public static int dialPanel = 2131230860;
        public static int dialHint = 2131230859;
        public static int callBtn = 2131230809;
        public static int k1 = 2131230936;
        public static int k2 = 2131230937;
        public static int k3 = 2131230938;
        public static int k4 = 2131230939;
        public static int k5 = 2131230940;
        public static int k6 = 2131230941;
        public static int k7 = 2131230942;
        public static int k8 = 2131230943;
        public static int k9 = 2131230944;
        public static int kDel = 2131230945;
        public static int k0 = 2131230935;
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
    }

    public static final class style {
        private style() {}
        public static int Key = 2131755298;
    }
}
