/*
 * Native-backed object that carries no properties or operations in Java beyond its handle, so it
 * can only be created, tracked and passed back into native calls.
 */
package wsproxy;

import go.Seq;

public final class FalconIPNet implements Seq.Proxy {
    static { Wsproxy.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public FalconIPNet(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public FalconIPNet() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();
    
    /**
     * No state is compared, so every FalconIPNet equals every other, and all hash to 1, the value
     * Arrays.hashCode gives for an empty array.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof FalconIPNet)) {
            return false;
        }
        FalconIPNet that = (FalconIPNet)o;
        return true;
    }
    
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("FalconIPNet").append("{");
        return b.append("}").toString();
    }
}
