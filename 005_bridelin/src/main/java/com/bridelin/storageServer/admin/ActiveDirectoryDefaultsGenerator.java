package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.WFSSecurityException;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

/**
 *	Supplies LDAP configuration defaults for Active Directory servers.
 */
public class ActiveDirectoryDefaultsGenerator extends LdapDefaultsGenerator
{
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/ActiveDirectoryDefaultsGenerator.java#17 $");
	}
 
    /**
     * @see com.bridelin.storageServer.admin.LdapDefaultsGenerator#LdapDefaultsGenerator
     */
	public ActiveDirectoryDefaultsGenerator(String p_serverURL, String p_serverPort, boolean p_sslFlag, 
			                            String p_appUserDN, String p_appPassword) 
	throws AuthenticationException, NamingException, WFSSecurityException
	{
		// All schema lookups used below, such as m_userClassSchema and m_groupClassSchema, belong
		// to the superclass, so this constructor adds no state of its own.
		super(p_serverURL, p_serverPort, p_sslFlag, p_appUserDN, p_appPassword);
	}

   /**
     * @see com.bridelin.storageServer.admin.LdapDefaultsGenerator#getObjectClass
     */
	public String getObjectClass()
	{
		return OBJECT_CLASS;
	}

    /**
     * @see com.bridelin.storageServer.admin.LdapDefaultsGenerator#getGroupMembersAttribute
     */
	public String getGroupMembersAttribute()
	{
		// The order of GROUP_MEMBER_ATTRS is the preference order handed to whichAttributeIsBest,
		// so "members" is tried before "member".
		return whichAttributeIsBest(GROUP_MEMBER_ATTRS, m_groupClassSchema, REQUIRED);
	}

    /**
     * @see com.bridelin.storageServer.admin.LdapDefaultsGenerator#getGroupUniqueIDAttribute
     */
	public String getGroupUniqueIDAttribute()
	{
		// Groups and users share the same unique ID attribute, so changing UNIQUEID_ATTR affects
		// both at once.
		return UNIQUEID_ATTR;
	}

    /**
     * @see com.bridelin.storageServer.admin.LdapDefaultsGenerator#getGroupDisplayNameAttribute
     */
	public String getGroupDisplayNameAttribute()
	{
		return whichAttributeIsBest(GROUP_DISPLAYNAME_ATTRS, m_groupClassSchema, REQUIRED);
	}

    /**
     * @see com.bridelin.storageServer.admin.LdapDefaultsGenerator#getUserUsernameAttribute
     */
	public String getUserUsernameAttribute()
	{
		return USER_USERNAME_ATTR;
	}

    /**
     * @see com.bridelin.storageServer.admin.LdapDefaultsGenerator#getUserUniqueIDAttribute
     */
	public String getUserUniqueIDAttribute()
	{
		return UNIQUEID_ATTR;
	}

    /**
     * @see com.bridelin.storageServer.admin.LdapDefaultsGenerator#getUserDisplayNameAttribute
     */
	public String getUserDisplayNameAttribute()
	{
		return whichAttributeIsBest(USER_DISPLAYNAME_ATTRS, m_userClassSchema, REQUIRED);
	}

   /**
     * @see com.bridelin.storageServer.admin.LdapDefaultsGenerator#getUserEmailAttribute
     */
	public String getUserEmailAttribute()
	{
		// Email and memberOf are passed !REQUIRED, unlike the display name and member attributes,
		// which are passed REQUIRED.
		return whichAttributeIsBest(USER_EMAIL_ATTRS, m_userClassSchema, !REQUIRED);
	}

   /**
     * @see com.bridelin.storageServer.admin.LdapDefaultsGenerator#getUserMemberOfAttribute
     */
	public String getUserMemberOfAttribute()
	{
		return whichAttributeIsBest(USER_MEMBEROF_ATTRS, m_userClassSchema, !REQUIRED);
	}

   /**
     * @see com.bridelin.storageServer.admin.LdapDefaultsGenerator#isUserMemberOfAttributeInclusive
     */
	public boolean isUserMemberOfAttributeInclusive()
	{
		return USER_MEMBEROF_ATTR_INCLUSIVE;
	}

   /**
     * @see com.bridelin.storageServer.admin.LdapDefaultsGenerator#getSearchMode
     */    
	public String getSearchMode()
	{
		return SEARCH_MODE_DEFAULT;
	}

    /**
     * @see com.bridelin.storageServer.admin.LdapDefaultsGenerator#getLdapType
     */
	public int getLdapType()
	{
		// Fixed type code returned for this generator; callers compare it against the codes used
		// by the other LdapDefaultsGenerator subclasses.
		return 1;
	}

    /**
     * @see com.bridelin.storageServer.admin.LdapDefaultsGenerator#getUserClass
     */	
	protected String getUserClass()
	{
		// for active directory, we graciously provide the most common user classes, in order of preference -- first match wins
		for(int i = 0; i < USER_CLASSES.length; i++)
		{
			// Returns the first class in USER_CLASSES that has a schema, so a server holding both
			// "user" and "person" yields "user"; null means none exists.
			if(getClassSchema(USER_CLASSES[i]) != null)
				return USER_CLASSES[i];
		}
		
		// no user class found; no help here
		return null;
	}

    /**
     * @see com.bridelin.storageServer.admin.LdapDefaultsGenerator#getGroupClass
     */	
	protected String getGroupClass()
	{
		// for active directory, we graciously provide the most common group classes, in order of preference -- first match wins
		for(int i = 0; i < GROUP_CLASSES.length; i++)
		{
			// Same first-match rule as getUserClass, applied over GROUP_CLASSES.
			if(getClassSchema(GROUP_CLASSES[i]) != null)
				return GROUP_CLASSES[i];
		}
		
		//no group class found; no help here
		return null;
	}
	
	/* Active Directory LDAP values */
	private static String[] GROUP_CLASSES = {"group", "groupOfNames"};
	private static String[] USER_CLASSES = {"user", "person"};
	private static String OBJECT_CLASS = "objectClass";
	private static String[] GROUP_MEMBER_ATTRS = {"members", "member"};
	private static String[] GROUP_DISPLAYNAME_ATTRS = {"cn", "displayName"};
	private static String UNIQUEID_ATTR = "ObjectGUID";
	private static String[] USER_DISPLAYNAME_ATTRS = {"displayName"};
	private static String[] USER_EMAIL_ATTRS = {"mail"};
	private static String[] USER_MEMBEROF_ATTRS = {"memberOf"};
	private static String USER_USERNAME_ATTR = "sAMAccountName";
	/**
	 * Returned by isUserMemberOfAttributeInclusive.
	 */
	private static boolean USER_MEMBEROF_ATTR_INCLUSIVE = false;
	/**
	 * Returned by getSearchMode as the default search mode.
	 */
	private static String SEARCH_MODE_DEFAULT = "contains";
}
