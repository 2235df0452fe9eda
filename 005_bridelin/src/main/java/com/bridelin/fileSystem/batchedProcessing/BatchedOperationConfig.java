package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.fileSystem.StorageServerContextFreeException;
import com.bridelin.storageServer.api.Parameters;

/**
 * This class is used for easy configuration of BatchedFileSystemOperator instances.
 * It holds all configuration parameters with setters, so the corresponding instances 
 * of BatchedFileSystemOperator class can be configured in their constructors. This 
 * class is not thread-safe and thus its instances should not be passed between threads.
 */
public class BatchedOperationConfig
{
	/** 
	 * Constructor instantiates new instance for specified operation with given setting,
	 * infinite depth and the configured big operations batch size.
	 */
	public BatchedOperationConfig ( BatchedFileSystemOperation p_operation,
			 						BatchedFileSystemOperator.CommitPolicy p_commitPolicy,
			 						BatchedFileSystemOperator.TargetEntryType p_targetEntryType )
	{
		 // Depth defaults to infinity and the batch size to the configured big-operations value,
		 // read each time an instance is built.
		 this(p_operation, p_commitPolicy, p_targetEntryType, 
				 BatchedFileSystemOperator.Depth.DEPTH_INFINITY, Parameters.getBigOperationsBatchSize());
	}

	/** 
	 * Constructor instantiates new instance for specified operation with given setting.
	 * The traversal type is taken from the operation.
	 */
	public BatchedOperationConfig (	BatchedFileSystemOperation p_operation,
									BatchedFileSystemOperator.CommitPolicy p_commitPolicy,
									BatchedFileSystemOperator.TargetEntryType p_targetEntryType,
									BatchedFileSystemOperator.Depth p_depth,
									long p_batchSize )
	{
		m_operation = p_operation;
		// The traversal type is fixed here from the operation; replacing the operation later is
		// not possible, so the two cannot drift apart.
		m_traversal = p_operation.getOperationTraversalType();
        m_commitPolicy = p_commitPolicy;
        m_targetEntryType = p_targetEntryType;
        m_batchSize = p_batchSize;
        m_depth = p_depth;
	}	
	
	/**
	 * Setup filter interface
	 * 
	 * @exception StorageServerContextFreeException is thrown during run of method if illegal filter is getting 
	 */
	public void setFilter(BatchOperationFilter p_filter) throws StorageServerContextFreeException
	{
		// The target entry type must be set before this call, since the filter is checked against
		// it; a null filter fails with a NullPointerException instead.
		if (p_filter.canUseFilterFor(m_targetEntryType) == false)
		{
			StorageServerContextFreeException l_ex = new StorageServerContextFreeException( 
					"Attempt to set filter " + p_filter.getClass().getName() + " to a BatchedFileSystemOperator instance "
					+ this.getClass().getName() + " which cannot use this filter" );
			throw l_ex;
		}
		m_filter = p_filter;
	}

	/**
	 * get filter interface
	 */
	public BatchOperationFilter getFilter()
	{
		return m_filter;
	}
	
	/**
	 * get 'operation' instance
	 */
	public BatchedFileSystemOperation getOperation()
	{
		return m_operation;
	}
	
	/**
	 * get 'm_commitPolicy' instance
	 */
	public BatchedFileSystemOperator.CommitPolicy getCommitPolicy()
	{
		return m_commitPolicy;
	}
	
	/**
	 * get 'm_targetEntryType' instance
	 */
	public BatchedFileSystemOperator.TargetEntryType getTargetEntryType()
	{
		return m_targetEntryType;
	}
	
	/**
	 * get 'm_batchSize' instance
	 */
	public long getBatchSize()
	{
		return m_batchSize;
	}
	
	/**
	 * get 'm_traversal' instance
	 */
	public BatchedFileSystemOperator.TraversalType getTraversalType()
	{
		return m_traversal;
	}

	/**
	 * get 'depth' instance
	 */
	public BatchedFileSystemOperator.Depth getDepth()
	{
		return m_depth;
	}
	
	/**
	 * following methods are used to set/read timeout in seconds
	 */
	public void setTimeoutInSeconds(int p_timeoutInSeconds)
	{
		// Zero is the default when never set.
		m_timeoutInSeconds = p_timeoutInSeconds;
	}
	public int getTimeoutInSeconds()
	{
		return m_timeoutInSeconds;
	}
	
	/**
	 * Following method disables checks of directory tree modifications during operating
	 * directory tree. This means that if tree is modified while operating, bo.doOperationOnOneEntry() might 
	 * be invoked with entries, which were already deleted/moved in the meantime.
	 */
	public void ignoreDirectoryTreeChanges()
	{
		// One-way switch: once set it cannot be cleared on the same instance.
		m_ignoreDirectoryTreeChanges = true;
	}
	public boolean shouldIgnoreDirectoryTreeChanges()
	{
		return m_ignoreDirectoryTreeChanges;
	}

	
	/**
	 * Following method makes job to skip at the start to skip specified number of entries from the beginning
	 * of tree traversing. Default value of this parameter is 0.
	 */
	public void setNumberOfEntriesToSkip(long p_skipEntriesNumber)
	{
		// Zero, the default, means processing starts from the first entry of the traversal.
		m_skipEntriesNumber = p_skipEntriesNumber;
	}
	public long getNumberOfEntriesToSkip()
	{
		return m_skipEntriesNumber;
	}
	

	
	
	/** usual getters and setters modifiers **/
	private BatchedFileSystemOperator.CommitPolicy m_commitPolicy = null;
	private BatchedFileSystemOperator.TargetEntryType m_targetEntryType = null;
	private BatchedFileSystemOperation m_operation = null;
	private BatchedFileSystemOperator.Depth m_depth = null;
	private long m_batchSize = 0;
	private BatchOperationFilter m_filter = null;
	private BatchedFileSystemOperator.TraversalType m_traversal = null;
	private int m_timeoutInSeconds = 0;
	private boolean m_ignoreDirectoryTreeChanges = false;
	private long m_skipEntriesNumber = 0;
	
	// version information
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/batchedProcessing/BatchedOperationConfig.java#8 $");
	}
}
