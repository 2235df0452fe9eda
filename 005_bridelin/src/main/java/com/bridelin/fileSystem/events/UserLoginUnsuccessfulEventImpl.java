/*
 * Describes a failed login. It has no user object and no principal, only the username string,
 * virtual server, client IP address and an audit flag, all supplied to the constructor. The base
 * event still records the time of construction.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.UserLoginUnsuccessfulEvent;

public class UserLoginUnsuccessfulEventImpl extends BridelinEvent implements UserLoginUnsuccessfulEvent
{
	/**
	 * Kept as the plain string given to the constructor; no user lookup is made.
	 */
	private String m_username;
	private VirtualServer m_vServer;
	private String m_ipAddress;
	private boolean m_loginShouldBeAudited;
	
	public UserLoginUnsuccessfulEventImpl(String p_username,
			VirtualServer p_vServer,
			String p_ipAddress, boolean p_auditThisLogin) 
	{
		// NOTE: the userPrincipalID is null in this case because
		//       no principal is known for a failed login
		super(null);
		// Constructor arguments are stored without null checks, so getters may return null.
		m_username = p_username;
		m_vServer = p_vServer;
		m_ipAddress = p_ipAddress;
		m_loginShouldBeAudited = p_auditThisLogin;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.UserLoginUnsuccessfulEvent#getUserName()
	 */
	@Override
	public String getUserName() 
	{
		return m_username;
	}

	/* (non-Javadoc)
	 * @see com.bridelin.storageServer.api.UserLoginUnsuccessfulEvent#getVirtualServer()
	 */
	@Override
	public VirtualServer getVirtualServer()
	{
		return m_vServer;
	}
	

	@Override
	public String getIpAddress()
	{
		return m_ipAddress;
	}
	
	/**
	 * Returns the flag given at construction, letting the caller decide whether this failure is
	 * audited.
	 */
	public boolean getLoginShouldBeAudited()
	{
		return m_loginShouldBeAudited;
	}
	
	
	static 
	{ 
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/UserLoginUnsuccessfulEventImpl.java#14 $"); 
	}
}
