// Stand-in for gomobile's runtime class go.Seq (the real one loads the Go engine's native libraries,
// which do not exist here). Only the members that wsproxy/*.java call. No native code is loaded: the
// engine's native methods get their bodies from the Robolectric shadows in stubs/wsproxy/shadows/.
package go;

public abstract class Seq {
    private Seq() {}

    /** An object that stands for a Go object on the other side, known by its reference number. */
    public interface Proxy {
        int incRefnum();
    }

    /** Called from static initializers to load the native libraries: there are none to load here. */
    public static void touch() {}

    /** Would add a Go-side reference for refnum; without a Go side there is nothing to count. */
    public static void incGoRef(int refnum, Proxy obj) {}

    /** Would let the Go side free refnum once obj is collected; without a Go side there is nothing to free. */
    public static void trackGoRef(int refnum, Proxy obj) {}
}
