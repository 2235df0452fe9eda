package com.bridelin.webdav.dasl.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * FullTextSearch objects are used to execute searches against the StorageServer filesystem
 * based on file contents.  These searches are best for searching through large
 * documents and retrieveing the files that match the query.  These searches differ 
 * from DASL searches in the content that is searched.  These searches only search through 
 * file contents where as DASL searches provide a similar capability that searches through
 * metadata and does not search through the contents of a file.  To create and execute 
 * a full text search API, create a implementation of this class.
 */
public interface FullTextSearch {
	/** 
	 * Searches for files that contain the value of p_searchText.
	 * For a search to be performed with this method the entry specified by
	 * p_href must be indexed for full-text searching.
	 * 
	 * @param p_context the context to perform the search with
	 * @param p_virtualServer the virtual server that contains the value of p_href
	 * @param p_href context relative path "/folder" or context root (null or "/").
	 * @param p_depth the depth of the request search results. Allowed values for this parameter are the DEPTH_* constants
	 * @param p_searchText the text to search file contents for.
	 * @return an array of file system paths to files that contained p_searchText.
	 * @throws QuerySchemaException if the specified entry is not index for full text searching.
	 * @throws BridelinException
	 */
	public String[] performSearch(Context p_context, VirtualServer p_virtualServer, String p_href, int p_depth, String p_searchText) 
		throws BridelinException;
	
	/**
	 * Values for p_depth: entry only, direct children, or the whole subtree.
	 */
	public final static int DEPTH_0 = 0;
	public final static int DEPTH_1 = 1;
	public final static int DEPTH_INFINITY = 2;
}
