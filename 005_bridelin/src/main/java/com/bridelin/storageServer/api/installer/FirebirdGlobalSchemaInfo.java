package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsDriverClassName;

/**
 * The global schema on Firebird.
 */
public interface FirebirdGlobalSchemaInfo extends GlobalSchemaInfo, NeedsJDBCURL, NeedsDriverClassName
{
}
