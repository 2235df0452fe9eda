package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.CanGenerateJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsDriverClassName;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardTablespaces;
import com.bridelin.storageServer.api.installer.requirements.NeedsBLOBTablespace;
import com.bridelin.storageServer.api.installer.requirements.NeedsDatabaseOwnerInfo;
import com.bridelin.storageServer.api.installer.requirements.NeedsSystemPassword;

/**
 * A document store on Oracle.
 */
public interface OracleDocstoreInfo extends DocstoreInfo, CanGenerateJDBCURL, NeedsJDBCURL, NeedsDriverClassName, NeedsStandardTablespaces, NeedsBLOBTablespace, NeedsDatabaseOwnerInfo, NeedsSystemPassword
{
}
