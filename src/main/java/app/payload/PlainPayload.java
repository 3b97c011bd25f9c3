/*
 * Stores a copy of the given bytes with the private-key flag false; getData returns a fresh copy
 * on each call.
 */
package app.payload;

import org.bouncycastle.util.Arrays;

public class PlainPayload extends NamedPayload {
    public final byte[] data;

    public PlainPayload(byte[] src, String name) {
        super(false, name);
        data = Arrays.clone(src);
    }

    public byte[] getData() {
        return Arrays.clone(data);
    }
}
