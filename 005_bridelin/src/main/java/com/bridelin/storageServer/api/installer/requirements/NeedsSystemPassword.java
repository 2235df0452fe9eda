package com.bridelin.storageServer.api.installer.requirements;

import com.bridelin.common.api.ObservableString;

/**
 * Implemented by installer objects that need the system password supplied by the user.
 */
public interface NeedsSystemPassword
	{
	/**
	 * Returns the holder for the system password. The caller should invoke {@link ObservableString#setValue(String)} with
	 * the password that the user has entered.
	 * @return the password holder
	 */
	public ObservableString getSystemPassword();

	}
