/*
 * Keeps callbacks per event name, each keyed by a random UUID that removeObserver needs;
 * notifyObservers iterates over a copy, so callbacks may unregister themselves.
 */
package app.dialog

import java.util.UUID

internal object EventBus {
    private val observers = mutableMapOf<String, MutableMap<UUID, () -> Unit>>()

    fun addObserver(event: String, observer: () -> Unit): UUID {
        val uuid = UUID.randomUUID()
        observers.getOrPut(event) { mutableMapOf() }[uuid] = observer
        return uuid
    }

    fun removeObserver(event: String, observerUuid: UUID) {
        observers[event]?.remove(observerUuid)
    }

    fun notifyObservers(event: String) {
        observers[event]?.values?.toList()?.forEach { it.invoke() }
    }
}
