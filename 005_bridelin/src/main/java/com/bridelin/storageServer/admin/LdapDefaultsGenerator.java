package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.directoryService.LdapServer;
import com.bridelin.storageServer.api.directoryService.LdapServerManager;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.storageServer.directoryService.LdapServerImpl;
import com.bridelin.util.XSSLog;
import com.bridelin.util.trackers.LdapTopQueriesTracker;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Derives default LDAP settings from a live server's schema. Subclasses supply the class and
 * attribute names for one LDAP type, and setDefaultParameterValues writes them into the global
 * parameters.
 */
public abstract class LdapDefaultsGenerator
	{

	static
		{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/storageServer/admin/LdapDefaultsGenerator.java#1 $");
		}

	public String getGroupClassName()
		{
		return m_groupClass;
		}

	public String getUserClassName()
		{
		return m_userClass;
		}

	// Public methods that can be changed for a specific LDAP type when inheriting from this class
	public abstract String getObjectClass();
	public abstract String getGroupMembersAttribute(); // The attribute where group members are stored
	public abstract String getGroupUniqueIDAttribute();
	public abstract String getGroupDisplayNameAttribute();
	public abstract String getUserUsernameAttribute();
	public abstract String getUserUniqueIDAttribute();
	public abstract String getUserDisplayNameAttribute();
	public abstract String getUserEmailAttribute();
	public abstract String getUserMemberOfAttribute();

	// if this returns true, assume that the user's memberOf attribute is inclusive... that is contains all of the users groups
	// if this returns false, assume non-inclusive... that is if the user is NOT a member of a list of groups it may not be specified
	public abstract boolean isUserMemberOfAttributeInclusive();

	// Tells the calling procedure what search mode to use.
	public abstract String getSearchMode();

	// The value stored in the LDAP_TYPE parameter
	public abstract int getLdapType();

	/**
	 * Every required name is validated before anything changes, so a missing one leaves all
	 * parameters and servers as they were.
	 */
	public void setDefaultParameterValues(Context p_context) throws BridelinException
		{
		String l_objectClassName  = getObjectClass();
		String l_userClassName    = getUserClassName();
		String l_groupClassName   = getGroupClassName();
		String l_userUniqueID     = getUserUniqueIDAttribute();
		String l_userDisplayName  = getUserDisplayNameAttribute();
		String l_userUsername     = getUserUsernameAttribute();
		String l_userMemberOf     = getUserMemberOfAttribute();
		// The member-of and email attributes are optional and a null becomes an empty value. Every
		// other name is required.
		if (l_userMemberOf == null)
			l_userMemberOf = "";
		String l_userEmail        = getUserEmailAttribute();
		if (l_userEmail == null )
			l_userEmail = "";
		String l_groupUniqueID    = getGroupUniqueIDAttribute();
		String l_groupDisplayName = getGroupDisplayNameAttribute();
		String l_groupMembership  = getGroupMembersAttribute();

		boolean l_hasError = false;
		// All missing names are collected so that one exception reports them together.
		StringBuffer l_reason = new StringBuffer();

		if ( l_objectClassName == null )
			{
			l_hasError = true;
			l_reason = l_reason.append("l_objectClassName is null ");
			}
		if ( l_groupClassName == null )
			{
			l_hasError = true;
			l_reason = l_reason.append("l_groupClassName is null ");
			}
		if ( l_userClassName == null )
			{
			l_hasError = true;
			l_reason = l_reason.append("l_userClassName is null ");
			}
		if ( l_userUniqueID == null )
			{
			l_hasError = true;
			l_reason = l_reason.append("l_userUniqueID is null ");
			}
		if ( l_userDisplayName == null )
			{
			l_hasError = true;
			l_reason = l_reason.append("l_userDisplayName is null ");
			}
		if ( l_userUsername == null )
			{
			l_hasError = true;
			l_reason = l_reason.append("l_userUsername is null ");
			}
		if ( l_groupUniqueID == null )
			{
			l_hasError = true;
			l_reason = l_reason.append("l_groupUniqueID is null ");
			}
		if ( l_groupDisplayName == null )
			{
			l_hasError = true;
			l_reason = l_reason.append("l_groupDisplayName is null ");
			}
		if ( l_groupMembership == null )
			{
			l_hasError = true;
			l_reason = l_reason.append("l_groupMembership is null ");
			}

		if ( l_hasError )
			{
			if(XSSLog.isEnabled(37))
			    {
							XSSLog.log(37, "LdapDefaultsGenerator:153", "Unable to get all needed LDAP defaults. Reason(s): "+l_reason);
			    }
			throw new WFSSecurityException("LdapDefaultsGenerator:155 - Unable to get all needed LDAP defaults. Reason(s): "+l_reason);
			}

		// load ldap implementation here
		AdminReqHandler.setLdapUserImpl(p_context);

		((IntegerParameter)Parameters.getGlobalParameter(Parameters.LDAP_TYPE)).setIntValue(getLdapType(), p_context);

		// Every configured LDAP server is deleted and replaced by the single server given to the
		// constructor. That server becomes the default of the default server group.
		LdapServer[] l_servers = LdapServerManager.getServers(p_context);
		for ( int i = 0; i < l_servers.length; i++ )
			{
			((LdapServerImpl)l_servers[i]).internalDelete(p_context);
			}
		// m_serverPort must be numeric because it is parsed here, and the old servers are already
		// deleted by this point.
		LdapServer l_newServer = LdapServerManager.addServer(m_serverURL, Integer.parseInt(m_serverPort), m_useSSL, p_context);
		LdapServerManager.setDefaultServer(l_newServer, ServerGroup.findDefault(p_context), p_context);

		Parameters.getGlobalParameter(Parameters.LDAP_APP_USER_DN).setParameterValue(m_appUserDN, p_context);
		Parameters.setLdapAppPassword(m_appPassword, p_context);

		Parameters.getGlobalParameter(Parameters.LDAP_OBJECT_CLASS_ATTR_NAME).setParameterValue(l_objectClassName, p_context);
		Parameters.getGlobalParameter(Parameters.LDAP_USER_OBJECT_CLASS_ATTR_VAL).setParameterValue(l_userClassName, p_context);
		Parameters.getGlobalParameter(Parameters.LDAP_GROUP_OBJECT_CLASS_ATTR_VAL).setParameterValue(l_groupClassName, p_context);
		Parameters.getGlobalParameter(Parameters.LDAP_UNIQUE_USER_ID_ATTRIBUTE_NAME).setParameterValue(l_userUniqueID, p_context);
		Parameters.getGlobalParameter(Parameters.LDAP_USER_DISPLAYNAME_ATTRIBUTE_NAME).setParameterValue(l_userDisplayName, p_context);
		Parameters.getGlobalParameter(Parameters.LDAP_USERID_ATTRIBUTE_NAME).setParameterValue(l_userUsername, p_context);
		Parameters.getGlobalParameter(Parameters.LDAP_GROUP_MEMBER_ATTR_NAME).setParameterValue(l_groupMembership, p_context);
		Parameters.getGlobalParameter(Parameters.LDAP_GROUP_DISPLAY_NAME_ATTR_NAME).setParameterValue(l_groupDisplayName, p_context);
		Parameters.getGlobalParameter(Parameters.LDAP_UNIQUE_GROUP_ID_ATTRIBUTE_NAME).setParameterValue(l_groupUniqueID, p_context);
		Parameters.getGlobalParameter(Parameters.LDAP_MEMBERS_OF_ATTRIBUTE_NAME).setParameterValue(l_userMemberOf, p_context);
		Parameters.getGlobalParameter(Parameters.LDAP_USER_EMAIL_ATTRIBUTE_NAME).setParameterValue(l_userEmail, p_context);

		Parameters.getGlobalParameter(Parameters.CROSS_SERVER_LOGIN_ENABLED).setParameterValue("TRUE", p_context);
		}

	protected abstract String getUserClass();
	protected abstract String getGroupClass();

	/**
	 * @param l_schemaName - the classname to get the DirContext of.
	 * @return DirContext of the class name (l_schemaName), or null if it can't be found.
	 */
	protected DirContext getClassSchema(String l_schemaName)
		{
		try
			{
			// Class definitions are looked up under ClassDefinition/ in the root schema. Any
			// NamingException yields null.
			DirContext l_classSchema = (DirContext)m_rootSchema.lookup("ClassDefinition/"+l_schemaName);
			return l_classSchema;
			}
		catch(NamingException p_ne)
			{
			if(XSSLog.isEnabled(35))
			    {
				XSSLog.log(35, "LdapDefaultsGenerator:160", "This LDAP server doesn't contain a class named"+l_schemaName);
			    }
			return null;
			}
		}

	protected boolean doesSchemaContainAttribute(DirContext p_class, String p_attribute)
		{
		return doesSchemaContainAttribute(p_class, p_attribute, false);
		}

	/**
	 * Searches the class definition's MUST and MAY values, and follows SUP values so that
	 * inherited attributes count. Matching is exact and case-sensitive. A NamingException is
	 * logged and gives false.
	 */
	protected boolean doesSchemaContainAttribute(DirContext p_class, String p_attribute, boolean p_required)
		{
		try
			{
			Attributes l_attrs = null;
			if (LdapTopQueriesTracker.ALLOW_LDAP_TRACKING )
				{
				l_attrs = LdapTopQueriesTracker.getInstance().getAttributes("", p_class);
				}
			else
				{
				// get all attributes of p_class
				l_attrs = p_class.getAttributes("");
				}
			NamingEnumeration l_attrList = l_attrs.getAll();
			while(l_attrList.hasMore())
				{
				Attribute l_attr = (Attribute)l_attrList.next();
				// go through these values looking for the p_attribute name
				for(int i = 0; i < l_attr.size(); i++)
					{
					String l_prop = (String)l_attr.get(i);
					// if we found it, return true if it is a "MUST" or "MAY" attribute
					if(l_prop.equals(p_attribute))
						{
						// A match under any other attribute ID, such as the class's own name, does
						// not count.
						if(l_attr.getID().equals("MUST"))
							return true;
						else if(l_attr.getID().equals("MAY"))
							{
							// a required attribute should be 'MUST', so warn about it
							if(p_required && XSSLog.m_bInfo)
								XSSLog.log(36, "LDAPDefaultsGenerator:107", "Class '" + p_class + "' does not require "
																+p_attribute+" but it should.  If a "+p_class+" does not have an "+p_attribute
																+" the WFS may not work correctly.");
							return true;
							}
						}
					// if this is a superclass then we need to check it out, too
					if(l_attr.getID().equals("SUP"))
						{
						DirContext l_superClass = getClassSchema(l_prop);
						if(l_superClass == null)
							{
							if(XSSLog.m_bInfo)
							    {
								XSSLog.log(36, "LdapDefaultsGenerator:193", "Unable to find the class schema for "+l_prop);
							    }
							}
						else
							{
							if(doesSchemaContainAttribute(l_superClass, p_attribute, p_required))
								return true;
							}
						}
					}
				}
			return false;
			}
		catch(NamingException p_ne)
			{
			XSSLog.logException(37, "LdapDefaultsGenerator:197", p_ne);
			}
		return false;
		}

	/**
	 * This function determines whether one of the possible attributes (p_attrs) that the subclass
	 * thinks are best suited for a given type are included in the object class schema definition (p_classSchema).
	 * If more than one is matched we take the first of the p_attrs argument, which is ordered by
	 * important to the subclass implementation. The order of the p_attrs array is important.
	 * If p_required is true, a warning is logged when the matched attribute is only a 'MAY' definition in the schema.
	 * @return String containing the attribute, how ever it is defined in the schema, if found. Null otherwise.
	 */
	protected String whichAttributeIsBest(String[] p_attrs, DirContext p_classSchema, boolean p_required)
		{
		// Array order decides. For {"uid","cn"} with both in the schema, "uid" is returned, and
		// the string returned is the caller's own entry.
		for(int i=0; i < p_attrs.length; i++)
			if(doesSchemaContainAttribute(p_classSchema, p_attrs[i], p_required))
				return p_attrs[i];
		return null;
		}

	/**
	 * Connects and reads the schema at construction, so a generator only exists for a reachable
	 * server whose user and group classes were found.
	 */
	protected LdapDefaultsGenerator(String p_serverURL, String p_serverPort, boolean p_useSSL, String p_appUserDN, String p_appPassword) throws AuthenticationException, NamingException, WFSSecurityException
		{
		m_serverURL = p_serverURL;
		m_serverPort = p_serverPort;
		m_useSSL = p_useSSL;
		m_appUserDN = p_appUserDN;
		m_appPassword = p_appPassword;
		m_dirContext = DirectoryServiceUtil.getDirContext(p_serverURL, p_serverPort, p_useSSL, p_appUserDN, p_appPassword);

		if(m_dirContext == null)
			throw new WFSSecurityException("LdapDefaultsGenerator:255 - Unable to create an initial dir context for the defaults generation.");

		// the root schema of the server
		m_rootSchema = m_dirContext.getSchema("");
		// and the class definitions within it
		m_classSchema = (DirContext)m_rootSchema.lookup("ClassDefinition");

		// get the user class
		m_userClass = getUserClass();
		// get the group class
		m_groupClass = getGroupClass();
		// getUserClass and getGroupClass are subclass overrides called from this constructor. They
		// run before any subclass field initialiser or constructor body, so they may rely only on
		// fields already set here.
		if( m_userClass == null )
			{
			throw new WFSSecurityException("LdapDefaultsGenerator:223 - The LDAP user class could not be found.");
			}
		if( m_groupClass == null )
			{
			throw new WFSSecurityException("LdapDefaultsGenerator:226 - The LDAP group class could not be found.");
			}

		// The class names are looked up again through getUserClass and getGroupClass rather than
		// the stored values. A null schema is kept without error.
		m_userClassSchema = getUserClassSchema();
		m_groupClassSchema = getGroupClassSchema();
		}

	protected DirContext getUserClassSchema()
		{
		return getClassSchema(getUserClass());
		}

	protected DirContext getGroupClassSchema()
		{
		return getClassSchema(getGroupClass());
		}

	protected InitialDirContext m_dirContext;
	protected DirContext m_rootSchema;
	protected DirContext m_classSchema;
	protected boolean REQUIRED = true;
	protected String m_userClass;
	protected String m_groupClass;
	protected DirContext m_userClassSchema;
	protected DirContext m_groupClassSchema;
	private String m_serverURL;
	private String m_serverPort;
	private boolean m_useSSL;
	private String m_appUserDN;
	private String m_appPassword;
	}
