/*
 * Holds three raw resource identifiers with consecutive values, 2131886087 through 2131886089.
 */
package world.letsgo.booster.android;

public final class R$raw {
    public static int raw_a = 2131886087;
    public static int raw_b = 2131886088;
    public static int raw_c = 2131886089;
}
