/*
 * Extends DocstoreInfo with an observable docstore ID, a connection-based check that may throw
 * BridelinException, and a count of document stores.
 */
package com.bridelin.installer.databases;

public interface DocstoreSchemaInfoInternal extends com.bridelin.storageServer.api.installer.DocstoreInfo
{
	public com.bridelin.common.api.ObservableString getDocstoreId();
	public void confirmDocstoreIsNotUsingGlobalSchema(java.sql.Connection p_dbcon) throws com.bridelin.common.api.BridelinException;
	public int getNumberOfDocumentStores() throws com.bridelin.common.api.BridelinException;
}
