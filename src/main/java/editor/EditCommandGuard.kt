/*
 * Forwards key, selection and composition events to a CommandHandler only while this guard is the
 * registry's current entry, and reports whether it forwarded them. unregister hands the guard to
 * the registry's release; once it is no longer current, every send call returns false and the
 * handler receives nothing.
 */
package editor

import input.KeyEvent
import richtext.TextStyle

class EditCommandGuard constructor(
    private val registry: CommandRegistry, // The command handler which handles method calls after current command was
    // registered.
    private val handler: CommandHandler
) {

    fun unregister() {
        registry.release(this)
    }

    fun isActive(): Boolean = registry.current == this

    fun sendKeyEvent(keyEvent: KeyEvent): Boolean {
        val registered = isActive()
        if (registered) {
            handler.sendKeyEvent(keyEvent)
        }
        return registered
    }

    fun sendSelection(oldSelection: Selection, newSelection: Selection): Boolean {
        val registered = isActive()
        if (registered) {
            handler.sendSelection(oldSelection, newSelection)
        }
        return registered
    }

    fun sendComposition(
        selection: Selection,
        range: ComposingRange,
        style: TextStyle,
        transform: (Any?) -> Unit,
        firstEvent: KeyEvent,
        secondEvent: KeyEvent
    ): Boolean {
        val registered = isActive()
        if (registered) {
            handler.sendComposition(selection, range, style, transform, firstEvent, secondEvent)
        }
        return registered
    }
}
