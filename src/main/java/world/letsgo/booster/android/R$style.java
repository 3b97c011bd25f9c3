/*
 * Holds four style resource identifiers; style_b, style_c and style_d have consecutive values.
 */
package world.letsgo.booster.android;

public final class R$style {
    public static int style_a = 2132017442;
    public static int style_b = 2132018422;
    public static int style_c = 2132018423;
    public static int style_d = 2132018424;
}
