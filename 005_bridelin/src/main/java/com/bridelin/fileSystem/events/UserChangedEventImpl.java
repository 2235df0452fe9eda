/*
 * Records a change to a user as before/after pairs of attributes, on top of the base event's
 * timestamp and acting principal. The "before" values come straight from constructor arguments.
 * The "after" values, apart from the contact list, are read from the UserBase while the
 * constructor runs, so they reflect the user's state at that moment. Each getter returns its
 * stored field as is, including array references, so callers see the same arrays that were passed
 * in or returned by the user.
 */
package com.bridelin.fileSystem.events;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.UserChangedEvent;

public class UserChangedEventImpl extends BridelinEvent implements UserChangedEvent
{

	/**
	 * Only the post-change location is kept; there is no before counterpart, and it stays null if
	 * reading the user ID first throws.
	 */
	private String m_location;
    private String m_principalID;

    private String m_displayNameAfter;
    private String m_emailAddressAfter;	
    private String m_languageCodeAfter;
    /**
     * Stays 0, the int default, if any read before getDateFormatCode throws.
     */
    private int m_dateFormatCodeAfter;
    private String m_userIDAfter;
    private String m_timezoneCodeAfter;
	private String m_homeDirectoryAfter;
	private VirtualServer m_homeDirectoryVirtualServerAfter;
	private byte[] m_authenticatorAfter;
	private Principal[] m_contactListAfter;

	private String m_displayNameBefore;
    private String m_emailAddressBefore;	
    private String m_languageCodeBefore;
    private int m_dateFormatCodeBefore;
    private String m_userIDBefore;
    private String m_timezoneCodeBefore;
	private String m_homeDirectoryBefore;
	private VirtualServer m_homeDirectoryVirtualServerBefore;
	private byte[] m_authenticatorBefore;
	private Principal[] m_contactListBefore;



	/**
	 * Returns the stored array itself, not a copy, so mutating it alters what later callers of
	 * this event see.
	 */
	@Override
	public byte[] getAuthenticatorAfter()
	{
		return m_authenticatorAfter;
	}

	@Override
	public byte[] getAuthenticatorBefore()
	{
		return m_authenticatorBefore;
	}

	@Override
	public Principal[] getContactListAfter()
	{
		return m_contactListAfter;
	}

	@Override
	public Principal[] getContactListBefore()
	{
		return m_contactListBefore;
	}

	@Override
	public int getDateFormatCodeAfter()
	{
		return m_dateFormatCodeAfter;
	}

	@Override
	public int getDateFormatCodeBefore()
	{
		return m_dateFormatCodeBefore;
	}

	@Override
	public String getLanguageCodeAfter()
	{
		return m_languageCodeAfter;
	}

	@Override
	public String getLanguageCodeBefore()
	{
		return m_languageCodeBefore;
	}

	@Override
	public String getTimezoneCodeAfter()
	{
		return m_timezoneCodeAfter;
	}

	@Override
	public String getTimezoneCodeBefore()
	{
		return m_timezoneCodeBefore;
	}

	@Override
	public String getUserDisplayNameAfter()
	{
		return m_displayNameAfter;
	}

	@Override
	public String getUserDisplayNameBefore()
	{
		return m_displayNameBefore;
	}

	@Override
	public String getUserEmailAddressAfter()
	{
		return m_emailAddressAfter;
	}

	@Override
	public String getUserEmailAddressBefore()
	{
		return m_emailAddressBefore;
	}

	@Override
	public String getUserHomeDirectoryAfter()
	{
		return m_homeDirectoryAfter;
	}

	@Override
	public String getUserHomeDirectoryBefore()
	{
		return m_homeDirectoryBefore;
	}

	@Override
	public VirtualServer getUserHomeDirectoryVirtualServerAfter()
	{
		return m_homeDirectoryVirtualServerAfter;
	}

	@Override
	public VirtualServer getUserHomeDirectoryVirtualServerBefore()
	{
		return m_homeDirectoryVirtualServerBefore;
	}

	@Override
	public String getUserIDAfter()
	{
		return m_userIDAfter;
	}

	@Override
	public String getUserIDBefore()
	{
		return m_userIDBefore;
	}

	/**
	 * Reflects the user's location after the change, read in the constructor.
	 */
	@Override
	public String getUserLocation()
	{
		return m_location;
	}

	/**
	 * Identifies the user who was changed, unlike getEventUserPrincipalID, which returns the
	 * principal passed to the constructor as the one behind the event.
	 */
	@Override
	public String getUserPrincipalID()
	{
		return m_principalID;
	}

	// Constructor stuff
	public UserChangedEventImpl(UserBase p_user, 
			String p_userIDBefore, byte[] p_authenticatorBefore, String p_displayNameBefore, String p_emailAddressBefore, String p_homeDirectoryBefore, VirtualServer p_homeDirectoryVirtualServerBefore, String p_languageCodeBefore, int p_dateFormatCodeBefore, String p_timezoneCodeBefore, Principal[] p_contactListBefore, 
			Principal[] p_contactListAfter, String p_userPrincipalID)
	{
		// The base constructor stamps the current time and stores the acting principal, which need
		// not be the changed user.
		super(p_userPrincipalID);

		// Base user obj
		this.m_principalID = p_user.getPrincipalID();

		// We need to know what we changed from
		this.m_userIDBefore = p_userIDBefore;
		// Arrays are stored by reference, with no defensive copy.
		this.m_authenticatorBefore = p_authenticatorBefore;
		this.m_displayNameBefore = p_displayNameBefore;
		this.m_emailAddressBefore = p_emailAddressBefore;
		this.m_homeDirectoryBefore = p_homeDirectoryBefore;
		this.m_homeDirectoryVirtualServerBefore = p_homeDirectoryVirtualServerBefore;
		this.m_languageCodeBefore = p_languageCodeBefore;
		this.m_dateFormatCodeBefore = p_dateFormatCodeBefore;
		this.m_timezoneCodeBefore = p_timezoneCodeBefore;
		this.m_contactListBefore = p_contactListBefore;


		// Set the data values
		try 
		{
			// If any getter throws BridelinException, the remaining after-fields keep their
			// defaults (null or 0) and the failure is swallowed without logging. For example, if
			// getLanguageCode throws, the language, date format, timezone and contact list
			// after-values all stay unset.
			this.m_userIDAfter = p_user.getID();
			this.m_location = p_user.getLocation();
			this.m_authenticatorAfter = p_user.getAuthenticator();
			this.m_displayNameAfter = p_user.getDisplayName();
			this.m_emailAddressAfter = p_user.getEmailAddress();
			this.m_homeDirectoryAfter = p_user.getHomeDirectoryName();
			this.m_homeDirectoryVirtualServerAfter = p_user.getHomeDirectoryVirtualServer();
			this.m_languageCodeAfter = p_user.getLanguageCode();
			this.m_dateFormatCodeAfter = p_user.getDateFormatCode();
			this.m_timezoneCodeAfter = p_user.getTimezoneCode();
			// Although this is a plain argument, it is assigned inside the try, so it is set only
			// when every user read above succeeds.
			this.m_contactListAfter = p_contactListAfter;
		} 
		catch (BridelinException l_xe) 
		{ 
			// Hopefully we can clean this up
			CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_xe);
		}
	}

	static 
	{ 
		// Runs once, when the class is initialised, to register this class's version string.
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/events/UserChangedEventImpl.java#13 $"); 
	}
}
