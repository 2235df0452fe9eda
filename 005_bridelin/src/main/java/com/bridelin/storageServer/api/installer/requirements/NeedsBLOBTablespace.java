/*
 * Exposes a single observable string holding the BLOB tablespace setting.
 */
package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

public interface NeedsBLOBTablespace
{
	ObservableString getBLOBTablespace();
}
