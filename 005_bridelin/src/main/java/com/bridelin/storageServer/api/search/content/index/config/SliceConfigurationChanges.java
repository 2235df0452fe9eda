package com.bridelin.storageServer.api.search.content.index.config;

import com.bridelin.storageServer.admin.api.ServerGroup;

/**
 * The new parameter values for an existing index slice.
 */
public interface SliceConfigurationChanges
{
	/**
	 * The name the slice is to have after the change.
	 */
	String getName();

	boolean isDefault();

	int getMergeFactor();

	int getMemoryDivisor();

	/**
	 * The server group that is to manage the slice.
	 */
	ServerGroup getManagingServerGroup();

	String getLocation();
}
