package com.bridelin.storageServer.search.content.operations;

import com.bridelin.common.InternalException;
import com.bridelin.storageServer.search.content.IndexSearcherWrapper;

import java.io.IOException;

/**
 * 
 * Interface that defines a class who can perform an operation to return something based on an IndexSearcher wrapper object
 *
 * @param <ReturnType> the return type for the operation
 */
public interface LuceneDriverSearchOperation <ReturnType>{
	
	/**
	 * Field names shared by every operation that reads or queries the index. Changing a value
	 * stops matching entries that are already indexed under the old name.
	 */
	public static final String PATH_KEY = "filename";
	public static final String VIRTUAL_SERVER_KEY = "vs";
	public static final String DIR_KEY = "directory";
	public static final String ACE_KEY = "ace";
	public static final String BODY_KEY = "body";
	public static final String CONTENT_STATUS_KEY = "contentstatus";
	public static final String MD5_KEY = "md5";
	public static final String DATE_INDEXED_KEY = "dateindexed";
	public static final String ENTRYNAME_KEY = "entryname";
	public static final String TAGS_KEY = "tags";
	public static final String PROPERTY_VALUES_KEY = "propertyValues";

	/**
	 * p_searcher may be null; each implementation here returns an empty or zero result in that
	 * case.
	 */
	public ReturnType searchOperation(IndexSearcherWrapper p_searcher) throws IOException, InternalException;
	
}
