package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.CanGenerateJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsDriverClassName;

/**
 * The global schema on PostgreSQL.
 */
public interface PostgresGlobalSchemaInfo extends GlobalSchemaInfo, CanGenerateJDBCURL, NeedsJDBCURL, NeedsDriverClassName
{
}
