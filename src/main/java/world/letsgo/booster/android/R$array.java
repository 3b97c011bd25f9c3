/*
 * Declares no array resource identifiers; the class body is left empty.
 */
package world.letsgo.booster.android;

public final class R$array {
}
