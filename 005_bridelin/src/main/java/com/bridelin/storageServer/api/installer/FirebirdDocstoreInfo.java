package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsDriverClassName;

/**
 * A document store on Firebird.
 */
public interface FirebirdDocstoreInfo extends DocstoreInfo, NeedsJDBCURL, NeedsDriverClassName
{
}
