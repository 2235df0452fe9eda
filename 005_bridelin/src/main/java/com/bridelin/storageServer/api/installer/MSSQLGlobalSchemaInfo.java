package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsDriverClassName;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardFilegroups;
import com.bridelin.storageServer.api.installer.requirements.NeedsDatabaseOwnerInfo;

/**
 * The global schema on Microsoft SQL Server.
 */
public interface MSSQLGlobalSchemaInfo extends GlobalSchemaInfo, NeedsJDBCURL, NeedsDriverClassName, NeedsStandardFilegroups, NeedsDatabaseOwnerInfo
{
}
