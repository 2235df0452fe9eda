/*
 * Holds a deleted user's attributes, all supplied as constructor arguments rather than read from a
 * UserBase. No user object is queried, so no exception handling is needed and every field is set
 * exactly as given. The getters return the stored values unchanged, and the base event adds the
 * construction time and the acting principal.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.UserDeletedEvent;

public class UserDeletedEventImpl extends BridelinEvent implements UserDeletedEvent
{	
	/**
	 * Never assigned by the constructor, so getUserLocation always returns null.
	 */
	private String m_location;
	
    private String m_principalID;

	private String m_displayName;
	private String m_emailAddress;
	private String m_languageCode;
	private int m_dateFormatCode;
	private String m_userID;
	private String m_timezoneCode;
	private String m_homeDirectory;
	private VirtualServer m_homeDirectoryVirtualServer;
	private byte[] m_authenticator;

	
	/**
	 * Principal of the deleted user, passed as p_principalID, not the acting principal held by the
	 * base event.
	 */
	@Override
	public String getUserPrincipalID()
	{
		return this.m_principalID;
	}

	@Override
	public String getUserID()
	{
		return this.m_userID;
	}

	/**
	 * Always null, since m_location has no assignment.
	 */
	@Override
	public String getUserLocation()
	{
		return this.m_location;
	}

	@Override
	public String getUserDisplayName()
	{
		return this.m_displayName;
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
	public String getUserEmailAddress()
	{
		return this.m_emailAddress;
	}

	@Override
	public String getLanguageCode()
	{
		return this.m_languageCode;
	}

	@Override
	public int getDateFormatCode()
	{
		return this.m_dateFormatCode;
	}

	@Override
	public String getTimezoneCode()
	{
		return this.m_timezoneCode;
	}

	/**
	 * Returns the array reference that was passed in, not a copy.
	 */
	@Override
	public byte[] getAuthenticator()
	{
		return this.m_authenticator;
	}

	// Constructor stuff
	public UserDeletedEventImpl(String p_principalID, 
			String p_userID, byte[] p_authenticator, String p_displayName, String p_emailAddress, 
			String p_homeDirectory, VirtualServer p_homeDirectoryVirtualServer, String  p_languageCode, 
			int p_dateFormatCode, String p_timezoneCode, Principal[] p_contactList, 
            String p_userPrincipalID)
	{
		// Stamps the current time and stores the principal responsible for the deletion.
		super(p_userPrincipalID);

		// Base user obj stuff
		this.m_principalID = p_principalID;

		// Set the data values
		this.m_userID = p_userID;
		// Stored by reference, so later changes to the caller's array show through this event.
		this.m_authenticator = p_authenticator;
		this.m_displayName = p_displayName;
		this.m_emailAddress = p_emailAddress;
		this.m_homeDirectory = p_homeDirectory;
		this.m_homeDirectoryVirtualServer = p_homeDirectoryVirtualServer;
		this.m_languageCode = p_languageCode;
		this.m_dateFormatCode = p_dateFormatCode;
		this.m_timezoneCode = p_timezoneCode;
	}

	static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/UserDeletedEventImpl.java#11 $"); }
	
}
