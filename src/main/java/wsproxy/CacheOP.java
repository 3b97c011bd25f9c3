/*
 * Declares a byte-array cache keyed by a long code, with lookup, read and save operations.
 */
package wsproxy;

public interface CacheOP
{
    boolean isExist( long code );

    byte[] readCache( long code );

    void saveCache( long code, byte[] buf );
}
