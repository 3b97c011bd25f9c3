/*
 * Holds a Java handle to a Go-side value with a version string, which is read and written through
 * native calls on the Go object named by refnum. Both constructors register the handle with Seq,
 * and equals, hashCode and toString depend on the version alone.
 */
package wsproxy;

import go.Seq;

public final class NodeCountryList implements Seq.Proxy {
    static {
        Wsproxy.touch();
    }

    private final int refnum;

    /**
     * Wraps a reference number that already exists on the Go side instead of creating a new value.
     */
    public NodeCountryList(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public NodeCountryList() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getVersion();
    public final native void setVersion(String v);

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof NodeCountryList)) {
            return false;
        }
        NodeCountryList that = (NodeCountryList)o;
        java.lang.Object thisVersion = this.getVersion();
        java.lang.Object thatVersion = that.getVersion();
        // Null versions on both sides are equal, while a null on only one side is not.
        if (thisVersion == null) {
            if (thatVersion != null) {
                return false;
            }
        } else if (!thisVersion.equals(thatVersion)) {
            return false;
        }
        return true;
    }

    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new java.lang.Object[] {getVersion()});
    }

    @Override public java.lang.String toString() {
        java.lang.StringBuilder b = new java.lang.StringBuilder();
        b.append("NodeCountryList").append("{");
        // Version 2 gives NodeCountryList{Version:2,}, with the trailing comma.
        b.append("Version:").append(getVersion()).append(",");
        return b.append("}").toString();
    }
}
