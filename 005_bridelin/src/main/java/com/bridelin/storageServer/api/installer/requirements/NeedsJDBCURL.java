/*
 * Exposes a single observable string holding the entered JDBC URL.
 */
package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

public interface NeedsJDBCURL
{
	public ObservableString getEnteredJDBCURL();
}
