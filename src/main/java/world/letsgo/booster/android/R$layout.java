/*
 * Holds int identifiers of layout resources as public static, non-final fields, following the
 * Android R-class convention. Each reference therefore reads the field's current value at run
 * time.
 */
package world.letsgo.booster.android;

public final class R$layout {
    public static int layout_A = 2131558675;
    public static int layout_B = 2131558676;
    public static int layout_C = 2131558681;
    public static int layout_D = 2131558683;
    public static int layout_E = 2131558689;
    public static int layout_F = 2131558692;
    public static int layout_G = 2131558695;
    public static int layout_H = 2131558696;
    public static int layout_I = 2131558697;
    public static int layout_J = 2131558701;
    public static int layout_K = 2131558729;
    /**
     * Sorted by value, the lowercase names come first, from layout_a (2131558429) through layout_z
     * (2131558603). Then come layout_A (2131558675) through layout_K (2131558729). Gaps between
     * neighbours differ, so no value can be derived from another.
     */
    public static int layout_a = 2131558429;
    public static int layout_b = 2131558435;
    public static int layout_c = 2131558437;
    public static int layout_d = 2131558442;
    public static int layout_e = 2131558454;
    public static int layout_f = 2131558456;
    public static int layout_g = 2131558459;
    public static int layout_h = 2131558477;
    public static int layout_i = 2131558478;
    public static int layout_j = 2131558479;
    public static int layout_k = 2131558480;
    public static int layout_l = 2131558493;
    public static int layout_m = 2131558494;
    public static int layout_n = 2131558495;
    public static int layout_o = 2131558496;
    public static int layout_p = 2131558499;
    public static int layout_q = 2131558501;
    public static int layout_r = 2131558503;
    public static int layout_s = 2131558504;
    public static int layout_t = 2131558505;
    public static int layout_u = 2131558507;
    public static int layout_v = 2131558510;
    public static int layout_w = 2131558514;
    /**
     * layout_x (2131558601) is 87 above layout_w (2131558514), the widest step among the lowercase
     * names.
     */
    public static int layout_x = 2131558601;
    public static int layout_y = 2131558602;
    public static int layout_z = 2131558603;
}
