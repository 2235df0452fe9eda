package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.CanGenerateJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsDriverClassName;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardTablespaces;
import com.bridelin.storageServer.api.installer.requirements.NeedsDatabaseOwnerInfo;
import com.bridelin.storageServer.api.installer.requirements.NeedsSystemPassword;

/**
 * The global schema on Oracle.
 */
public interface OracleGlobalSchemaInfo extends GlobalSchemaInfo, CanGenerateJDBCURL, NeedsJDBCURL, NeedsDriverClassName, NeedsStandardTablespaces, NeedsDatabaseOwnerInfo, NeedsSystemPassword
{
}
