/*
 * Holds Android resource ID integers in nested classes: the groups carry literal values, while
 * Layouts and Ids take theirs from the app's generated R class. Every field is public static but
 * not final, so any code can reassign one at run time. None of them is a compile-time constant, so
 * they cannot be used as switch case labels. Within each group the values share their upper 16
 * bits; the comments below note where item numbers stop following the values.
 */
package com.netease.ntunisdk.unifix;

/**
 * UniFix 资源 ID 常量。
 */
public final class UniFixResources {

    /**
     * The groups rise by upper 16 bits, from GroupA at 0x7f04 to GroupI at 0x7f0e. Here two
     * adjacent values, 0x7f040007 and 0x7f040008, make item2 equal item1 plus 1.
     */
    public static final class GroupA {
        public static int item1 = 0x7f040007;
        public static int item2 = 0x7f040008;
    }
    /**
     * Thirteen values with no gaps from 0x7f0500ee to 0x7f0500fa, so item N equals item1 plus N
     * minus 1; item13 is 0x7f0500ee plus 12.
     */
    public static final class GroupB {
        public static int item1 = 0x7f0500ee;
        public static int item2 = 0x7f0500ef;
        public static int item3 = 0x7f0500f0;
        public static int item4 = 0x7f0500f1;
        public static int item5 = 0x7f0500f2;
        public static int item6 = 0x7f0500f3;
        public static int item7 = 0x7f0500f4;
        public static int item8 = 0x7f0500f5;
        public static int item9 = 0x7f0500f6;
        public static int item10 = 0x7f0500f7;
        public static int item11 = 0x7f0500f8;
        public static int item12 = 0x7f0500f9;
        public static int item13 = 0x7f0500fa;
    }
    /**
     * Twenty-three gap-free values from 0x7f0602ab to 0x7f0602c1; the item1 plus N minus 1 rule
     * holds, giving 0x7f0602ab plus 22 for item23.
     */
    public static final class GroupC {
        public static int item1 = 0x7f0602ab;
        public static int item2 = 0x7f0602ac;
        public static int item3 = 0x7f0602ad;
        public static int item4 = 0x7f0602ae;
        public static int item5 = 0x7f0602af;
        public static int item6 = 0x7f0602b0;
        public static int item7 = 0x7f0602b1;
        public static int item8 = 0x7f0602b2;
        public static int item9 = 0x7f0602b3;
        public static int item10 = 0x7f0602b4;
        public static int item11 = 0x7f0602b5;
        public static int item12 = 0x7f0602b6;
        public static int item13 = 0x7f0602b7;
        public static int item14 = 0x7f0602b8;
        public static int item15 = 0x7f0602b9;
        public static int item16 = 0x7f0602ba;
        public static int item17 = 0x7f0602bb;
        public static int item18 = 0x7f0602bc;
        public static int item19 = 0x7f0602bd;
        public static int item20 = 0x7f0602be;
        public static int item21 = 0x7f0602bf;
        public static int item22 = 0x7f0602c0;
        public static int item23 = 0x7f0602c1;
    }
    /**
     * Here item numbers do not follow the values: item4 is 0x7f0702a7, below item1 at 0x7f0702ac,
     * and item13 is 0x7f0702ab. The fourteen values still fill 0x7f0702a7 to 0x7f0702b4 with no
     * gaps or repeats, so any lookup must use the field, never an offset from item1.
     */
    public static final class GroupD {
        public static int item1 = 0x7f0702ac;
        public static int item2 = 0x7f0702ad;
        public static int item3 = 0x7f0702ae;
        public static int item4 = 0x7f0702a7;
        public static int item5 = 0x7f0702a8;
        public static int item6 = 0x7f0702af;
        public static int item7 = 0x7f0702a9;
        public static int item8 = 0x7f0702b0;
        public static int item9 = 0x7f0702b1;
        public static int item10 = 0x7f0702aa;
        public static int item11 = 0x7f0702b2;
        public static int item12 = 0x7f0702b3;
        public static int item13 = 0x7f0702ab;
        public static int item14 = 0x7f0702b4;
    }
    /**
     * Fifteen gap-free values from 0x7f08036e to 0x7f08037c in item order; item15 is item1 plus
     * 14.
     */
    public static final class GroupE {
        public static int item1 = 0x7f08036e;
        public static int item2 = 0x7f08036f;
        public static int item3 = 0x7f080370;
        public static int item4 = 0x7f080371;
        public static int item5 = 0x7f080372;
        public static int item6 = 0x7f080373;
        public static int item7 = 0x7f080374;
        public static int item8 = 0x7f080375;
        public static int item9 = 0x7f080376;
        public static int item10 = 0x7f080377;
        public static int item11 = 0x7f080378;
        public static int item12 = 0x7f080379;
        public static int item13 = 0x7f08037a;
        public static int item14 = 0x7f08037b;
        public static int item15 = 0x7f08037c;
    }
    /**
     * Three adjacent values in item order, 0x7f0a011e to 0x7f0a0120.
     */
    public static final class GroupF {
        public static int item1 = 0x7f0a011e;
        public static int item2 = 0x7f0a011f;
        public static int item3 = 0x7f0a0120;
    }

