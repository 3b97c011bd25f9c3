package editor

import richtext.AnnotatedText
import kotlin.ranges.coerceIn

internal class CommitTextCommand constructor(
    text: AnnotatedText,
    newCursorPosition: Int
) : EditCommand {

    internal val text: String
        get() = annotatedText.text

    private val annotatedText: AnnotatedText

    internal val newCursorPosition: Int

    /**
     * An edit command to commit a text into the builder.
     *
     * @param text the text to be committed. If there is the composition text, this text will be
     * replaced into the composition text, otherwise into the selection.
     * @param newCursorPosition the cursor position after committing text. If
     * newCursorPosition > 0, the new cursor is newCursorPosition - 1 characters after the cursor
     * left by the commit; otherwise it is newCursorPosition characters after that cursor less the
     * length of the text. The result is clamped to the buffer bounds.
     */
    constructor(text: String, newCursorPosition: Int) : this(
        AnnotatedText(text),
        newCursorPosition
    )

    init {
        this.annotatedText = text
        this.newCursorPosition = newCursorPosition
    }

    /**
     * Unlike SetComposingTextCommand, no composing region is set after the replace.
     */
    override fun apply(buffer: EditingBuffer) {
        if (buffer.isComposing) {
            buffer.replace(buffer.compositionStart, buffer.compositionEnd, text)
        } else {
            buffer.replace(buffer.selectionStart, buffer.selectionEnd, text)
        }
        val tmpCursor = buffer.cursor

        // Example with cursor 5 and text "hi": 1 gives 5, 2 gives 6, and 0 gives 3. The result is
        // clamped to 0..buffer.length.
        buffer.cursor = (if (newCursorPosition > 0) tmpCursor + newCursorPosition -
            1 else tmpCursor + newCursorPosition - text.length).coerceIn(0, buffer.length)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CommitTextCommand) return false

        // Only the plain text is compared, so annotations do not affect equality or hashCode.
        if (text != other.text) return false
        if (newCursorPosition != other.newCursorPosition) return false

        return true
    }

    override fun hashCode(): Int {
        var result = text.hashCode()
        result = 31 * result + newCursorPosition
        return result
    }

    override fun toString(): String {
        return "CommitTextCommand(text='$text', newCursorPosition=$newCursorPosition)"
    }
}
