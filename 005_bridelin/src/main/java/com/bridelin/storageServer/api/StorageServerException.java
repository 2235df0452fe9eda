package com.bridelin.storageServer.api;

import com.bridelin.common.ContextException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.Context;

/**
 * $Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/StorageServerException.java#19 $
 */

/***
 * <BLOCKQUOTE>
 * <H3>Overview</H3>
 *
 * <P>
 * This exception is a basic exception class for the storage system.
 * It carries the context in which the error occurred.
 * </P>
 *
 * <H3>Description</H3>
 *
 * <DL>
 *
 * <DT><B>public StorageServerException(String p_s, Context p_context)</B></DT>
 *
 * <DD>A basic constructor with a message describing the exception at the
 * current layer and the context of the system's current call stack.</DD>
 *
 * <DT><B>public StorageServerException(String p_s, Throwable p_e, Context p_context)</B></DT>
 *
 * <DD>A constructor that encapsulates another exception as well as a
 * context in which the error occurred and a message describing the exception
 * at the current layer.</DD>
 *
 * </DL>
 *
 * </BLOCKQUOTE>
 * ***
 */

public class StorageServerException extends ContextException
{
	static
	{
		// Registers this file's version string when the class is first loaded.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/StorageServerException.java#19 $");
	}


	/**
	 * The context is passed up to ContextException, which carries it alongside the message.
	 */
	public StorageServerException(String p_s, Context p_context)
	{
		super(p_s, p_context);
	}

	/**
	 * Keeps the underlying cause as well as the context, so the original failure is not lost when
	 * it is wrapped at this layer.
	 */
	public StorageServerException(String p_s, Throwable p_e, Context p_context)
	{
		super(p_s, p_e, p_context);
	}

}
