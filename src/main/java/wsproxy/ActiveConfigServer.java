/*
 * Holds a Java handle to a Go-side record of a country and a server URL, addressed by refnum. Its
 * accessors are native calls, and getURL returns an ActiveConfigServerURL handle. Both
 * constructors register the handle with Seq, wrapping either an existing reference number or one
 * from __New. equals, hashCode and toString read the fields through the native getters on every
 * call.
 */
package wsproxy;

import go.Seq;

public final class ActiveConfigServer implements Seq.Proxy {
    static {
        Wsproxy.touch();
    }

    private final int refnum;

    public ActiveConfigServer(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public ActiveConfigServer() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getCountry();
    public final native void setCountry(String v);
    public final native ActiveConfigServerURL getURL();
    public final native void setURL(ActiveConfigServerURL v);

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ActiveConfigServer)) {
            return false;
        }
        ActiveConfigServer that = (ActiveConfigServer)o;
        java.lang.Object thisCountry = this.getCountry();
        java.lang.Object thatCountry = that.getCountry();
        if (thisCountry == null) {
            if (thatCountry != null) {
                return false;
            }
        } else if (!thisCountry.equals(thatCountry)) {
            return false;
        }
        // URLs are compared with ActiveConfigServerURL.equals, which compares hostnames, so two
        // servers with the same country and hostname are equal even when they are different Go
        // objects.
        java.lang.Object thisURL = this.getURL();
        java.lang.Object thatURL = that.getURL();
        if (thisURL == null) {
            if (thatURL != null) {
                return false;
            }
        } else if (!thisURL.equals(thatURL)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new java.lang.Object[] {getCountry(), getURL()});
    }

    @Override public java.lang.String toString() {
        java.lang.StringBuilder b = new java.lang.StringBuilder();
        b.append("ActiveConfigServer").append("{");
        b.append("Country:").append(getCountry()).append(",");
        // The URL part uses ActiveConfigServerURL.toString, giving for example
        // ActiveConfigServer{Country:DE,URL:ActiveConfigServerURL{Hostname:h,},}.
        b.append("URL:").append(getURL()).append(",");
        return b.append("}").toString();
    }
}
