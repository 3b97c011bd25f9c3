package app.payload;

import wp.a_2;

public class ProtectedPayload extends NamedPayload {

    public final byte[] data;

    /**
     * Always passes true as the protect flag. The array is passed through a_2.d before it is
     * stored.
     */
    public ProtectedPayload(byte[] src, String name) {
        super(true, name);
        data = a_2.d(src);
    }

    public byte[] getData() {
        return a_2.d(data);
    }
}
