/*
 * Tracks focus by keeping a list of active Focus interactions: a Focus is added, an Unfocus
 * removes its own Focus, and the shared state is true while any remain.
 */
package interaction

import androidx.compose.foundation.interaction.FocusInteraction.Focus
import androidx.compose.foundation.interaction.FocusInteraction.Unfocus
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class FocusCollector(
    private val list: MutableList<Interaction>,
    private val isFocused: MutableState<Boolean>
) : FlowCollector<Interaction> {

    override suspend fun emit(value: Interaction) {
        handleInteraction(value)
    }

    suspend fun handleInteraction(baseInteraction: Interaction) {
        when (baseInteraction) {
            is Focus -> list.add(baseInteraction)
            is Unfocus -> list.remove(baseInteraction.focus)
        }
        isFocused.value = list.isNotEmpty()
    }
}
