// Stand-in for the app's native API transport (gomobile package "falconapi", not available here).
// Storage slots the app offers the agent (slot 0: the agent's own state, slot 1: spare).
package falconapi;

public interface PersistentStorageOP {
    boolean isExist(long index);

    byte[] read(long index);

    long write(long index, byte[] data);
}
