package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.CanGenerateJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsDriverClassName;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardTablespaces;

/**
 * A document store on DB2.
 */
public interface DB2DocstoreInfo extends DocstoreInfo, CanGenerateJDBCURL, NeedsJDBCURL, NeedsDriverClassName, NeedsStandardTablespaces
{
}
