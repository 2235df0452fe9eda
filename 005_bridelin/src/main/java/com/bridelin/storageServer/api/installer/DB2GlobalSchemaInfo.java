package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.CanGenerateJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsDriverClassName;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardTablespaces;

/**
 * The global schema on DB2.
 */
public interface DB2GlobalSchemaInfo extends GlobalSchemaInfo, CanGenerateJDBCURL, NeedsJDBCURL, NeedsDriverClassName, NeedsStandardTablespaces
{
}
