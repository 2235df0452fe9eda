/*
 * Exposes observable strings for the index tablespace and the table tablespace.
 */
package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

public interface NeedsStandardTablespaces
{
	ObservableString getIndexTablespace();
	ObservableString getTableTablespace();

}
