package com.bridelin.fileSystem.batchedProcessing;

import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.Context;

import java.util.List;

/**
 * Filters the children returned by a block search; BatchedOperationConfig.setFilter accepts an
 * implementation only when canUseFilterFor returns true for the configured target entry type.
 */
public interface BatchOperationFilter
{
	/**
	 * Interface for blockSearch filter - class which filters resources from list of children
	 * in directory based on some attribute
	 */
	
	
	/**
	 * Special initialization of filter which has to be done before using it with focus on searching 
	 * @exception BridelinException is thrown if some exception occurs during initialization of filter
	 */
	public void initializeFilter() throws BridelinException;
	
	/**
	 * applies filter to set of output entries from blocks search
	 * returned list can be subset of entries from param1 or result of another process
	 * @param p_entries - list of directory entries which are returned by Bridelin filesystem block search as output
	 * @param p_pathToOperatedEntry - related to parameter p_entries, should enable to use interface for recursive traversing
	 * @return this method returns filtered output entries in List object 
	 * @exception BridelinException is thrown if some error occurs during filter process
	 */	
	public List<DirectoryEntry> filterEntries(List<DirectoryEntry> p_entries, String p_pathToOperatedEntry, Context p_context) throws BridelinException;
	
	
	/**
	 * Method to check whether filter implementation can be used in some specific case 
	 */
	public boolean canUseFilterFor(BatchedFileSystemOperator.TargetEntryType p_usageType);

}
