package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.StorageServerContextFreeException;

public class BatchedOperationException extends StorageServerContextFreeException
{
	/**
	 * Constructor which uses a message and numbers of commited objects. 
	 */
	public BatchedOperationException(String p_message, long[] p_arrayOfCommitedObjects)
	{
		super(p_message);
		m_arrayOfCommitedObjects = p_arrayOfCommitedObjects;
	}

	/**
	 * Constructor which uses information about failed entity - its path and exception thrown. 
	 */
	public BatchedOperationException(String p_message, long[] p_arrayOfCommitedObjects, String p_pathOfFailedEntry, BridelinException p_exceptionThrown)
	{
		this(p_message, p_arrayOfCommitedObjects);
		m_pathOfFailedEntry = p_pathOfFailedEntry;
		m_exceptionThrown = p_exceptionThrown;
		if (m_exceptionThrown != null)
		{
			// Chains the wrapped exception as the cause; initCause can be called only once, so the
			// cause must not already be set.
			initCause(m_exceptionThrown);
		}
	}
	
	/**
	 * Default constructor to be used when result is not SUCCESS.
	 */
	public BatchedOperationException(String p_operationName, String p_pathOfFailedEntry, 
									 OperationResult.OperationResultType operationResultType, BridelinException p_exceptionThrown, long[] p_arrayOfCommitedObjects)
	{
		// The message is built before the fields are assigned, because this() has to be the first
		// statement.
		this(generateMessage(p_operationName, p_pathOfFailedEntry, operationResultType.toString(), p_exceptionThrown), p_arrayOfCommitedObjects);
		m_pathOfFailedEntry = p_pathOfFailedEntry;
		m_exceptionThrown = p_exceptionThrown;
		if (m_exceptionThrown != null)
		{
			initCause(m_exceptionThrown);
		}
	}
	
	/**
	 * Getter method returning array of numbers each defined for on oprration. This numbers represends
	 * amount of commited objects by each operation in time in time, when exception occured.
	 */
	public long[] getArrayOfCommitedObjects()
	{
		return m_arrayOfCommitedObjects;
	}
	
	/**
	 * Method returning number of commited objects as the sum over all operations
	 */
	public long getMaxNumberOfCommitedObjects()
	{
		// Despite the name this is the sum of all counts, e.g. {3, 5} gives 8, not 5. It throws
		// NullPointerException when the array is null.
		long l_sum=0;
		for ( long l_oneOperationCommited: this.m_arrayOfCommitedObjects )
		{
			l_sum = l_sum+l_oneOperationCommited;
		}
		return l_sum;
	}
	

	/**
	 * Following methods can be used, if result type and failed path are filled.
	 */
	public String getPathOfFailedEntry()
	{
		return m_pathOfFailedEntry;
	}
	
	public BridelinException getExceptionThrown()
	{
		return m_exceptionThrown;
	}
	

	/*************************** Private scope ****************************/
	
	long[] m_arrayOfCommitedObjects = null;
	private String m_pathOfFailedEntry;
	private BridelinException m_exceptionThrown;
	
	private static String generateMessage(String p_operationName, String p_pathOfFailedEntry, String p_resultType, BridelinException p_exceptionThrown)
	{
		String l_message = "Operation " + p_operationName + " returned unexpected result type: " + 
							p_resultType + " when processing entry " + p_pathOfFailedEntry + ". " +
							"Exception thrown: " + (p_exceptionThrown != null ? p_exceptionThrown.getClass().getName() : null);
		return l_message;
	}
	
	// version information
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/batchedProcessing/BatchedOperationException.java#4 $");
	}
}
