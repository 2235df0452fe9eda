package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.installer.util.BridelinPropertiesFile;
import com.bridelin.storageServer.api.installer.AdminServerInfo;

public class AdminServerInfoImpl implements AdminServerInfo
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/installer/engine/AdminServerInfoImpl.java#9 $");
	}

	public AdminServerInfoImpl()
	{
	}

	public ObservableString getServerGroup()
	{
		return m_serverGroup;
	}

	public ObservableString getServerIPAddress()
	{
		return m_serverIPAddress;
	}

	public ObservableInteger getServerInternalAdminPort()
	{
		return m_serverInternalPort;
	}

	public ObservableString getServerNetmask()
	{
		return m_serverNetmask;
	}

	/**
	 * Backed by the field m_serverLockFile, which holds the lock port number rather than a file.
	 */
	public ObservableInteger getServerLockPortNumber()
	{
		return m_serverLockFile;
	}

	private ObservableString m_serverGroup = new ObservableString("default");
	private ObservableString m_serverIPAddress = new ObservableString("127.0.0.1");
	private ObservableString m_serverNetmask = new ObservableString("255.255.255.255");
	private ObservableInteger m_serverLockFile = new ObservableInteger(BridelinPropertiesFile.DEFAULT_SERVER_LOCK_PORT_NUMBER);
	private ObservableInteger m_serverInternalPort = new ObservableInteger(-1);
}
