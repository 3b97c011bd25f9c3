/*
 * Adds a fixed name to a Bouncy Castle asymmetric key parameter, passing the constructor's flag on
 * as its private-key flag.
 */
package app.payload;

import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

public abstract class NamedPayload extends AsymmetricKeyParameter {

    public final String name;

    public NamedPayload(boolean protect, String name) {
        super(protect);
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