    /**
     * The largest group: eighty values in one gap-free run from 0x7f0b02e3 to 0x7f0b0332, so
     * item80 is item1 plus 79. The name stays lowercase, unlike the other nested classes.
     */
    public static final class id {
        public static int item1 = 0x7f0b02e3;
        public static int item2 = 0x7f0b02e4;
        public static int item3 = 0x7f0b02e5;
        public static int item4 = 0x7f0b02e6;
        public static int item5 = 0x7f0b02e7;
        public static int item6 = 0x7f0b02e8;
        public static int item7 = 0x7f0b02e9;
        public static int item8 = 0x7f0b02ea;
        public static int item9 = 0x7f0b02eb;
        public static int item10 = 0x7f0b02ec;
        public static int item11 = 0x7f0b02ed;
        public static int item12 = 0x7f0b02ee;
        public static int item13 = 0x7f0b02ef;
        public static int item14 = 0x7f0b02f0;
        public static int item15 = 0x7f0b02f1;
        public static int item16 = 0x7f0b02f2;
        public static int item17 = 0x7f0b02f3;
        public static int item18 = 0x7f0b02f4;
        public static int item19 = 0x7f0b02f5;
        public static int item20 = 0x7f0b02f6;
        public static int item21 = 0x7f0b02f7;
        public static int item22 = 0x7f0b02f8;
        public static int item23 = 0x7f0b02f9;
        public static int item24 = 0x7f0b02fa;
        public static int item25 = 0x7f0b02fb;
        public static int item26 = 0x7f0b02fc;
        public static int item27 = 0x7f0b02fd;
        public static int item28 = 0x7f0b02fe;
        public static int item29 = 0x7f0b02ff;
        public static int item30 = 0x7f0b0300;
        public static int item31 = 0x7f0b0301;
        public static int item32 = 0x7f0b0302;
        public static int item33 = 0x7f0b0303;
        public static int item34 = 0x7f0b0304;
        public static int item35 = 0x7f0b0305;
        public static int item36 = 0x7f0b0306;
        public static int item37 = 0x7f0b0307;
        public static int item38 = 0x7f0b0308;
        public static int item39 = 0x7f0b0309;
        public static int item40 = 0x7f0b030a;
        public static int item41 = 0x7f0b030b;
        public static int item42 = 0x7f0b030c;
        public static int item43 = 0x7f0b030d;
        public static int item44 = 0x7f0b030e;
        public static int item45 = 0x7f0b030f;
        public static int item46 = 0x7f0b0310;
        public static int item47 = 0x7f0b0311;
        public static int item48 = 0x7f0b0312;
        public static int item49 = 0x7f0b0313;
        public static int item50 = 0x7f0b0314;
        public static int item51 = 0x7f0b0315;
        public static int item52 = 0x7f0b0316;
        public static int item53 = 0x7f0b0317;
        public static int item54 = 0x7f0b0318;
        public static int item55 = 0x7f0b0319;
        public static int item56 = 0x7f0b031a;
        public static int item57 = 0x7f0b031b;
        public static int item58 = 0x7f0b031c;
        public static int item59 = 0x7f0b031d;
        public static int item60 = 0x7f0b031e;
        public static int item61 = 0x7f0b031f;
        public static int item62 = 0x7f0b0320;
        public static int item63 = 0x7f0b0321;
        public static int item64 = 0x7f0b0322;
        public static int item65 = 0x7f0b0323;
        public static int item66 = 0x7f0b0324;
        public static int item67 = 0x7f0b0325;
        public static int item68 = 0x7f0b0326;
        public static int item69 = 0x7f0b0327;
        public static int item70 = 0x7f0b0328;
        public static int item71 = 0x7f0b0329;
        public static int item72 = 0x7f0b032a;
        public static int item73 = 0x7f0b032b;
        public static int item74 = 0x7f0b032c;
        public static int item75 = 0x7f0b032d;
        public static int item76 = 0x7f0b032e;
        public static int item77 = 0x7f0b032f;
        public static int item78 = 0x7f0b0330;
        public static int item79 = 0x7f0b0331;
        public static int item80 = 0x7f0b0332;
    }
    /**
     * item2 and item3 (0x7f0c024d, 0x7f0c024e) sit out of order: item4 to item16 run from
     * 0x7f0c0240 to 0x7f0c024c, and item17 picks up at 0x7f0c024f. Together the nineteen values
     * cover 0x7f0c023f to 0x7f0c0251 with no gaps. An offset from item1 gives the wrong value for
     * item2 through item16 but the right one again from item17 on, for example 0x7f0c023f plus 16
     * is 0x7f0c024f.
     */
    public static final class GroupH {
        public static int item1 = 0x7f0c023f;
        public static int item2 = 0x7f0c024d;
        public static int item3 = 0x7f0c024e;
        public static int item4 = 0x7f0c0240;
        public static int item5 = 0x7f0c0241;
        public static int item6 = 0x7f0c0242;
        public static int item7 = 0x7f0c0243;
        public static int item8 = 0x7f0c0244;
        public static int item9 = 0x7f0c0245;
        public static int item10 = 0x7f0c0246;
        public static int item11 = 0x7f0c0247;
        public static int item12 = 0x7f0c0248;
        public static int item13 = 0x7f0c0249;
        public static int item14 = 0x7f0c024a;
        public static int item15 = 0x7f0c024b;
        public static int item16 = 0x7f0c024c;
        public static int item17 = 0x7f0c024f;
        public static int item18 = 0x7f0c0250;
        public static int item19 = 0x7f0c0251;
    }
    /**
     * A single value, 0x7f0e000e, the only field in this group.
     */
    public static final class GroupI {
        public static int item1 = 0x7f0e000e;
    }
    /**
     * The launcher screen's layout (res/layout/unifix_lite_activity.xml).
     */
    public static final class Layouts {
        /**
         * Read from the generated R field when Layouts is first initialized, so it holds whatever
         * ID that build assigned instead of a literal like the groups above.
         */
        public static int liteLayout = com.netease.onmyoji.R.layout.unifix_lite_activity;
    }
    /**
     * Views of the launcher screen.
     */
    public static final class Ids {
        /**
         * Taken from R the same way as liteLayout, and likewise reassignable since it is not
         * final.
         */
        public static int backgroundContainer = com.netease.onmyoji.R.id.unifix_lite_background_container;
    }
}
