/*
 * Native-backed context record of fourteen string properties, covering identifiers, client
 * details, server address parts and version fields, each read and written through its own native
 * getter and setter. Equality and hashing read all fourteen live from the native side. toString
 * defers to the native string method, so the text form is formatted there rather than in Java.
 * containsIP answers a lookup on the native side and takes no part in equality. Instances are
 * handed to DNSDispatcher.setContext.
 */
package wsproxy;

import go.Seq;

public final class FalconContext implements Seq.Proxy {
    static { Wsproxy.touch(); }
    
    private final int refnum;
    
    /**
     * Part of the Seq.Proxy contract: it registers one more Go-side reference for this handle
     * through Seq.incGoRef and returns the same number.
     */
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps a handle number that already refers to a native object, so no new native object is
     * made; the no-argument constructor below asks the native side to allocate a fresh context
     * instead.
     */
    public FalconContext(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public FalconContext() { this.refnum = __NewFalconContext(); Seq.trackGoRef(refnum, this); }
    private static native int __NewFalconContext();
    
    /**
     * Fields are compared in a fixed order, and the first mismatch returns false. Each getter is a
     * native call, so a full match costs 28 crossings. Null matches only null: if this GID is null
     * and the other is "x", the check below returns false, while two nulls fall through to RID.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof FalconContext)) {
            return false;
        }
        FalconContext that = (FalconContext)o;
        String thisGID = this.getGID();
        String thatGID = that.getGID();
        if (thisGID == null) {
            if (thatGID != null) {
                return false;
            }
        } else if (!thisGID.equals(thatGID)) {
            return false;
        }
        // Reached only when the GIDs matched; for example, with both GIDs null but RIDs "a" and
        // "b", comparison stops here with false.
        String thisRID = this.getRID();
        String thatRID = that.getRID();
        if (thisRID == null) {
            if (thatRID != null) {
                return false;
            }
        } else if (!thisRID.equals(thatRID)) {
            return false;
        }
        String thisOSName = this.getOSName();
        String thatOSName = that.getOSName();
        if (thisOSName == null) {
            if (thatOSName != null) {
                return false;
            }
        } else if (!thisOSName.equals(thatOSName)) {
            return false;
        }
        String thisClientVersion = this.getClientVersion();
        String thatClientVersion = that.getClientVersion();
        if (thisClientVersion == null) {
            if (thatClientVersion != null) {
                return false;
            }
        } else if (!thisClientVersion.equals(thatClientVersion)) {
            return false;
        }
        String thisClientIP = this.getClientIP();
        String thatClientIP = that.getClientIP();
        if (thisClientIP == null) {
            if (thatClientIP != null) {
                return false;
            }
        } else if (!thisClientIP.equals(thatClientIP)) {
            return false;
        }
        String thisCountryCode = this.getCountryCode();
        String thatCountryCode = that.getCountryCode();
        if (thisCountryCode == null) {
            if (thatCountryCode != null) {
                return false;
            }
        } else if (!thisCountryCode.equals(thatCountryCode)) {
            return false;
        }
        String thisServerAddr = this.getServerAddr();
        String thatServerAddr = that.getServerAddr();
        if (thisServerAddr == null) {
            if (thatServerAddr != null) {
                return false;
            }
        } else if (!thisServerAddr.equals(thatServerAddr)) {
            return false;
        }
        String thisServerName = this.getServerName();
        String thatServerName = that.getServerName();
        if (thisServerName == null) {
            if (thatServerName != null) {
                return false;
            }
        } else if (!thisServerName.equals(thatServerName)) {
            return false;
        }
        String thisServerPath = this.getServerPath();
        String thatServerPath = that.getServerPath();
        if (thisServerPath == null) {
            if (thatServerPath != null) {
                return false;
            }
        } else if (!thisServerPath.equals(thatServerPath)) {
            return false;
        }
        String thisServerScheme = this.getServerScheme();
        String thatServerScheme = that.getServerScheme();
        if (thisServerScheme == null) {
            if (thatServerScheme != null) {
                return false;
            }
        } else if (!thisServerScheme.equals(thatServerScheme)) {
            return false;
        }
        String thisServerCountryCode = this.getServerCountryCode();
        String thatServerCountryCode = that.getServerCountryCode();
        if (thisServerCountryCode == null) {
            if (thatServerCountryCode != null) {
                return false;
            }
        } else if (!thisServerCountryCode.equals(thatServerCountryCode)) {
            return false;
        }
        String thisVersionIP = this.getVersionIP();
        String thatVersionIP = that.getVersionIP();
        if (thisVersionIP == null) {
            if (thatVersionIP != null) {
                return false;
            }
        } else if (!thisVersionIP.equals(thatVersionIP)) {
            return false;
        }
        String thisVersionHost = this.getVersionHost();
        String thatVersionHost = that.getVersionHost();
        if (thisVersionHost == null) {
            if (thatVersionHost != null) {
                return false;
            }
        } else if (!thisVersionHost.equals(thatVersionHost)) {
            return false;
        }
        String thisVersionNode = this.getVersionNode();
        String thatVersionNode = that.getVersionNode();
        if (thisVersionNode == null) {
            if (thatVersionNode != null) {
                return false;
            }
        } else if (!thisVersionNode.equals(thatVersionNode)) {
            return false;
        }
        // Because values are read live, two contexts equal now can differ after any setter call,
        // so do not mutate one while it is a key in a hash-based collection.
        return true;
    }
    
    @Override public int hashCode() {
        // Lists the same fourteen getters in the same order as equals, so equal contexts hash
        // alike; adding a property means adding it both here and in equals.
        return java.util.Arrays.hashCode(new Object[] {getGID(), getRID(), getOSName(), getClientVersion(), getClientIP(), getCountryCode(), getServerAddr(), getServerName(), getServerPath(), getServerScheme(), getServerCountryCode(), getVersionIP(), getVersionHost(), getVersionNode()});
    }
    
    @Override public String toString() {
        // Unlike the other record types in this package, the text comes wholly from the native
        // string method, so its format is not controlled in Java.
        return string();
    }
    
    /**
     * Not used by equals or hashCode.
     */
    public native boolean containsIP(String ip);
    
    public final native String getClientIP();
    public final native void setClientIP(String v);
    
    public final native String getClientVersion();
    public final native void setClientVersion(String v);
    
    public final native String getCountryCode();
    public final native void setCountryCode(String v);
    
    public final native String getGID();
    public final native void setGID(String v);
    
    public final native String getOSName();
    public final native void setOSName(String v);
    
    public final native String getRID();
    public final native void setRID(String v);
    
    public final native String getServerAddr();
    public final native void setServerAddr(String v);
    
    public final native String getServerCountryCode();
    public final native void setServerCountryCode(String v);
    
    public final native String getServerName();
    public final native void setServerName(String v);
    
    public final native String getServerPath();
    public final native void setServerPath(String v);
    
    public final native String getServerScheme();
    public final native void setServerScheme(String v);
    
    public native String string();
    
    public final native String getVersionHost();
    public final native void setVersionHost(String v);
    
    public final native String getVersionIP();
    public final native void setVersionIP(String v);
    
    public final native String getVersionNode();
    public final native void setVersionNode(String v);
}
