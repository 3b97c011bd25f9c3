/*
 * Holds a single int identifier for an XML resource, xml_a.
 */
package world.letsgo.booster.android;

public final class R$xml {
    public static int xml_a = 2132148226;
}
