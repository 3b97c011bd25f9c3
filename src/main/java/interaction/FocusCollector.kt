package interaction

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class FocusCollector(
    private val list: MutableList<BaseInteraction>,
    private val isFocused: MutableState<Boolean>
) : FlowCollector<BaseInteraction> {

    override suspend fun emit(value: BaseInteraction) {
        handleInteraction(value)
    }

    /**
     * Focused while any Focus is unmatched. An Unfocus removes the exact Focus instance it names.
     */
    suspend fun handleInteraction(baseInteraction: BaseInteraction) {
        when (baseInteraction) {
            is Focus -> list.add(baseInteraction)
            is Unfocus -> list.remove(baseInteraction.focus)
        }
        // Other interaction types leave the list unchanged.
        isFocused.value = list.isNotEmpty()
    }
}
