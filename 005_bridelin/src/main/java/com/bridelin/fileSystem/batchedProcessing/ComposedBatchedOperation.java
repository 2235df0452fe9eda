package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.FileSystemEntry;

import java.util.List;

/**
 * This object wraps a list of operations into one BatchedFileSystemOperation, 
 * so more than one operation can be registered into an operator. 
 * 
 * @see BatchedOperationConfig
 * @see BatchedFileSystemOperation
 * @see BatchedFileSystemOperator
 *
 */
public class ComposedBatchedOperation extends BatchedFileSystemOperation 
{
	
	/**
	 * Constructor
	 * @param p_operationList this parameter is list of operations, which will be processed in order
	 * defined by List object.
	 */
	public ComposedBatchedOperation(List<BatchedFileSystemOperation> p_operationList)
		throws StorageServerContextFreeException
	{
		// Null and empty lists are rejected so that the traversal type below is always taken from
		// a real operation.
		if(p_operationList == null)
		{
			throw new StorageServerContextFreeException("Received null BatchedOperation list.");
		}
		else if(p_operationList.size() == 0)
		{
			throw new StorageServerContextFreeException("Received empty BatchedOperation list.");
		}
		
		// Test if all operations are of same traversal types 
		for(BatchedFileSystemOperation l_operation : p_operationList)
		{
			// The first operation fixes the type and every later one must match it, because the
			// operator walks the tree only once for all of them.
			if(m_traversalType == null)
			{
				m_traversalType = l_operation.getOperationTraversalType();
			}
			else if(m_traversalType != l_operation.getOperationTraversalType())
			{
				throw new StorageServerContextFreeException("Operations received in parameter have " +
															"different traversal types.");
			}
		}
		
		// The list is stored as given, not copied, so later changes by the caller affect which
		// operations run.
		m_operationList = p_operationList;
		
	}
	
	public void doOperationOnOneEntry(FileSystemEntry p_entry, TraversingDirection p_direction, Context p_context)
		throws BridelinException
	{
		// Operations run in list order on each entry; an exception stops the entries after it and
		// skips the remaining operations for that entry.
		for(int i = 0 ; i < m_operationList.size() ; i++)
		{
			m_operationList.get(i).doOperationOnOneEntry(p_entry, p_direction, p_context);
		}	
	}

	public BatchedFileSystemOperator.TraversalType getOperationTraversalType()
	{
		return m_traversalType;
	}

	/**
	 * Private members
	 */
	private List<BatchedFileSystemOperation> m_operationList = null;
	private BatchedFileSystemOperator.TraversalType m_traversalType = null;
	
	
	// version information
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/batchedProcessing/ComposedBatchedOperation.java#6 $");
	}	
	
}
