/*
 * Holds the admin server settings the installer collects as observable values. Each value gets a
 * default when the object is built, and its getter returns that same instance, so a change made
 * through one getter is seen by every other holder of the value.
 */
package com.bridelin.installer;

import com.bridelin.common.api.ObservableInteger;
import com.bridelin.common.api.ObservableString;
import com.bridelin.installer.util.BridelinPropertiesFile;
import com.bridelin.storageServer.api.installer.AdminServerInfo;
import com.bridelin.storageServer.api.installer.InstallModel;

public class AdminServerInfoImpl implements AdminServerInfo
{
	public AdminServerInfoImpl( InstallModel p_parent )
	{
		m_parent = p_parent;
	}

	public ObservableString getServerGroup() { return( m_serverGroup ); };
	public ObservableString getServerIPAddress() { return( m_serverIPAddress ); }
	public ObservableString getServerNetmask() { return( m_serverNetmask ); }
	public ObservableInteger getServerLockPortNumber() { return( m_serverLockPort ); }
	public ObservableInteger getServerInternalAdminPort() { return( m_serverInternalPort ); }

	private ObservableString m_serverGroup = new ObservableString( "default" );
	private ObservableString m_serverIPAddress = new ObservableString( "127.0.0.1" );
	private ObservableString m_serverNetmask = new ObservableString( "255.255.255.255" );
	private ObservableInteger m_serverLockPort = new ObservableInteger( BridelinPropertiesFile.DEFAULT_SERVER_LOCK_PORT_NUMBER );
	private ObservableInteger m_serverInternalPort = new ObservableInteger( -1 );

	private InstallModel m_parent;
}
