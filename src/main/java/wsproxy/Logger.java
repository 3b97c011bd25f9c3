/*
 * Declares a sink with one write method that takes bytes and returns a long.
 */
package wsproxy;

public interface Logger
{
    long write( byte[] buf );
}
