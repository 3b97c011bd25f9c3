/*
 * Holds a Java handle to a Go-side value with one hostname string, which is read and written
 * through native calls on the Go object named by refnum. Both constructors register the handle
 * with Seq, and equality, hash and text all come from the hostname alone.
 */
package wsproxy;

import go.Seq;

public final class ActiveConfigServerURL implements Seq.Proxy {
    static {
        Wsproxy.touch();
    }

    private final int refnum;

    public ActiveConfigServerURL(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public ActiveConfigServerURL() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getHostname();
    public final native void setHostname(String v);

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ActiveConfigServerURL)) {
            return false;
        }
        ActiveConfigServerURL that = (ActiveConfigServerURL)o;
        java.lang.Object thisHostname = this.getHostname();
        java.lang.Object thatHostname = that.getHostname();
        // Two null hostnames count as equal, while a null on only one side makes the objects
        // unequal.
        if (thisHostname == null) {
            if (thatHostname != null) {
                return false;
            }
        } else if (!thisHostname.equals(thatHostname)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new java.lang.Object[] {getHostname()});
    }

    @Override public java.lang.String toString() {
        java.lang.StringBuilder b = new java.lang.StringBuilder();
        b.append("ActiveConfigServerURL").append("{");
        b.append("Hostname:").append(getHostname()).append(",");
        // A hostname h yields ActiveConfigServerURL{Hostname:h,}, keeping the trailing comma.
        return b.append("}").toString();
    }
}
