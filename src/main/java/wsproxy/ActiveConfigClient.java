/*
 * Holds a Java handle to a Go-side record of a country and TCP and UDP limits, addressed by
 * refnum, and each accessor is a native call that reads or writes that Go value. Both constructors
 * register the handle with Seq, either for an existing reference number or for one from __New.
 * equals, hashCode and toString read every field through those native getters, so they reflect the
 * Go values at the time of the call.
 */
package wsproxy;

import go.Seq;

public final class ActiveConfigClient implements Seq.Proxy {
    static {
        Wsproxy.touch();
    }

    private final int refnum;

    public ActiveConfigClient(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public ActiveConfigClient() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getCountry();
    public final native void setCountry(String v);
    public final native long getTCPLimit();
    public final native void setTCPLimit(long v);
    public final native long getUDPLimit();
    public final native void setUDPLimit(long v);

    /**
     * Raises the Go-side count for this handle through Seq, then returns the same refnum.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ActiveConfigClient)) {
            return false;
        }
        ActiveConfigClient that = (ActiveConfigClient)o;
        java.lang.Object thisCountry = this.getCountry();
        java.lang.Object thatCountry = that.getCountry();
        if (thisCountry == null) {
            if (thatCountry != null) {
                return false;
            }
        } else if (!thisCountry.equals(thatCountry)) {
            return false;
        }
        if (this.getTCPLimit() != that.getTCPLimit()) {
            return false;
        }
        if (this.getUDPLimit() != that.getUDPLimit()) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new java.lang.Object[] {getCountry(), getTCPLimit(), getUDPLimit()});
    }

    @Override public java.lang.String toString() {
        java.lang.StringBuilder b = new java.lang.StringBuilder();
        b.append("ActiveConfigClient").append("{");
        b.append("Country:").append(getCountry()).append(",");
        b.append("TCPLimit:").append(getTCPLimit()).append(",");
        // Every field is followed by a comma, including the last, so Country DE with limits 5 and
        // 0 gives ActiveConfigClient{Country:DE,TCPLimit:5,UDPLimit:0,}.
        b.append("UDPLimit:").append(getUDPLimit()).append(",");
        return b.append("}").toString();
    }
}
