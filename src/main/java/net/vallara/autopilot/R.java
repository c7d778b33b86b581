package net.vallara.autopilot;

public final class R {
    public static final class drawable {
        public static final int autopilot_preload = 0x7f06005a;
        public static final int cur_img2 = 0x7f060076;
        public static final int test = 0x7f0600bb;
    }
}
