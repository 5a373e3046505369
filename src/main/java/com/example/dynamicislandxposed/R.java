package com.example.dynamicislandxposed;

public final class R {
    private R() {}

    public static final class array {
        public static int xposed_scope = 0x7f030000;
        private array() {}
    }

    public static final class drawable {
        public static int ic_island = 0x7f080060;
        public static int ic_turn_straight = 0x7f080065;
        public static int ic_turn_left = 0x7f080061;
        public static int ic_turn_right = 0x7f080062;
        public static int ic_turn_uturn = 0x7f080066;
        public static int ic_turn_slight_left = 0x7f080063;
        public static int ic_turn_slight_right = 0x7f080064;
        public static int ic_blank = 0x7f080057;
        public static int ic_call_end = 0x7f08005e;
        public static int ic_call_speaker = 0x7f08005f;
        public static int ic_call_answer = 0x7f080058;
        public static int live_capsule_bg = 0x7f080067;
        private drawable() {}
    }

    public static final class layout {
        public static int live_card = 0x7f0c0020;
        public static int live_capsule = 0x7f0c001f;
        public static int live_nav_capsule = 0x7f0c0021;
        public static int live_nav_notify = 0x7f0c0022;
        private layout() {}
    }

    public static final class id {
        public static int card_title = 0x7f090044;
        public static int card_text = 0x7f090043;
        public static int capsule_content = 0x7f090042;
        public static int notify_turn = 0x7f090077;
        public static int notify_main = 0x7f090075;
        public static int notify_sub = 0x7f090076;
        public static int nav_turn = 0x7f09006e;
        public static int nav_main = 0x7f09006c;
        public static int nav_sub = 0x7f09006d;
        private id() {}
    }
}
