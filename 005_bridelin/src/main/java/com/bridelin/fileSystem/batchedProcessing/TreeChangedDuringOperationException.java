package com.bridelin.fileSystem.batchedProcessing;

/**
 * Thrown when the tree a batched operation works on was moved, deleted or otherwise changed while
 * the operation was running or locking it.
 */
public class TreeChangedDuringOperationException extends BatchedOperationException
{
	/**
	 * The committed objects are passed on unchanged; the message names only the operation.
	 */
	public TreeChangedDuringOperationException(String p_operationName, long[] p_arrayOfCommitedObjects)
	{
		super("Tree changed during operation " + p_operationName, p_arrayOfCommitedObjects);
	}
}
