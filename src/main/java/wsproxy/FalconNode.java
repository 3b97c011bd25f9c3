/*
 * Native-backed record holding one string, CountryCode. Equality, hashing and toString are all
 * built from the value the live getter returns at call time.
 */
package wsproxy;

import go.Seq;

public final class FalconNode implements Seq.Proxy {
    static { Wsproxy.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public FalconNode(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public FalconNode() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof FalconNode)) {
            return false;
        }
        FalconNode that = (FalconNode)o;
        String thisCountryCode = this.getCountryCode();
        String thatCountryCode = that.getCountryCode();
        if (thisCountryCode == null) {
            if (thatCountryCode != null) {
                return false;
            }
        } else if (!thisCountryCode.equals(thatCountryCode)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // A null country code hashes to 31 (31*1+0), and equal codes hash alike, in step with
        // equals.
        return java.util.Arrays.hashCode(new Object[] {getCountryCode()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("FalconNode").append("{");
        // Each field is followed by a comma, so the code "AB" prints as
        // FalconNode{CountryCode:AB,}. A null code prints as FalconNode{CountryCode:null,}, since
        // StringBuilder appends a null String as the text null.
        b.append("CountryCode:").append(getCountryCode()).append(",");
        return b.append("}").toString();
    }
    
    public final native String getCountryCode();
    public final native void setCountryCode(String v);
}
