/*
 * Holds a Java handle to a Go-side value that exposes no fields here and is tracked through Seq by
 * refnum.
 */
package wsproxy;

import go.Seq;

public final class InitConfig implements Seq.Proxy {
    static {
        Wsproxy.touch();
    }

    private final int refnum;

    public InitConfig(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public InitConfig() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    @Override public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof InitConfig)) {
            return false;
        }
        InitConfig that = (InitConfig)o;
        // With no fields to compare, any two InitConfig instances are equal.
        return true;
    }

    @Override public int hashCode() {
        // Hashing an empty array gives the constant 1, which matches the always-true equals.
        return java.util.Arrays.hashCode(new java.lang.Object[] {});
    }

    @Override public java.lang.String toString() {
        java.lang.StringBuilder b = new java.lang.StringBuilder();
        b.append("InitConfig").append("{");
        return b.append("}").toString();
    }
}
