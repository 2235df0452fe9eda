/*
 * Exposes observable strings for the database owner's username and password.
 */
package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

public interface NeedsDatabaseOwnerInfo
{
	ObservableString getDatabaseOwnerUsername();
	ObservableString getDatabaseOwnerPassword();
}
