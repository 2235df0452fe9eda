package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;

/**
 * Settings that identify the admin server of an installation: its server group, its address and
 * netmask, and the ports used for the server lock and internal administration.
 */
public interface AdminServerInfo
{
	public ObservableString getServerGroup();

	public ObservableString getServerIPAddress();

	/**
	 * The netmask goes with the address from getServerIPAddress.
	 */
	public ObservableString getServerNetmask();

	/**
	 * Port for the server lock; the internal admin port is separate.
	 */
	public ObservableInteger getServerLockPortNumber();

	/** The internal admin port; -1 while it is not defined. */
	public ObservableInteger getServerInternalAdminPort();
}
