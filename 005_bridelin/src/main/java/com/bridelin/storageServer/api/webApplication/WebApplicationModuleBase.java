package com.bridelin.storageServer.api.webApplication;

import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.NewUserTemplateSelector;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.storageServer.properties.api.PropertyDefinition;
import com.bridelin.storageServer.properties.api.PropertyDefinitionManager;
import com.bridelin.storageServer.properties.api.StringArrayProperty;
import com.bridelin.storageServer.webApplication.sql.WebApplicationModuleSql;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.UserAuthInfo;

import javax.servlet.http.HttpServletRequest;

/**
 *	This is the base class for Web Application Modules.  A Web Application Module
 *  has a name, an id, a protected flag and the principal and session manager
 *  implementations it uses.  Subclasses extend this class to customize the module.
 *
 *  @see WebApplicationModule
 */
public abstract class WebApplicationModuleBase
    implements WebApplicationModule{

	/**
	 *	@param p_id     - Id of the web app module
	 *  @param p_protected - Whether module is protected
	 */
	public WebApplicationModuleBase( String p_sessionManager,
		int p_id,
		boolean p_protected,
		String p_name,
		String p_principalManager )
			throws WebApplicationModuleInternalException {
			// Every manager implementation name must be registered before first use, so
			// updateCaches runs last, once all fields are set; it adds a missing principal or
			// session manager row to the database.
			m_sessionManager = p_sessionManager;
			m_id = p_id;
			m_protected = p_protected;
			m_name = p_name;
			m_principalManager = p_principalManager;
			updateCaches();
	}

	public String getName() {
		return m_name;
	}

	public int getId() {
		return m_id;
	}

	public boolean getProtected() {
		return m_protected;
	}

	public void setProtected( boolean p_protected, Context p_context )
		throws BridelinException {
			m_protected = p_protected;
			internalUpdate(p_context);
			// The database row is written first, then all web app module caches are flagged to
			// reload, so other readers pick up the stored flag rather than this object's.
			CacheMaster.setReloadWebAppModules( p_context );
	}

	public String getPrincipalManager() {
		return m_principalManager;
	}

	public void setPrincipalManager( String p_principalManager,
		Context p_context )
			throws BridelinException {
			// The field is set before updateCaches so a new implementation name gets registered
			// and has an ID by the time internalUpdate looks it up.
			m_principalManager = p_principalManager;
			updateCaches();
			internalUpdate(p_context);
			CacheMaster.setReloadWebAppModules( p_context );
	}

	/**
	 *	Initializes a user account for this web application module.  This basic implementation
	 *  sets up the user's home directory from the new user template, sets locale/date/time
	 *  properties on the user account, and then sets a property identifying this web application
	 *  module as having been used to initialize the user's account.  This method will not
	 *  initialize the user's account multiple times for a single web application module.
	 *  <p>
	 *  <b>This base class user account initialization process</b>.<BR><BR>
	 *
	 *	<ol>
	 *		<li>
     *               Check to see if the user's account has previously been initialized
     *               for this web application module.  If so, this method returns and
     *               the user is unaffected.</li>
	 *          <li> Get the new user template (the default one, or the one chosen by
	 *               the NewUserTemplateSelector).</li>
	 *          <li>
	 *               If the user has no home directory name yet, pick one under the template's
	 *               parent path, using the user name, or user@location if the first name
	 *               belongs to another owner.</li>
	 *          <li>
	 *               Create the home directory from the template's home directory template,
	 *               unless that folder is already marked as initialized by this module.</li>
	 *          <li>
	 *               Assign the home directory to the user.</li>
	 *          <li>
	 *               If the user principal implementation supports user locale/date/time settings,
	 *               then set the user's settings per the new user template.</li>
	 *          <li>
	 *               Call <code>markUserAccountInitialized()</code> to set a property on the
	 *               user indicating that this web app module has been used to initialize the
	 *               user's account.</li>
	 *          </ol>
	 *		@param p_user  - UserBase associated with the principal
	 *      @param p_accountVServer - VirtualServer to use for the user's home directory when the default template is used and the user has none
	 *      @param p_useDefaultTemplate  - if false, then use the template chosen by the NewUserTemplateSelector.  If true, use the default template.
	 */
    public void initializeUserAccount(UserBase p_user, VirtualServer p_accountVServer, boolean p_useDefaultTemplate) throws BridelinException {
        // The admin context is committed only at the end of the try block; any exception or early
        // return leaves it non-null, and the finally block rolls it back.
        Context l_context = null;
        try {
            l_context = AdminUtil.getContextForAdmin( "WebApplicationModule" );

            if (!needsAccountInitialization(p_user,l_context))
                return;

            NewUserTemplate l_newUserTemplate = null;
            if (p_useDefaultTemplate)
                l_newUserTemplate = NewUserTemplate.getDefaultTemplate(l_context);
            else
                l_newUserTemplate = NewUserTemplateSelector.getInstance().getSelectedNewUserTemplate( p_user, l_context );

            VirtualServer l_userHomeDirVirtServer = p_user.getHomeDirectoryVirtualServer();
            
            if(l_userHomeDirVirtServer == null) {
                if(l_newUserTemplate.isDefault())   
                    l_userHomeDirVirtServer = p_accountVServer;
                else
                    l_userHomeDirVirtServer = l_newUserTemplate.getHomeDirectoryVirtualServer();
                // With no virtual server from the user, the default template, or the selected
                // template, the method returns before marking the account initialized, so a later
                // call will try again.
                if(l_userHomeDirVirtServer == null)
                    return;   // no virtual server
            }          
            
            String l_userHomeDirName = p_user.getHomeDirectoryName();

            // if a home directory has not yet been set, set it
            if ( l_userHomeDirName == null || l_userHomeDirName.equals("") ) {
                // Get a home directory
                String l_parentPath = l_newUserTemplate.getHomeDirectoryParentPath();
				// use full name (user@location)	
				UserAuthInfo l_auth = UserAuthInfo.getUserNameAuthInfo(p_user.getID(), null, null);  // just need the user name
				// The user@location form is computed up front but only used when the short name
				// collides with a directory owned by another principal.
				String l_userfullname = StringUtil.replaceIllegalChars(l_auth.getUserName()+"@"+p_user.getLocation() );
				if ( l_parentPath == null || l_parentPath.equals("") )
					l_parentPath = "/";
                // then try to get a home directory for the user
				// Check for existence of the user's directory
				// First from existing shortname
				String l_userName = StringUtil.replaceIllegalChars(l_auth.getUserName());
				// A root parent path is special-cased so the result is "/name" and not "//name";
				// for parent "/home" and user "bob" the path is "/home/bob".
				if ( l_parentPath.equals("/") )
					l_userHomeDirName = "/" + l_userName;
				else
	                l_userHomeDirName = l_parentPath + "/" + l_userName;
            	// A directory that already exists and is owned by this same user is reused rather
            	// than treated as a collision.
            	FileSystemEntry l_dir = FileSystem.findEntry(l_userHomeDirVirtServer, l_userHomeDirName, false, l_context);
				// collision with different user.
                if ( l_dir != null && ! l_dir.getEntryOwnerPrincipalID().equals(p_user.getPrincipalID()) ) {
					// try again with full name
					if ( l_parentPath.equals("/") )
						l_userHomeDirName = "/" + l_userfullname;
					else
                		l_userHomeDirName = l_parentPath + "/" + l_userfullname;
					l_dir = FileSystem.findEntry(l_userHomeDirVirtServer, l_userHomeDirName, false, l_context);
					// collision even with fullname - give up	
					if ( l_dir != null && ! l_dir.getEntryOwnerPrincipalID().equals(p_user.getPrincipalID()) ) {
						// Both the short name and the full name are taken by other owners, so no
						// home path can be chosen; the exception triggers the rollback in the
						// finally block.
						throw new WFSSecurityException("WebApplicationModuleBase:126 - Unable to set a home directory for the new user " + p_user.getID() );
					}
				}	
            }
            
            // When the user already had a home directory name, the collision checks above are
            // skipped and that stored path is used as it stands.
            setOrMergeUserHome(l_userHomeDirVirtServer, p_user, l_userHomeDirName, l_newUserTemplate, l_context );

            // apply the template's user settings only when no web app module has initialized
            // the account yet and a selected (non-default) template is used
            if ( !areAnyAccountsInitialized(p_user,l_context) && !p_useDefaultTemplate ) { 
                
                // if the principal implementation supports time and language settings, set them up
                PrincipalManagerBase l_instance = PrincipalManager.getPrincipalManagerImplFromPrincipalBase(p_user);
                // The locale, date and time settings are applied only on the first initialization
                // by any module and only for a selected template; the default template never
                // overwrites them.
                if ( l_instance != null ) {
                    if ( l_instance.isSetUserDateTimeFormatEnabled() )
                        p_user.setUserDateTimeFormat(l_newUserTemplate.getDateTimeFormatCode());
                    if ( l_instance.isSetUserLanguageCodeEnabled() )
                        p_user.setUserLanguageCode(l_newUserTemplate.getLanguageCode(), l_context);
                    if ( l_instance.isSetUserTimezoneCodeEnabled() )
                        p_user.setUserTimezoneCode(l_newUserTemplate.getTimezoneCode(), l_context);
                }
            }


            // mark the account as initialized
            markUserAccountInitialized(p_user, l_context);

            // Nulling the context after the commit keeps the finally block from rolling back a
            // committed transaction.
            l_context.commitContext();
            l_context = null;
        }
        finally {
            if (l_context != null) {
                l_context.rollbackContext();
                l_context = null;
            }
        }
    }

    public boolean needsAccountInitialization(UserBase p_user, Context p_context) throws BridelinException {

        // false if using a ticket
        if (Ticket.isUsingTicket(p_user))
            return false;

        // true if there is no home directory set
        if (p_user.getHomeDirectory(p_context) == null)
            return true;

        // A user with a home directory but no recorded modules yields an empty array, so the
        // method returns true.
        String [] l_props = getAccountInitializedFromDB(p_user, p_context);
        for (String l_prop : l_props)
            if (l_prop.equals(getName())) {
                // account already initialized for this web app module
                return false;
            }

        return true;
    }

	/**
	 *	Returns the full name of the SessionManager implementation
	 *  for this web application module.  This name includes
	 *  the full package name.
	 */
	public String getSessionManager() {
		return m_sessionManager;
	}

	/**
	 *	Sets the <code>SessionManager</code> implementation to use for
	 *  this web application module
	 *	@param p_sessionManager     - Full name (ie, full package name) of the <code>SessionManager</code> implementation class
	 */
	public void setSessionManager( String p_sessionManager, Context p_context )
		throws BridelinException {
			m_sessionManager = p_sessionManager;
			updateCaches();
			internalUpdate(p_context);
			CacheMaster.setReloadWebAppModules( p_context );
	}

	/**
	 * Compares this web application module against the specified object.
	 * The result is true if the argument object is a web application
	 * module, and it has the same name as this web application module.
	 *
	 * @param   p_obj   the object to compare this module against.
	 * @return  <code>true</code> if the modules are equal;
	 *          <code>false</code> otherwise.
	 */
	public boolean equals (Object p_obj) {
		// Equality and hashCode both depend only on the name, so two modules with different IDs
		// but the same name are equal; m_name must not be null.
		if (p_obj instanceof WebApplicationModule)
			return m_name.equals(((WebApplicationModule)p_obj).getName());
		else
			return false;
	}

	/**
	 * Returns a hash code value for this web application module.
	 * The hash code is generated by using the hash code of the
	 * name of this webApplicationModule.
	 *
	 * @return  a hash code value for this web application module.
	 */
	public int hashCode() {
		return m_name.hashCode();
	}
	
	
	
	/**
	 *	Returns the path prefix used by incoming WebDAV requests, as configured in the server parameters.
	 */
	public String getWebdavServletInPrefix(){
		return Parameters.getWebdavServletInPrefix();
	}
	
	/**
	 *	Returns the path prefix used for outgoing WebDAV references (ie getting the location of a resource in a PUT success response).
	 */
	public String getWebdavServletOutPrefix(){
		return Parameters.getWebdavServletOutPrefix();
	}

	/**
	 *	Returns the path that will be used by requests that are referencing the principal service
	 */
	public String getPrincipalServletInPrefix(){
		return Parameters.getPrincipalServletInPrefix();
	}
	
	/**
	 *	Returns the path that will be used by outgoing requests referencing the principal service.
	 */
	public String getPrincipalServletOutPrefix(){
		return Parameters.getPrincipalServletOutPrefix();
	}

	/**
	 * Marks the user account as having been initialized by this web app module.
	 * @param p_user  - UserBase object pointing to the new user
	 */
	public void markUserAccountInitialized (UserBase p_user, Context p_context) throws BridelinException {
		setAccountInitialized(p_user, p_context);
	}

	/**
	 * Returns true if any account has been initialized by a webapp module, false
	 * otherwise
	 * @param p_user - user to check
	 * @return true if any web app module has initialized the account,
	 * and false otherwise.
	 */
	public static boolean areAnyAccountsInitialized(UserBase p_user, Context p_context) throws BridelinException {
	    String [] l_props = getAccountInitializedFromDB(p_user, p_context);
	    // The null check guards against the property store returning null values; any single
	    // recorded module counts.
	    if ((l_props != null) && (l_props.length > 0))
	        return true;
	    else
	        return false;
	}

	/**
	 *	Returns the URL with ticket for the file entry.  The base implementation
	 *	returns an empty string.
	 */
    public String getURLWithTicketForEntry( FileSystemEntry p_entry, String p_ticketKey ){

    	return "";

    }

	public String getAbsoluteURLWithTicketForEntry( FileSystemEntry p_entry, String p_ticketKey, HttpServletRequest p_request, String p_preferredLanguage) {
		return "";
    }

	public FileSystemEntry getEntryFromURLWithTicket( String p_URLWithTicket, Context p_context )	throws BridelinException {
        // Subclasses that support ticket URLs must override this; the base version always fails.
        throw new StorageServerException("You must override this method, the base implementation throws exception", p_context);
    }
	
	protected void updateCaches()
		throws WebApplicationModuleInternalException {
		try {
			// A return value of -1 marks an implementation name that is not yet registered.
			if ( ManagerCache.getPrincipalImplID( m_principalManager ) == -1 )
				ManagerCache.addPrincipalMgrImplToDB( m_principalManager );
			if ( ManagerCache.getSessionImplID( m_sessionManager ) == -1 )
				ManagerCache.addSessionMgrImplToDB( m_sessionManager );
		}
		catch ( InternalException l_exInternal ) {
			throw new WebApplicationModuleInternalException(
				"WebApplicationModuleBase:363", l_exInternal );
		}
	}

	protected void internalCreate( String p_implClassName, Context p_context )
		throws StorageServerException {
		JDBCConnection l_conn = null;
		try {
			// updateCaches must already have registered both names, or these lookups return -1 and
			// that ID is written to the module row.
			int l_principalID = ManagerCache.getPrincipalImplID( m_principalManager );
			int l_sessionID = ManagerCache.getSessionImplID( m_sessionManager );
			l_conn = ( ( ContextImpl ) ( p_context ) ).getBaseDBConnection();
			WebApplicationModuleSql l_sql =
				( WebApplicationModuleSql ) ( l_conn.sqlClassLookup( m_className ) );
			l_sql.createModule( m_id, m_name, m_protected, l_principalID, l_sessionID, p_implClassName, l_conn );
		}
		catch ( InternalException l_exInternal ) {
			throw new StorageServerException( "WebApplicationModuleBase:348", l_exInternal, p_context );
		}
	}
    private static PropertyDefinition ACCOUNT_INITIALIZED_PROPERTY_DEFINTION = null;
    private static PropertyDefinition getAccountInitializedPropDef(Context p_context) throws BridelinException {
        // The definition is looked up once and cached in a static without synchronization;
        // concurrent first calls may each look it up.
        if (ACCOUNT_INITIALIZED_PROPERTY_DEFINTION == null)
            ACCOUNT_INITIALIZED_PROPERTY_DEFINTION = PropertyDefinitionManager.findPropertyDefinition("http://www.bridelin.com/namespaces/StorageServer", ACCT_INITIALIZED_PROPERTY_NAME, p_context);
        return ACCOUNT_INITIALIZED_PROPERTY_DEFINTION;
    }

    /**
     * Set the property indicating that this account has been initialized by this web app module.
     * Adds this web app module to the existing list of modules which may have initialized
     * the user's account.
     */
    private void setAccountInitialized(UserBase p_user, Context p_context) throws BridelinException {
        String [] l_props = getAccountInitializedFromDB(p_user, p_context);
        FileSystemDirectory l_entry = p_user.getHomeDirectory(p_context);
        // With no home directory there is nowhere to store the marker, so neither the folder nor
        // the user gets marked.
        if (l_entry == null)
            return;
        // This module's name is appended without checking for duplicates; for a stored ["a","b"]
        // the new list is ["a","b",name].
        String [] l_values = new String[l_props.length + 1];
        System.arraycopy(l_props, 0, l_values, 0, l_props.length);
        l_values[l_props.length] = getName();
        
        PropertyDefinition l_propDef = getAccountInitializedPropDef(p_context);
        StringArrayProperty l_prop = (StringArrayProperty) l_entry.getProperty(l_propDef, false, p_context);
        if (l_prop == null)
            l_entry.addStringArrayProperty(l_propDef, l_values, false, p_context);
        else
            l_prop.setStringValues(l_values, false, p_context);

        // should have home directory now, repeat on user
        StringArrayProperty l_userProp = (StringArrayProperty) p_user.getProperty(l_propDef, false, p_context);
        // The same list is written to both the home folder and the user; the folder copy lets a
        // later setup skip folders already initialized.
        if (l_userProp == null)
            p_user.addStringArrayProperty(l_propDef, l_values, false, p_context);
        else
            l_userProp.setStringValues(l_values, false, p_context);
    }
    
    private boolean folderNeedsAccountInitialization(FileSystemDirectory p_dir, Context p_context) throws BridelinException {
        String [] l_props = getAccountInitializedFromFolder(p_dir, p_context);
        for (String l_prop : l_props)
            if (l_prop.equals(getName())) {
                // folder already initialized for this web app module
                return false;
            }
        return true;
    }

    /**
     * Return an array of Strings of all the web apps modules which have been used to
     * initialize this account, read from the user's property.
     */
    private static String [] getAccountInitializedFromDB(UserBase p_user, Context p_context) throws BridelinException {
        PropertyDefinition l_propDef = getAccountInitializedPropDef(p_context);
        // The property definition is looked up even when the user is null; a null user is treated
        // as having no recorded modules.
        if (p_user == null) 
            return new String[0];
        StringArrayProperty l_prop = (StringArrayProperty) p_user.getProperty(l_propDef, false, p_context);
        String [] l_return = null;
        if (l_prop != null)
            l_return = l_prop.getStringValues();
        else
            l_return = new String[0];
        return l_return;
    }
    
    private static String [] getAccountInitializedFromFolder(FileSystemDirectory p_dir, Context p_context) throws BridelinException {
        PropertyDefinition l_propDef = getAccountInitializedPropDef(p_context);
        if (p_dir == null) 
            return new String[0];
        StringArrayProperty l_prop = (StringArrayProperty) p_dir.getProperty(l_propDef, false, p_context);
        String [] l_return = null;
        if (l_prop != null)
            l_return = l_prop.getStringValues();
        else
            l_return = new String[0];
        return l_return;
    }


	private void internalUpdate( Context p_context )
		throws StorageServerException {
		JDBCConnection l_conn = null;
		try {
			int l_principalID = ManagerCache.getPrincipalImplID( m_principalManager );
			int l_sessionID = ManagerCache.getSessionImplID( m_sessionManager );
			l_conn = ( ( ContextImpl ) ( p_context ) ).getBaseDBConnection();
			WebApplicationModuleSql l_sql =
				( WebApplicationModuleSql ) ( l_conn.sqlClassLookup( m_className ) );
			l_sql.updateModule(m_id, m_protected, l_principalID, l_sessionID, l_conn );
		}
		catch ( InternalException l_exInternal ) {
			throw new StorageServerException( "WebApplicationModuleBase:379", l_exInternal, p_context );
		}
	}

	/**
	 * Sets up the user's home directory from the template's home directory
	 * template, unless the folder is already marked as initialized by this
	 * web app module, and assigns it to the user.
	 *
	 *@param  p_homeDirectoryPath   Home directory path
	 *@param  p_newUser             New user whose home directory is set
	 */
	private void setOrMergeUserHome(
		VirtualServer p_homeDirectoryVirtualServer,
		UserBase p_newUser,
		String p_homeDirectoryPath,
		NewUserTemplate p_template,
		Context p_context)
		throws BridelinException {
        boolean l_folderNeedsInit = true;
		try {
			String l_homeDirName = FileSystemUtil.getBaseName(p_homeDirectoryPath);
			String l_parentName = FileSystemUtil.getParentFullName(p_homeDirectoryPath);
            FileSystemEntry l_entry = FileSystem.findEntry(p_homeDirectoryVirtualServer, p_homeDirectoryPath, true, p_context);
            // Only a directory marked by this module is skipped; a plain file at the path, or a
            // directory marked by other modules, still goes through the template.
            if (l_entry != null && l_entry instanceof FileSystemDirectory && ! folderNeedsAccountInitialization((FileSystemDirectory) l_entry, p_context))
                // don't re-init a directory which has already been initialized
                l_folderNeedsInit = false;
            if (l_folderNeedsInit) 
                p_template.getHomeDirectoryTemplate().createForNewUser(p_homeDirectoryVirtualServer, p_newUser, l_homeDirName, p_context, l_parentName);
		} catch (BridelinException l_xe){
            XSSLog.logException(28, "WebApplicationModuleBase:794", l_xe);
			throw l_xe;
		}

		// The owner delete right is removed only on a freshly set-up directory that the user owns;
		// a failure here is logged and does not abort initialization.
		if (l_folderNeedsInit) {
            try {
                FileSystemEntry l_homeDir = FileSystem.findEntry(p_homeDirectoryVirtualServer, p_homeDirectoryPath, true, p_context);           
                if (l_homeDir != null && l_homeDir instanceof FileSystemDirectory && l_homeDir.getEntryOwnerPrincipalID().equals(p_newUser.getPrincipalID())) {
                    // Remove the owner's delete permission on the new home directory
                    AccessControlEntry l_accessControlEntry = l_homeDir.getAccessControlEntry("OWNER@PUBLIC");
                    l_accessControlEntry.setDeleteable(false);
                }
            } catch (BridelinException l_xe){
                XSSLog.logException(25, "WebApplicationModuleBase:796", "Error removing owner delete permission from new home directory for user "+p_newUser.getPrincipalID(), l_xe);
            }
            
        }
		// Whether we set this folder or not, we didn't fail, so we can set it properly in the user.
		p_newUser.setHomeDirectory(p_homeDirectoryPath, p_homeDirectoryVirtualServer);
		if (XSSLog.m_bBridelinUserTrace)
			XSSLog.log(
				23,
				"WebApplicationModuleBase:332 ",
				"(initializeUser) p_newUser.getPrincipalID(): " + p_newUser.getPrincipalID() + "   (initializeUser) p_homeDirName: " + p_homeDirectoryPath);
	}

	protected String m_name;
	protected int m_id;
	protected boolean m_protected;
	protected String m_principalManager;
	protected String m_sessionManager;
	/**
	 * This name is the key used to look up the SQL helper class through the connection.
	 */
	protected static final String m_className = "com.bridelin.storageServer.api.webApplication.WebApplicationModule";
	private final static String ACCT_INITIALIZED_PROPERTY_NAME = "XY_AcctInitialized";
	static {
		ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/webApplication/WebApplicationModuleBase.java#19 $" );
	}

}
