package com.bridelin.storageServer.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/StorageServerIOException.java#20 $
 */

/***
 * <BLOCKQUOTE>
 * <H3>Overview</H3>
 *
 * <P>
 * This exception represents an IO problem which might have occurred when
 * a stream was being read.
 * </P>
 *
 * <H3>Description</H3>
 *
 * <DL>
 *
 * <DT><B>public StorageServerIOException(String p_s, Context p_context)</B></DT>
 *
 * <DD>A basic constructor with a message describing the exception at the
 * current layer and the context of the system's current call stack.</DD>
 *
 * <DT><B>public StorageServerIOException(String p_s, Throwable p_e, Context p_context)</B></DT>
 *
 * <DD>A constructor that encapsulates another exception as well as a
 * context in which the error occurred and a message describing the exception
 * at the current layer</DD>
 *
 * </DL>
 *
 * </BLOCKQUOTE>
 * ***
 */

public class StorageServerIOException extends StorageServerException
{
    static
    {
        // Registers this file's version string when the class is first loaded.
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/StorageServerIOException.java#20 $");
    }

    /**
     * As a subclass of StorageServerException, this can be caught by any handler for that type.
     */
    public StorageServerIOException(String p_s, Context p_context)
    {
        super(p_s, p_context);
    }

    /**
     * Wraps the underlying stream failure together with the context in which it occurred.
     */
    public StorageServerIOException(String p_s, Throwable p_e, Context p_context)
    {
        super(p_s, p_e, p_context);
    }

}
