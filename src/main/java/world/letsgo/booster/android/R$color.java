/*
 * Holds int identifiers of color resources as public static fields, following the Android R-class
 * convention. The fields are not final, so javac does not copy the numbers into calling code, and
 * each use reads the field at run time.
 */
package world.letsgo.booster.android;

public final class R$color {
    public static int color_a = 2131099675;
    public static int color_b = 2131099690;
    public static int color_c = 2131099702;
    public static int color_d = 2131099720;
    public static int color_e = 2131099759;
    public static int color_f = 2131099760;
    public static int color_g = 2131099766;
    public static int color_h = 2131099767;
    public static int color_i = 2131099771;
    public static int color_j = 2131099772;
    public static int color_k = 2131099773;
    public static int color_l = 2131099786;
    public static int color_m = 2131099788;
    public static int color_n = 2131099790;
    public static int color_o = 2131099793;
    public static int color_p = 2131099794;
    public static int color_q = 2131099796;
    public static int color_r = 2131099872;
    /**
     * Values rise from color_a to color_z. The widest step is from color_r (2131099872) to color_s
     * (2131100502), 630 apart, so no identifier can be worked out from a neighbour.
     */
    public static int color_s = 2131100502;
    public static int color_t = 2131100503;
    public static int color_u = 2131100504;
    public static int color_v = 2131100601;
    public static int color_w = 2131100602;
    public static int color_x = 2131100606;
    public static int color_y = 2131100609;
    public static int color_z = 2131100611;
}
