/*
 * Snapshots a newly created user's attributes when the event is constructed. Each value is read
 * from the UserBase inside one try block, and the getters return those stored values unchanged.
 * The acting principal and creation time are kept by the base event, separately from the new
 * user's own principal ID.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.UserCreatedEvent;

public class UserCreatedEventImpl extends BridelinEvent implements UserCreatedEvent
{
	private String m_location;
	
    private String m_principalID;

	private String m_displayName;
	private String m_emailAddress;
	private String m_languageCode;
	/**
	 * Left at 0 if a read earlier in the constructor throws.
	 */
	private int m_dateFormatCode;
	private String m_userID;
	private String m_timezoneCode;
	private String m_homeDirectory;
	private VirtualServer m_homeDirectoryVirtualServer;
	private byte[] m_authenticator;

	
	/**
	 * Hands back the stored array reference, not a copy.
	 */
	@Override
	public byte[] getAuthenticator()
	{
		return this.m_authenticator;
	}

	@Override
	public int getDateFormatCode()
	{
		return this.m_dateFormatCode;
	}

	@Override
	public String getLanguageCode()
	{
		return this.m_languageCode;
	}

	@Override
	public String getTimezoneCode()
	{
		return this.m_timezoneCode;
	}

	@Override
	public String getUserDisplayName()
	{
		return this.m_displayName;
	}

	@Override
	public String getUserEmailAddress()
	{
		return this.m_emailAddress;
	}

	@Override
	public String getUserHomeDirectory()
	{
		return this.m_homeDirectory;
	}

	@Override
	public VirtualServer getUserHomeDirectoryVirtualServer()
	{
		return this.m_homeDirectoryVirtualServer;
	}

	@Override
	public String getUserID()
	{
		return this.m_userID;
	}

	@Override
	public String getUserLocation()
	{
		return this.m_location;
	}

	/**
	 * Principal of the created user, distinct from the acting principal held by the base event.
	 */
	@Override
	public String getUserPrincipalID()
	{
		return this.m_principalID;
	}

	// Constructor stuff
	public UserCreatedEventImpl(UserBase p_user, String p_userPrincipalID)
	{
		// Records the construction time and the principal that triggered the creation.
		super(p_userPrincipalID);

		// Base user obj
		this.m_principalID = p_user.getPrincipalID();

		// Set the data values
		try 
		{
			// The reads run in order, and the first BridelinException skips the rest without
			// logging. If getDisplayName throws, the display name, email, home directory, virtual
			// server, language, date format and timezone all stay null or 0.
			this.m_userID = p_user.getID();
			this.m_location = p_user.getLocation();
			this.m_authenticator = p_user.getAuthenticator();
			this.m_displayName = p_user.getDisplayName();
			this.m_emailAddress = p_user.getEmailAddress();
			this.m_homeDirectory = p_user.getHomeDirectoryName();
			this.m_homeDirectoryVirtualServer = p_user.getHomeDirectoryVirtualServer();
			this.m_languageCode = p_user.getLanguageCode();
			this.m_dateFormatCode = p_user.getDateFormatCode();
			this.m_timezoneCode = p_user.getTimezoneCode();
		} 
		catch (BridelinException l_xe) 
		{ 
			// Hopefully we can clean this up
			CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe);
		}
	}
	
	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/UserCreatedEventImpl.java#12 $"); }
}
