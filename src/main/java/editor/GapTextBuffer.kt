package editor

import checks.Preconditions
import kotlin.math.max
import kotlin.math.min

/** Gap buffer for [String]. */
class GapTextBuffer constructor(initialText: String) {

    // Underlying text.
    internal var text: String

    // Buffer holding the part of the text between gapStart and gapEnd together with the
    // replaced text.
    internal var insertion: Insertion? = null

    // 0 <= gapStart <= gapEnd <= text.length if and only if insertion is not null.
    internal var gapStart: Int = -1 // inclusive
    internal var gapEnd: Int = -1 // exclusive
    init {
        text = initialText
    }

    /**
     * Get the character at the given index.
     *
     * @throws IndexOutOfBoundsException if the given index is out of range
     */
    fun charAt(index: Int): Char {
        val localInsertion = insertion
        if (localInsertion == null) {
            return text[index]
        } else {
            // Outside of the gap.
            if (index < gapStart) {
                return text[index]
            } else if (index < gapStart + localInsertion.length()) {
                return localInsertion.charAt(index - gapStart)
            } else {
                // Past the inserted part, indices shift by the size difference. Example: with gap
                // 2..5 (3 chars) and insertion length 4, index 6 reads text[6 - (4 - 3)] =
                // text[5].
                return text[index - (localInsertion.length() - (gapEnd - gapStart))]
            }
        }
    }

    /**
     * Returns the length of this buffer.
     */
    val length: Int
        get() {
            val localInsertion = insertion
            return if (localInsertion == null) {
                text.length
            } else {
                // Example: text length 10, gap 2..5, insertion length 4 gives 10 - 3 + 4 = 11.
                text.length - (gapEnd - gapStart) + localInsertion.length()
            }
        }

    /**
     * Replace the text between start and end with the given text.
     */
    fun replace(start: Int, end: Int, tb: String) {
        if (start > end) {
            Preconditions.fail("start index must be less than or equal to end index: $start > $end")
        }
        if (start < 0) {
            Preconditions.fail("start must be non-negative, but was $start")
        }
        val localInsertion = insertion
        if (localInsertion == null) {
            // At most 64 context chars on each side plus tb always fit in tb.length + 128. The
            // array is never smaller than 255.
            val capacity = max(255, tb.length + 128)
            val chars = CharArray(capacity)
            // Up to 64 characters on each side of the replaced range go into the buffer.
            val leftCopyCount = min(start, 64)
            val rightCopyCount = min(text.length - end, 64)

            val bufferStart = start - leftCopyCount
            CharCopy.copyRange(text, chars, 0, bufferStart, start)
            // Right-hand context sits at the tail of the array, and bufferEnd records where it
            // begins. This leaves the middle free for later edits without copying text.
            val bufferEnd = capacity - rightCopyCount
            val textEnd = end + rightCopyCount
            CharCopy.copyRange(text, chars, bufferEnd, end, textEnd)
            // tb follows the left context, so the front part holds leftCopyCount + tb.length
            // chars.
            StringCopy.copyInto(tb, chars, leftCopyCount)

            // The gap covers the copied context as well as start..end, so gapStart..gapEnd is
            // usually wider than the replaced range.
            this.insertion = Insertion(chars, leftCopyCount + tb.length, bufferEnd)
            this.gapStart = bufferStart
            this.gapEnd = textEnd
        } else {
            val deltaStart = start - gapStart
            val deltaEnd = end - gapStart
            // An edit reaching outside the buffered window flattens everything into text. The
            // recursive call then builds a new window around the new range.
            if (deltaStart < 0 || deltaEnd > localInsertion.length()) {
                text = toString()
                this.insertion = null
                this.gapEnd = -1
                // Both indices return to -1 with insertion null, as the invariant above requires.
                this.gapStart = this.gapEnd
                replace(start, end, tb)
            } else {
                // Offsets are relative to the start of the insertion, not to the whole text.
                localInsertion.replace(deltaStart, deltaEnd, tb)
            }
        }
    }

    /**
     * Convert the buffer as a string.
     */
    override fun toString(): String {
        val localInsertion = insertion
        if (localInsertion == null) {
            return text
        } else {
            val stringBuilder = StringBuilder()

            stringBuilder.append(text, 0 /* start */, gapStart /* end */)
            localInsertion.appendTo(stringBuilder)
            stringBuilder.append(text, gapEnd /* start */, text.length /* end */)
            return stringBuilder.toString()
        }
    }

    private companion object
}
