package editor

import richtext.AnnotatedText
import kotlin.ranges.coerceIn

internal class SetComposingTextCommand constructor(
    text: AnnotatedText,
    newCursorPosition: Int
) : EditCommand {

    internal val text: String
        get() = annotatedText.text

    private val annotatedText: AnnotatedText

    internal val newCursorPosition: Int

    /**
     * An edit command to set a composition text into the builder.
     *
     * @param text the composition text. This replaces the existing composition text or the
     * selection, and becomes the new composition text.
     * @param newCursorPosition the cursor position after setting composition text. If
     * newCursorPosition > 0, the new cursor is newCursorPosition - 1 characters after the cursor
     * left by the replacement; otherwise it is newCursorPosition characters after that cursor less
     * the length of the text. The result is clamped to the buffer bounds.
     */
    constructor(text: String, newCursorPosition: Int) : this(
        AnnotatedText(text),
        newCursorPosition
    )

    init {
        this.annotatedText = text
        this.newCursorPosition = newCursorPosition
    }

    override fun apply(buffer: EditingBuffer) {
        if (buffer.isComposing) {
            // The start is read before replace, so the new composing region is anchored there.
            val cpos = buffer.compositionStart
            buffer.replace(buffer.compositionStart, buffer.compositionEnd, text)
            // For empty text, no composing region is set here.
            if (!text.isEmpty()) {
                buffer.setComposingRegion(cpos, cpos + text.length)
            }
        } else {
            val spos = buffer.selectionStart
            buffer.replace(buffer.selectionStart, buffer.selectionEnd, text)
            if (!text.isEmpty()) {
                buffer.setComposingRegion(spos, spos + text.length)
            }
        }
        val tmpCursor = buffer.cursor

        // Example with cursor 10 and text "abc": 1 gives 10, 3 gives 12, 0 gives 7, and -2 gives
        // 5. The result is then clamped to 0..buffer.length.
        buffer.cursor = (if (newCursorPosition > 0) tmpCursor + newCursorPosition -
            1 else tmpCursor + newCursorPosition - text.length).coerceIn(0, buffer.length)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SetComposingTextCommand) return false

        // Only the plain text is compared, so commands that differ only in annotations are equal.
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
        return "SetComposingTextCommand(text='$text', newCursorPosition=$newCursorPosition)"
    }
}
