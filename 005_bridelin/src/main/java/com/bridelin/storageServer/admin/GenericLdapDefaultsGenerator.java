package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.security.api.WFSSecurityException;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;

public class GenericLdapDefaultsGenerator extends LdapDefaultsGenerator 
{
    public GenericLdapDefaultsGenerator (String p_serverURL, String p_serverPort, boolean p_sslFlag, String p_appUserDN, String p_appPassword) 
        throws AuthenticationException, NamingException, WFSSecurityException 
    {
        super(p_serverURL, p_serverPort, p_sslFlag, p_appUserDN, p_appPassword);        
    }

    /**
     * @return the first of USER_CLASSES that has a schema on the server,
     * or null if none are found
     */
    @Override
    protected String getUserClass()
    {
        // Array order is the priority: the first class found in the server schema wins, so
        // "person" is picked over "user" when both exist.
        for (int i = 0; i < USER_CLASSES.length; i++) 
        {
            if (getClassSchema(USER_CLASSES[i]) != null) 
            {
                return USER_CLASSES[i];
            }
        }
        return null;
    }

    /**
     * @return the first of GROUP_CLASSES that has a schema on the server,
     * or null if none are found
     */
    @Override
    protected String getGroupClass() 
    {
        // "group" is tried before "groupOfUniqueNames" and "groupOfNames"; reordering
        // GROUP_CLASSES changes which class is chosen when several are defined.
        for (int i = 0; i < GROUP_CLASSES.length; i++) 
        {
            if (getClassSchema(GROUP_CLASSES[i]) != null) 
            {
                return GROUP_CLASSES[i];
            }
        }
        return null;
    }

   
    /**
     * Note: objectClass name is case insensitive in ldap
     */
    @Override
    public String getObjectClass() 
    {
        return OBJECT_CLASS;
    }

   

    @Override
    public String getGroupMembersAttribute() 
    {
        return whichAttributeIsBest(GROUP_MEMBER_ATTRS, m_groupClassSchema, REQUIRED);
    }

    @Override
    public String getGroupUniqueIDAttribute() 
    {
        return UNIQUEID_ATTR;
    }

    @Override
    public String getGroupDisplayNameAttribute() 
    {
        return whichAttributeIsBest(GROUP_DISPLAYNAME_ATTRS, m_groupClassSchema, REQUIRED);
    }

    @Override
    public String getUserUsernameAttribute() 
    {
        return whichAttributeIsBest(USER_USERNAME_ATTRS, m_userClassSchema, REQUIRED);
    }

    @Override
    public String getUserUniqueIDAttribute() 
    {
        return UNIQUEID_ATTR;
    }

    @Override
    public String getUserDisplayNameAttribute() 
    {
        return whichAttributeIsBest(USER_DISPLAYNAME_ATTRS, m_userClassSchema, REQUIRED);
    }

    @Override
    public String getUserEmailAttribute() 
    {
        // Email is optional, so a user class with no "mail" attribute does not stop the defaults
        // from being produced.
        return whichAttributeIsBest(USER_EMAIL_ATTRS, m_userClassSchema, !REQUIRED);
    }

    /**
     * If returns Null, then we're assuming that it's the second kind of user to group relationship,
     * with GROUP_MEMBER_ATTRS on the group class.
     */
    @Override
    public String getUserMemberOfAttribute() 
    {
        // Not required; a null result means membership is read from the group side through
        // getGroupMembersAttribute instead.
        return whichAttributeIsBest(USER_MEMBEROF_ATTRS, m_userClassSchema, !REQUIRED);
    }

    @Override
    public boolean isUserMemberOfAttributeInclusive() 
    {
        return USER_MEMBEROF_ATTR_INCLUSIVE;
    }

    @Override
    public String getSearchMode() 
    {
        return SEARCH_MODE_DEFAULT;
    }


    /**
     * Type code of a generic LDAP server.
     */        
    @Override
    public int getLdapType() 
    {
        // Fixed type code that identifies this generator; callers compare against it, so it must
        // stay stable.
        return 2;
    }

    //---[ Class variables ]---//

    //---[ vendor-dependent variables ]---//

    private static String[] GROUP_CLASSES = new String[] { "group", "groupOfUniqueNames", "groupOfNames" };
    private static String[] USER_CLASSES = new String[] { "person", "user" };
    
    private static String OBJECT_CLASS = "objectClass"; 
    /**
     * "dn" is used as the unique ID for both users and groups, so a moved or renamed entry gets a
     * new ID.
     */
    private static String UNIQUEID_ATTR = "dn"; /* This is the full DN of the object */
    
    private static String[] GROUP_MEMBER_ATTRS = new String[] { 
        "groupofuniquenames", "member", "members", "uniqueMember" };

    private static String[] GROUP_DISPLAYNAME_ATTRS = new String[] { "cn", "description", "displayName" };

    /**
     * Both "displayname" and "displayName" are listed, so whichever spelling the schema reports
     * can be matched.
     */
    private static String[] USER_DISPLAYNAME_ATTRS = new String[] { "cn", "displayname", "description", "displayName" };

    private static String[] USER_EMAIL_ATTRS = new String[] { "mail" };

    /** Note: the LdapDefaultsGenerator uses this to determine if the attr exists in the user class, i.e. static attribute. */
    private static String[] USER_MEMBEROF_ATTRS = new String[] { "ismemberof", "memberOf" };

    /**
     * "uid" is preferred; "sn" and "sAMAccountName" are fallbacks tried in that order.
     */
    private static String[] USER_USERNAME_ATTRS = new String[] { "uid", "sn", "sAMAccountName" };

    /**
     * False: the memberOf attribute is treated as listing only direct groups, not inherited ones.
     */
    private static boolean USER_MEMBEROF_ATTR_INCLUSIVE = false;

    private static String SEARCH_MODE_DEFAULT = "contains";

    static 
    {        
        ClassVersionCache.addClass
            ("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/GenericLdapDefaultsGenerator.java#18 $"); 
    }
}
