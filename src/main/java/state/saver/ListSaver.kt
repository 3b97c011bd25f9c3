package state.saver

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope

/**
 * Wraps a list-based save and restore in a Saver. It checks that every non-null element is
 * saveable and stores an empty list as null.
 */
@Suppress("UNCHECKED_CAST")
fun <Original> listSaver(
    save: SaverScope.(value: Original) -> List<Any?>,
    restore: (List<Any?>) -> Original?
): Saver<Original, Any> {
    return Saver(
        save = {
            val list = save(it)
            for (index in list.indices) {
                val item = list[index]
                if (item != null) {
                    // A non-saveable element throws IllegalArgumentException naming its index.
                    // Null elements skip the check.
                    require(canBeSaved(item)) {
                        "item at index $index can't be saved: $item"
                    }
                }
            }
            if (list.isNotEmpty()) ArrayList(list) else null
        },
        restore = restore as (Any) -> Original?
    )
}
