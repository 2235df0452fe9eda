package com.bridelin.storageServer.api.search.content;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

/**
 * A content search that can be restricted to parts of an entry.
 */
public interface ContentSearch3 extends ContentSearch2
{
	/**
	 * The parts of an entry a search looks in.
	 */
	public static enum SCOPE
	{
		/**
		 * Against ContentSearch2, FILE_CONTENT alone matches p_isDavContains true and ALL matches
		 * false. The array may hold several scopes at once.
		 */
		ALL,
		FILE_CONTENT,
		FILE_NAME,
		TAGS,
		PROPERTY_VALUES
	}

	/**
	 * @param p_scope the parts of the entries to search.
	 * @param p_pageStart index of the first result returned.
	 * @param p_pageLen largest number of results returned.
	 */
	ContentSearchResult[] search(Context p_context, VirtualServer p_virtualServer, String p_entryName, int p_depth, String p_text, SCOPE[] p_scope, int p_pageStart, int p_pageLen) throws BridelinException;
}
