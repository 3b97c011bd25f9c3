/*
 * Java handle for a native-side record with one string property, RandonContent, read and written
 * through native accessors. Equality, hashing and the text form all call the live getter, so they
 * follow whatever value the native side holds at call time.
 */
package wsproxy;

import go.Seq;

public final class ActiveConfig implements Seq.Proxy {
    static { Wsproxy.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public ActiveConfig(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public ActiveConfig() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ActiveConfig)) {
            return false;
        }
        ActiveConfig that = (ActiveConfig)o;
        String thisRandonContent = this.getRandonContent();
        String thatRandonContent = that.getRandonContent();
        if (thisRandonContent == null) {
            if (thatRandonContent != null) {
                return false;
            }
        } else if (!thisRandonContent.equals(thatRandonContent)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // With a null RandonContent this is 31*1+0 = 31, and equal values give equal hashes, in
        // step with equals.
        return java.util.Arrays.hashCode(new Object[] {getRandonContent()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ActiveConfig").append("{");
        b.append("RandonContent:").append(getRandonContent()).append(",");
        return b.append("}").toString();
    }
    
    public final native String getRandonContent();
    public final native void setRandonContent(String v);
}
