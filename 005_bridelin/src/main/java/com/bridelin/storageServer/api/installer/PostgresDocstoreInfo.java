package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.CanGenerateJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsDriverClassName;

/**
 * A document store on PostgreSQL.
 */
public interface PostgresDocstoreInfo extends DocstoreInfo, CanGenerateJDBCURL, NeedsJDBCURL, NeedsDriverClassName
{
}
