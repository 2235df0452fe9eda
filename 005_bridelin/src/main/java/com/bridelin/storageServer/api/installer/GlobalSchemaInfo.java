package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.ObservableString;

/**
 * The global schema, which holds the settings shared by all document stores.
 */
public interface GlobalSchemaInfo extends DatabaseInfo
{
	/** Name of the virtual server created at install time. */
	public ObservableString getDefaultVirtualServerName();
}
