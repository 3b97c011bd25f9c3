package app.payload;

import uo.b_2;

public abstract class NamedPayload extends b_2 {

    public final String name;

    /**
     * Forwards the protect flag to the superclass unchanged; name is stored as given, and null is
     * accepted.
     */
    public NamedPayload(boolean protect, String name) {
        super(protect);
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
