/*
 * Exposes one observable string through which the driver class name is set.
 */
package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

public interface NeedsDriverClassName
{
	public ObservableString getSettableDriverClassName();
}
