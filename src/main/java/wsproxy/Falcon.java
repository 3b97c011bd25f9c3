/*
 * Java handle to the main native engine. It is built from four caller-supplied callback objects,
 * driven by start and stop with a URL string, reconfigured through updateConfig, and queried
 * through string getters for country, link, memory and state; only the integer refnum lives in
 * Java.
 */
package wsproxy;

import go.Seq;

public final class Falcon implements Seq.Proxy {
    static { Wsproxy.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public Falcon(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    /**
     * The four interface arguments go straight to the native factory, which returns the handle
     * this wrapper tracks; Wsproxy.newFalcon takes the same four arguments.
     */
    public Falcon(Protector protector, ProxyCallback callback, TunController controller, Events events) { this.refnum = __NewFalcon(protector, callback, controller, events); Seq.trackGoRef(refnum, this); }
    private static native int __NewFalcon(Protector protector, ProxyCallback callback, TunController controller, Events events);
    
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Falcon)) {
            return false;
        }
        Falcon that = (Falcon)o;
        return true;
    }
    
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Falcon").append("{");
        return b.append("}").toString();
    }
    
    public native String getCountry();
    
    public native String getLinkInfo();
    
    public native String getMemInfo();
    
    public native String getState();
    
    public native void setLogLevel(long level);
    
    /**
     * Both start and updateConfig report their outcome as a boolean rather than by throwing, so
     * callers must check the result.
     */
    public native boolean start(String url);
    
    public native void stop();
    
    public native boolean updateConfig(String url);
}
