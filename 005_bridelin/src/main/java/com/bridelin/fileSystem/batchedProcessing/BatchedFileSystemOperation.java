package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

/**
 * 
 * Base class for operations which are called for each entry of a traversed tree 
 *
 */
public abstract class BatchedFileSystemOperation
{
	/**
	 * @return traversal type of this operation 
	 * 
 	 * @see BatchedFileSystemOperator 
	 */
	public abstract BatchedFileSystemOperator.TraversalType getOperationTraversalType();
	
	/**
	 * Method which is called for each entry in the tree traversing. Implementations are responsible to use
	 * the given settings correctly (i.e. using current traversing direction).
	 * 
	 * @param p_entry specify entry operation is acting on
	 * @param p_traversingDirection is actual traversing direction
	 * @param p_context just for not null parameter
	 * @exception BridelinException this method can throw various kinds of BridelinExceptions
	 */
	public abstract void doOperationOnOneEntry(FileSystemEntry p_entry, TraversingDirection p_traversingDirection, Context p_context)
		throws BridelinException;

	/**
	 * Method called in be BatchedFileSystemOperator before each one block of entries is operated.
	 * Registered operations can do there special preparation before processing entries block to be idempotent.
	 */
	public void doOneBatchPreparation(Context p_context) throws BridelinException
	{
		
	}
	
	/*
	 * @return this method returns String which can be logged in case operation failed. 
	 * It should return operation name, like "Creating lock stamp", etc.  
	 */
	public String getOperationNameForLogging()
	{
		// The default log name is the fully qualified class name, so subclasses override this to
		// give a readable operation name.
		return this.getClass().getName();
	}

	
	/** Specific operation information related to tree traversing up or down**/
	public static enum TraversingDirection {TR_UP, TR_DOWN};
	
	
	// version information
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/batchedProcessing/BatchedFileSystemOperation.java#7 $");
	}

}
