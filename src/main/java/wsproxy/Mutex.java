/*
 * Java handle to a native lock offering lock, tryLock (which returns a boolean) and unlock. The
 * lock state lives entirely on the native side, so every call crosses into native code.
 */
package wsproxy;

import go.Seq;

public final class Mutex implements Seq.Proxy {
    static { Wsproxy.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public Mutex(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
    
    public Mutex() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
    private static native int __New();
    
    /**
     * No state is compared, so all Mutex handles are equal and hash to 1, and two distinct locks
     * cannot be told apart in a hash set.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Mutex)) {
            return false;
        }
        Mutex that = (Mutex)o;
        return true;
    }
    
    @Override public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Mutex").append("{");
        return b.append("}").toString();
    }
    
    public native void lock();
    
    public native boolean tryLock();
    
    public native void unlock();
}
