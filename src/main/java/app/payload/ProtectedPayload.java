package app.payload;

import org.bouncycastle.util.Arrays;

public class ProtectedPayload extends NamedPayload {

    public final byte[] data;

    /**
     * Always passes true as the protect flag. The array is passed through Arrays.clone before it is
     * stored.
     */
    public ProtectedPayload(byte[] src, String name) {
        super(true, name);
        data = Arrays.clone(src);
    }

    public byte[] getData() {
        return Arrays.clone(data);
    }
}
