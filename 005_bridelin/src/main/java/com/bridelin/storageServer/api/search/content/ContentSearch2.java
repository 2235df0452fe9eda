package com.bridelin.storageServer.api.search.content;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * A content search returning one page of results. The configured search class must implement
 * this interface.
 */
public interface ContentSearch2 extends ContentSearch
{
	/**
	 * @param p_isDavContains true to search file content only, false to search all scopes.
	 * @param p_pageStart index of the first result returned.
	 * @param p_pageLen largest number of results returned.
	 */
	ContentSearchResult[] search(Context p_context, VirtualServer p_virtualServer, String p_entryName, int p_depth, String p_text, boolean p_isDavContains, int p_pageStart, int p_pageLen) throws BridelinException;
}
