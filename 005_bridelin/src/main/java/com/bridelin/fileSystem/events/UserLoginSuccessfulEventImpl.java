/*
 * Describes a successful login and keeps a live reference to the UserBase rather than a snapshot.
 * Alongside the user, it holds the web application module, servlet context config, virtual server,
 * client IP address and an audit flag, all passed to the constructor. getUsername queries the user
 * object on each call.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.UserLoginSuccessfulEvent;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;

public class UserLoginSuccessfulEventImpl extends BridelinEvent implements UserLoginSuccessfulEvent
{
	private UserBase m_user;
	private VirtualServer m_vServer;
	
	public UserLoginSuccessfulEventImpl(UserBase p_user, 
			WebApplicationModule p_appModule, ServletContextConfigData p_configData,
			VirtualServer p_vServer,
			String p_ipAddress, boolean p_auditThisLogin)
	{
		// The logged-in user is also the acting principal, and a null p_user fails here with a
		// NullPointerException.
		super(p_user.getPrincipalID());
		m_user = p_user;
		m_vServer = p_vServer;
		m_webApplicationModule = p_appModule;
		m_configData = p_configData;
		m_ipAddress = p_ipAddress;
		m_loginShouldBeAudited = p_auditThisLogin;
	}

	@Override
	public UserBase getUser()
	{
		return m_user;
	}

	/**
	 * Reads the ID from the live user object each time, so it can throw BridelinException and
	 * reflects any change made after the event was built.
	 */
	@Override
	public String getUsername() throws BridelinException
	{
		return m_user.getID();
	}

	@Override
	public VirtualServer getVirtualServer()
	{
		return m_vServer;
	}
	
	public WebApplicationModule getWebApplicationModule()
	{
		return m_webApplicationModule;
	}
	
	public ServletContextConfigData getServletContextConfigData()
	{
		return m_configData;
	}
	
	@Override
	public String getIpAddress()
	{
		return m_ipAddress;
	}
	
	@Override
	public boolean getLoginShouldBeAudited()
	{
		return m_loginShouldBeAudited;
	}
	
	
	/**
	 * Field initialisers run before the constructor body, so these null defaults are always
	 * overwritten by the constructor's assignments.
	 */
	private WebApplicationModule m_webApplicationModule = null;
	private ServletContextConfigData m_configData = null;
	private String m_ipAddress;
	/**
	 * Passed in by the caller, so whether the login gets audited is decided outside this event.
	 */
	private boolean m_loginShouldBeAudited;
	
	static 
	{ 
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/UserLoginSuccessfulEventImpl.java#18 $"); 
	}
}
