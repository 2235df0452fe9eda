package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.ObservableString;

/**
 * A document store schema; it belongs to the global schema it is registered in.
 */
public interface DocstoreInfo extends DatabaseInfo
{
	public ObservableString getDocstoreName();

	/**
	 * A document store must not share this global schema's database schema.
	 */
	public GlobalSchemaInfo getGlobalSchemaInfo();
}
