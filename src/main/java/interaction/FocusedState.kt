/*
 * Exposes a remembered boolean state that is true while the given interaction source holds focus.
 */
package interaction

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
fun collectIsFocusedAsState(interactionSource: InteractionSource): State<Boolean> {
    val isFocused = remember { mutableStateOf(false) }
    // Keyed on the source, so a new source cancels this collection and restarts with an empty
    // list.
    LaunchedEffect(interactionSource) {
        val list = mutableListOf<BaseInteraction>()
        interactionSource.interactions.collect(FocusCollector(list, isFocused))
    }
    return isFocused
}
