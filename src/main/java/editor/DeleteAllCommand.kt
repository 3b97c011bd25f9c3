/*
 * Clears the buffer by replacing the range from 0 to its length with an empty string; all
 * instances compare equal and share the class hash code.
 */
package editor

/**
 * An edit command to delete all text.
 */
internal class DeleteAllCommand : EditCommand {
    override fun apply(buffer: EditingBuffer) {
        buffer.replace(0, buffer.length, "")
    }

    override fun equals(other: Any?): Boolean {
        return other is DeleteAllCommand
    }

    override fun hashCode(): Int {
        return DeleteAllCommand::class.hashCode()
    }

    override fun toString(): String {
        return "DeleteAllCommand()"
    }
}
