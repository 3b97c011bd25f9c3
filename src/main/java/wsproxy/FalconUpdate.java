/*
 * Native-backed record pairing a Version string with an UpdateURL string. equals compares Version
 * first and then UpdateURL, and hashCode and toString use the same two values read live from the
 * native getters.
 */
package wsproxy;

import go.Seq;

public final class FalconUpdate implements Seq.Proxy {
    static { Wsproxy.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public FalconUpdate(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public FalconUpdate() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof FalconUpdate)) {
            return false;
        }
        FalconUpdate that = (FalconUpdate)o;
        // Version is checked first, so a version mismatch returns false without any native call
        // for either UpdateURL.
        String thisVersion = this.getVersion();
        String thatVersion = that.getVersion();
        if (thisVersion == null) {
            if (thatVersion != null) {
                return false;
            }
        } else if (!thisVersion.equals(thatVersion)) {
            return false;
        }
        String thisUpdateURL = this.getUpdateURL();
        String thatUpdateURL = that.getUpdateURL();
        if (thisUpdateURL == null) {
            if (thatUpdateURL != null) {
                return false;
            }
        } else if (!thisUpdateURL.equals(thatUpdateURL)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Element order affects the value. With both fields null the result is 31*(31*1+0)+0 =
        // 961, and swapping the elements would change hashes for non-null pairs without changing
        // equality.
        return java.util.Arrays.hashCode(new Object[] {getVersion(), getUpdateURL()});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("FalconUpdate").append("{");
        b.append("Version:").append(getVersion()).append(",");
        b.append("UpdateURL:").append(getUpdateURL()).append(",");
        // Prints, for example, FalconUpdate{Version:1,UpdateURL:null,}, with a comma after every
        // field.
        return b.append("}").toString();
    }
    
    public final native String getUpdateURL();
    public final native void setUpdateURL(String v);
    
    public final native String getVersion();
    public final native void setVersion(String v);
}
