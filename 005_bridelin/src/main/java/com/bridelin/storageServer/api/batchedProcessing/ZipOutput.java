package com.bridelin.storageServer.api.batchedProcessing;

import com.bridelin.common.api.BridelinException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Sink that archiveDirectoryEntries writes zip data to, chunk by chunk, then closes with finish.
 */
public interface ZipOutput
    {
    /**
     * Flushes the buffered zip data chunks to the output.
     * @param p_zipFileFlush
     * @throws IOException
     * @throws BridelinException 
     */
    void flushChunks(ByteArrayOutputStream p_zipFileFlush) throws IOException, BridelinException;

    /**
     * Called once the archive is complete; no chunks should be flushed after it.
     */
    void finish() throws IOException, BridelinException;
    }
