/*
 * Declares no dimension resource identifiers; the class body is left empty.
 */
package world.letsgo.booster.android;

public final class R$dimen {
}
