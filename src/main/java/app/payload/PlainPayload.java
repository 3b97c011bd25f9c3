package app.payload;

import wp.a_2;

public class PlainPayload extends NamedPayload {
    public final byte[] data;

    /**
     * Always passes false as the protect flag. Otherwise it stores data the same way
     * ProtectedPayload does.
     */
    public PlainPayload(byte[] src, String name) {
        super(false, name);
        data = a_2.d(src);
    }

    public byte[] getData() {
        return a_2.d(data);
    }
}
