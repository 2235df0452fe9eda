package com.bridelin.storageServer.api.search.content.index;

/**
 * An entry to be added to, updated in or removed from the search index.
 */
public interface IndexEntry
{
	/**
	 * The full path and the virtual server name together say which entry the index request is for.
	 */
	String getFullPath();

	String getVirtualServerName();
}
