/*
 * Declares a local Interaction type extending Compose's, with press, offset and release variants.
 */
package interaction

interface Interaction : androidx.compose.foundation.interaction.Interaction {

    class Press(val start: Offset) : Interaction
    class Offset(val packedValue: Long) : Interaction
    class Release(val start: Offset) : Interaction
}
