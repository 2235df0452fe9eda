package com.bridelin.storageServer.api.search.content;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.search.content.index.SearchIndex;

/**
 * A full text search over the entries below a path.
 */
public interface ContentSearch
{
	/**
	 * Searches the entries below p_entryName, down to p_depth levels, for p_text.
	 */
	ContentSearchResult[] search(Context p_context, VirtualServer p_virtualServer, String p_entryName, int p_depth, String p_text) throws BridelinException;

	/**
	 * @return the index this search runs against, or null if it has none.
	 */
	SearchIndex getSearchIndex();
}
