/*
 * Wraps a private group in a user-shaped principal so that code expecting a user can work with the
 * group. Callers obtain instances through getPrivateGroupUser, which calls the private
 * constructor. The constructor fills the UserBase fields from the group and from server defaults,
 * then accepts only a PrivateGroup whose owner ID is set. Read-only user accessors fall through to
 * UserBase. Most user-specific getters and every setter throw WFSSecurityException, while
 * getMembers answers from the wrapped group.
 */
package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.AuthenticationException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Group;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrivateGroup;
import com.bridelin.security.api.Property;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.api.ServletUtil;

import java.sql.Timestamp;
import java.text.DateFormat;

/**	
 *	A hybrid object which behaves like a private group but calls itself a user.
 *	
 */
public class PrivateGroupUser extends UserBase implements Group
{

	/**
	 * Runs once when the class loads, recording this class's header string in ClassVersionCache.
	 */
	static
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/security/PrivateGroupUser.java,v 51.2 2007/02/02 00:00:03 devuser2 Exp $");
	}

	/**
	 * Any WFSSecurityException from the constructor, such as a group that is not private or has no
	 * owner, becomes null instead of an exception; other BridelinExceptions still propagate.
	 */
	public static PrivateGroupUser getPrivateGroupUser(Group p_group) throws BridelinException
	{	
		// A null p_group fails inside the constructor with a NullPointerException, which this
		// catch does not turn into null.
		try
		{
			return new PrivateGroupUser(p_group);
		}
		catch (WFSSecurityException l_wse)
		{
			return null;
		}
	}

	/**
	 * @undocumented
	 */
	public String getPrincipalURL(BridelinServletContext p_context) throws BridelinException
	{
		// Each "not supported" method throws a WFSSecurityException with its own tag, so the
		// caller sees which member was invoked. Callers that treat any principal as a full user
		// must be ready for these exceptions.
		throw new WFSSecurityException("PrivateGroupUser:101 - method not supported for this class.");
	}

	/**
	 * @undocumented
	 */
	public String getLocation() throws BridelinException
	{
		throw new WFSSecurityException("PrivateGroupUser:105 - method not supported for this class.");
	}

	/**
	 * @undocumented
	 */
	public byte[] getAuthenticator() throws BridelinException	
	{
		throw new WFSSecurityException("PrivateGroupUser:111 - method not supported for this class.");
	}

	/**
	 * @undocumented
	 */
	public DateFormat getDateFormat() throws BridelinException
	{
		// Pass-through overrides like this one return whatever UserBase holds. For this class,
		// those are the values the constructor passed to super.
		return super.getDateFormat();
	}

	/**
	 * @undocumented
	 */
	public String getPrincipalID()
	{
		return super.getPrincipalID();
	}
		
	/**
	 * @undocumented
	 */
	public String[] getGroupMembership() throws BridelinException
	{
		// The wrapper reports membership in no groups at all, rather than the groups the wrapped
		// private group might belong to.
		return new String[0];
	}
	
	/**
	 * @undocumented
	 */
	public String getGroupMembershipDigest() throws BridelinException
	{
		// Delegates to UserBase, which computes the digest independently of the empty array
		// returned by getGroupMembership above.
		return super.getGroupMembershipDigest();
	}

	/**
	 * @undocumented
	 */
	public String recalculateGroupMembershipDigest() throws BridelinException
	{
		return super.recalculateGroupMembershipDigest();
	}

	/**
	 * @undocumented
	 */
	public Timestamp getCreationDate()
	{
		return super.getCreationDate();
	}

	/**
	 * @undocumented
	 */
	public FileSystemDirectory getHomeDirectory(Context p_context) throws BridelinException
	{
		return super.getHomeDirectory(p_context);
	}

	/**
	 * @undocumented
	 */
	public String getHomeDirectoryName() throws BridelinException
	{
		return super.getHomeDirectoryName();
	}

	/**
	 * @undocumented
	 */
	public VirtualServer getHomeDirectoryVirtualServer() throws BridelinException
	{
		return super.getHomeDirectoryVirtualServer();
	}

	/**
	 * @undocumented
	 */
	public int getDateFormatCode() throws BridelinException
	{
		return super.getDateFormatCode();
	}

	/**
	 * @undocumented
	 */
	public String getTimezoneCode() throws BridelinException
	{
		return super.getTimezoneCode();
	}

	/**
	 * @undocumented
	 */
	public Timestamp getLastUpdateDate() throws BridelinException {
		// Throws even though the constructor supplies timestamps to UserBase, so no last-update
		// time is exposed through this type.
		throw new WFSSecurityException("PrivateGroupUser:175 - method not supported for this class.");
	}

	/**
	 * @undocumented
	 */
	public String getLanguageCode() throws BridelinException
	{
		return super.getLanguageCode();
	}

	/**
	 * @undocumented
	 */
	public String getID() throws BridelinException
	{
		return super.getID();
	}

	/**
	 * @undocumented
	 */
	public String getDisplayName() throws BridelinException
	{
		return super.getDisplayName();
	}

	/**
	 * @undocumented
	 */
	public String getEmailAddress() throws BridelinException
	{
		throw new WFSSecurityException("PrivateGroupUser:201 - method not supported for this class.");
	}

	/**
	 * @undocumented
	 */
	public String getRegisterUserToken() throws BridelinException
	{
		throw new WFSSecurityException("PrivateGroupUser:205 - method not supported for this class.");
	}


	/**
	 * @undocumented
	 */
	public boolean isRegistered() throws BridelinException
	{
		throw new WFSSecurityException("PrivateGroupUser:211 - method not supported for this class.");
	}

	/**
	 * @undocumented
	 */
	public Property[] getProperties(BridelinServletContext p_context) throws BridelinException
	{
		throw new WFSSecurityException("PrivateGroupUser:215 - method not supported for this class.");
	}

	/**
	 * @undocumented
	 */
	public void setAuthenticator(byte[] p_password) throws BridelinException
	{
		// All setters throw, so once built the wrapper cannot be changed through the user
		// interface.
		throw new WFSSecurityException("PrivateGroupUser:221 - method not supported for this class.");
	}

	/**
	 * @undocumented
	 */
	public void setID(String p_id) throws BridelinException
	{
		throw new WFSSecurityException("PrivateGroupUser:225 - method not supported for this class.");
	}

	/**
	 * @undocumented
	 */
	public void setDisplayName(String p_displayName) throws BridelinException
	{
		throw new WFSSecurityException("PrivateGroupUser:231 - method not supported for this class.");
	}
	
	/**
	 * @undocumented
	 */
	public void setHomeDirectory(String p_homeDirectoryName, VirtualServer p_homeDirectoryVirtualServer) throws BridelinException
	{
		throw new WFSSecurityException("PrivateGroupUser:253 - method not supported for this class.");
	}

	/**
	 * @undocumented
	 */
	public void setUserDateTimeFormat(int p_formatCode) throws BridelinException
	{
		throw new WFSSecurityException("PrivateGroupUser:251 - method not supported for this class.");
	}

	/**
	 * @undocumented
	 */
	public void setUserTimezoneCode( String p_timezoneCode, Context p_context ) throws BridelinException
	{
		throw new WFSSecurityException("PrivateGroupUser:255 - method not supported for this class.");
	}

	/**
	 * @undocumented
	 */
	public void setUserLanguageCode( String p_languageCode, Context p_context ) throws BridelinException
	{
		throw new WFSSecurityException("PrivateGroupUser:261 - method not supported for this class.");
	}

	/**
	 * @undocumented
	 */
	public void setEmailAddress(String p_emailAddress) throws BridelinException 
	{
		throw new WFSSecurityException("PrivateGroupUser:265 - method not supported for this class.");
	}

	/**
	 * @undocumented
	 */
	public Principal[] getContactList() throws BridelinException 
	{
		// Contacts are always empty here, and addContact and removeContact throw, so the list can
		// never grow.
		return new Principal [0];
	}

	/**
	 * @undocumented
	 */
	public void addContact(Principal p_contact) throws BridelinException 
	{
		throw new WFSSecurityException("PrivateGroupUser:281 - method not supported for this class");
	}

	/**
	 * @undocumented
	 */
	public void removeContact(Principal p_contact) throws BridelinException 
	{
		throw new WFSSecurityException("PrivateGroupUser:285 - method not supported for this class");
	}	
		
	/**
	 * @undocumented
	 */
	public int hashCode() 
	{
		// Hashing and equality use UserBase's rules on the fields set in the constructor, not the
		// wrapped group's own equals.
		return super.hashCode();
	}

	/**
	 * @undocumented
	 */
	public boolean equals(Object p_obj) 
	{
		return super.equals(p_obj);
	}

	/**
	 *	@undocumented
	 */
	public void validateAuthenticator(byte[] p_authenticator) throws AuthenticationException, WFSSecurityException 
	{
		throw new WFSSecurityException("PrivateGroupUser:301 - method not supported for this class");
	}

	/**
	 *	@undocumented
	 */
	public Principal[] getMembers() throws BridelinException 
	{
		// m_group is non-null for any instance that finished construction, because the constructor
		// throws before returning whenever it skips the assignment.
		return m_group.getMembers();
	}

	private PrivateGroupUser( Group p_group ) throws BridelinException
	{
		// The super call must come first, so the base user fields are populated even for a group
		// that is then rejected. The group's display name serves as both ID and display name.
		// Password and email are null, and the home directory is the one configured for
		// unauthenticated users. The date format code is fixed at 1, and the registration token is
		// empty.
		super( p_group.getPrincipalID(), // p_principalID
			   p_group.getDisplayName(), // p_id
			   p_group.getDisplayName(), // p_displayName
		       null, // p_password
		       null, //p_emailAddress
		       Parameters.getHomeDirForUnauthUsers(), // rootDirectory
		       Parameters.getDefaultLanguage(), // languageCode
		       new Integer(1), // dateFormatCode
		       Parameters.getDefaultTimezone(), // timezoneCode
		       "", // token for registration
			   null,
			   null,
		       ServletUtil.getGMT(),
		       ServletUtil.getGMT(), null);

	   	//Only private groups with a known owner are accepted
	   		if(p_group instanceof PrivateGroup )
	   		{ 
				// A private group without an owner ID is refused, so the wrapper always refers to
				// an owned group.
				if(((PrivateGroup)p_group).getOwnerID()==null) {
					throw new WFSSecurityException("PrivateGroupUser:301 - Can't find the owner for this PrivateGroup.");
				}

				// This assignment runs after the field initializer on the m_group declaration,
				// which Java executes right after super returns, so the null initializer cannot
				// overwrite it.
				m_group = p_group;

			}
			else
			{
				// Any Group that is not a PrivateGroup is refused, which getPrivateGroupUser turns
				// into a null return.
				throw new WFSSecurityException("PrivateGroupUser:306 - The specified Group isn't a PrivateGroup.");
			}
	}
	/**
	 * Holds the wrapped private group; getMembers is its only reader in this class.
	 */
	private Group m_group = null;

}
