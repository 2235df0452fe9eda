/*
 * Exposes observable strings for the table filegroup and the index filegroup.
 */
package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

public interface NeedsStandardFilegroups
{
	ObservableString getTableFilegroup();
	ObservableString getIndexFilegroup();
}
