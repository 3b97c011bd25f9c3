/*
 * Holds six int identifiers for mipmap resources, rising from mipmap_a (2131755010) to mipmap_f
 * (2131755022).
 */
package world.letsgo.booster.android;

public final class R$mipmap {
    public static int mipmap_a = 2131755010;
    public static int mipmap_b = 2131755012;
    public static int mipmap_c = 2131755013;
    public static int mipmap_d = 2131755014;
    public static int mipmap_e = 2131755021;
    public static int mipmap_f = 2131755022;
}
