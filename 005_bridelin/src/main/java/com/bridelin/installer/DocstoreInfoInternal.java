/*
 * DatabaseInfoImpl casts to this type before install, upgrade and schema-in-use checks, and calls
 * confirmDocstoreIsNotUsingGlobalSchema first.
 */
package com.bridelin.installer;

import com.bridelin.common.api.ObservableString;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.api.installer.DocstoreInfo;

public interface DocstoreInfoInternal
	extends DocstoreInfo
{
	ObservableString getDocstoreId();
	public void confirmDocstoreIsNotUsingGlobalSchema()
		throws BridelinException;
	public int getNumberOfDocumentStores()
		throws BridelinException;
}
