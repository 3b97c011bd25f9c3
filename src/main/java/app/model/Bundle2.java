/*
 * Mutable holder of a long sequence and three strings, whose public fields and plain accessors
 * read and write the same state.
 */
package app.model;

public final class Bundle2 {
    public long sequence;
    public String label;
    public String tag;
    public String note;

    public final long getSequence() { return sequence; }
    public final String getLabel() { return label; }
    public final String getTag() { return tag; }
    public final String getNote() { return note; }

    /**
     * Setters store values unchecked, so null strings and negative sequences are kept.
     */
    public final void setSequence(long sequence) { this.sequence = sequence; }
    public final void setLabel(String label) { this.label = label; }
    public final void setTag(String tag) { this.tag = tag; }
    public final void setNote(String note) { this.note = note; }
}
