package com.bridelin.storageServer.api.search.logger;

/**
 * ReindexingLogger interface. To be used by Reindexing code.
 *
 */
public interface ReindexingLogger
{
    /**
     * log message typically sent to the client out to the a stream
     * @param p_message the message to log
     */
    public void log(String p_message);
}
