/*
 * Signals a failed infinity-depth lock during batched processing, carrying the per-operation
 * commit counts, the failing entry's path and the underlying exception.
 */
package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;

public class ContextFreeLockFailedException extends BatchedOperationException
{
	/**
	 * Constructor which uses information about failed entity - its path and exception thrown. 
	 */
	public ContextFreeLockFailedException(long[] p_numberOfCommitedObjects, 
			          String p_pathOfFailedEntry, 
			          BridelinException p_exceptionThrown)
	{
		// The superclass constructor also records a non-null p_exceptionThrown as this exception's
		// cause.
		super("Infinity-depth locking failed", p_numberOfCommitedObjects, p_pathOfFailedEntry, p_exceptionThrown);
	}
	
	// version information
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/batchedProcessing/ContextFreeLockFailedException.java#4 $");
	}
}
