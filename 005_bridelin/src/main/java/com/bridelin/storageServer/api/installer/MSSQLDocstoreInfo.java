package com.bridelin.storageServer.api.installer;

import com.bridelin.storageServer.api.installer.requirements.NeedsJDBCURL;
import com.bridelin.storageServer.api.installer.requirements.NeedsDriverClassName;
import com.bridelin.storageServer.api.installer.requirements.NeedsStandardFilegroups;
import com.bridelin.storageServer.api.installer.requirements.NeedsBLOBFilegroups;
import com.bridelin.storageServer.api.installer.requirements.NeedsDatabaseOwnerInfo;

/**
 * A document store on Microsoft SQL Server.
 */
public interface MSSQLDocstoreInfo extends DocstoreInfo, NeedsJDBCURL, NeedsDriverClassName, NeedsStandardFilegroups, NeedsBLOBFilegroups, NeedsDatabaseOwnerInfo
{
}
