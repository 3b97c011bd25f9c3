/*
 * Native-backed object with no readable properties; Java holds only its integer handle and
 * forwards a dialer build step, a FalconContext setter and a log level setter to native code.
 */
package wsproxy;

import go.Seq;

public final class DNSDispatcher implements Seq.Proxy {
    static { Wsproxy.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public DNSDispatcher(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public DNSDispatcher() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();
    
    @Override public boolean equals(Object o) {
        // No fields are compared, so any two DNSDispatcher instances are equal, and hashCode gives
        // 1, the value of Arrays.hashCode for an empty array.
        if (o == null || !(o instanceof DNSDispatcher)) {
            return false;
        }
        DNSDispatcher that = (DNSDispatcher)o;
        return true;
    }
    
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("DNSDispatcher").append("{");
        return b.append("}").toString();
    }
    
    /**
     * Declared to throw Exception, so callers must catch or rethrow whatever failure the native
     * side reports.
     */
    public native void buildDnsDialer() throws Exception;
    
    public native void setContext(FalconContext context);
    
    public native void setLogLevel(long level);
}
