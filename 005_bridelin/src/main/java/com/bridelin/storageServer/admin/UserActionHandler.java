package com.bridelin.storageServer.admin;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.DateFormatCode;
import com.bridelin.common.api.Language;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.Timezone;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.InternalUser;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.InvalidEmailAddressException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;

/**
 * Class for plugins to handle User Actions
 */

public class UserActionHandler extends ActionHandler
{

    public UserActionHandler()
    {
    }

    /**
     * Constructor for an UserActionHandler.  Not all parameters may be required all of the time.
     * (See the getAdminClientCommandHelpInfo() for the description of the parameters).
     *
     * @param p_action      int         Must be one of Action.ADD, Action.DELETE, Action.MODIFY, Action.CLEANUP
     * @param p_userID      String      UserID to add/modify/delete.
     * @param p_userLocation String      The location/realm for the user in an UCLF format.
     * @param p_password    String      Password for the user to add\modify.
     * @param p_homeDirectory   String      The full path for the user's home directory
     * @param p_homeDirectoryVirtualServerName  String      The name of the virtual server that hosts the user's home directory
     * @param p_displayName String      Display name for the user to add\modify.
     * @param p_email       String      Email for the user to add\modify.
     * @param p_language    String      The code used to identify the language.  (See available languages using the LISTLANGUAGES ACTION).
     * @param p_timezone    String      The code used to identify the timezone.  (See available timezones using the LISTTIMEZONES ACTION).
     * @param p_dateFormat  Integer     This must be one of DateFormatCode.DMY, DateFormatCode.MDY, DateFormatCode.YMD.  (See available date formats using the LISTDATEFORMATS ACTION).
     * @param p_newUserTemplate String  The name of the new user template to use when adding a new user.
     * @param p_userIDRename  String      The new userID for this user.
     */
    public UserActionHandler(int p_action, String p_userID, String p_userLocation, String p_password, String p_homeDirectory, String p_homeDirectoryVirtualServerName, String p_displayName, String p_email, String p_language, String p_timezone, Integer p_dateFormat, String p_newUserTemplate, String p_userIDRename)
    {
	    super();
        m_action = p_action;
        m_userID = p_userID;
        m_userLocation = p_userLocation;
        m_password = p_password;
        m_homeDirectory = p_homeDirectory;
        m_homeDirVirtualServerName = p_homeDirectoryVirtualServerName;
        // Resolved at construction so validate() can tell if a server name was given before it
        // fills in defaults; an unknown name leaves this null until validate() looks it up again
        // and throws.
        m_homeDirVirtualServer = VirtualServer.find(m_homeDirVirtualServerName);
        m_displayName = p_displayName;
        m_email = p_email;
        m_language = p_language;
        m_timezone = p_timezone;
        m_dateFormat = p_dateFormat;
        m_newUserTemplateName = p_newUserTemplate;
        m_userIDRename = p_userIDRename;
    }

    /**
     * Process the handler.<br/>
     * Based on the value of the m_action constant, this call delegates
     * to either AddUser(), ModifyUser(), DeleteUser() or CleanupUser().
     *
     * @param p_context     Context to be executed in.
     *
     * @throws BridelinException
     *
     */
    public void process(Context p_context)
        throws BridelinException {

        // The case values are the raw action codes 1 add, 2 modify, 3 delete and 7 cleanup; any
        // other code throws.
        switch(m_action)
        {
            case 1: // add
                AddUser(p_context);
            break;
            case 2: // modify
                ModifyUser(p_context);
            break;
            case 3: // delete
                DeleteUser(p_context);
            break;
            case 7: // cleanup
                CleanupUser(p_context);
            break;

            default:

            throw new PlugInException(m_className+":122  Invalid action specified - "+getActionName()+".");
        }
    }

    /**
     * Validate the params sent.<br/>
     * This validates that:
     * <ul>
     * <li> the user id and location were sent
     * <li> if the action was add or modify, the home directory, email, language, timezone
     * and date format are valid
     * </ul>
     *
     * @param p_context     Context to be executed in.
     *
     * @throws BridelinException
     *
     */
    private void validate(Context p_context)
        throws BridelinException {
        if((m_userID == null) || (m_userLocation == null)) {
            throw new PlugInException(m_className+":152  UserID and user location must be specified.");
        }

        // 1 = add, 2 = modify
        if((m_action==1) || (m_action==2))
        {
            if(m_action == 1) {
                if(m_password == null) {
                    throw new PlugInException(m_className+":162  Password must be specified.");
                }
            }
    
            // A template or a found virtual server needs a home directory to act on, so both
            // require a non-empty path.
            if(((m_homeDirectory == null) || (m_homeDirectory.length() == 0)) && (m_newUserTemplateName != null || m_homeDirVirtualServer != null)) {
                throw new PlugInException(m_className+":166  Home directory must be specified.");
            }
    
            // Only one trailing slash is removed, so "/home/bob/" becomes "/home/bob", while "/"
            // becomes "" and is rejected below.
            if(m_homeDirectory != null && m_homeDirectory.length() > 0) {
    
                // If m_homeDirectory ends with a /, remove it
                if(m_homeDirectory.lastIndexOf('/') == (m_homeDirectory.length() - 1))
                    m_homeDirectory = m_homeDirectory.substring(0, m_homeDirectory.length() - 1);
    
                // if the home directory is now empty, throw an error
                if("".equals(m_homeDirectory)) {
                    throw new PlugInException(m_className+":176  Can't set the home directory to root directory.");
                }
                // Here the path is always made absolute and split into parent and base name, for
                // example "users/bob" gives parent "/users" and base "bob".
                if( (m_action == 2) || (m_newUserTemplateName == null) ){
                    // If modifying or no New User Template is specified, the home directory
                    // name passed in is treated as fully qualified
                    if(m_homeDirectory.charAt(0) != '/') {
                        m_homeDirectory = '/'+m_homeDirectory;
                    }
                    m_homeDirParent = FileSystemUtil.getParentFullName(m_homeDirectory);
                    m_homeDirectory = FileSystemUtil.getBaseName(m_homeDirectory);
                }
                else {
                	if(m_action == 1)
                	{
                		// If they are using the New User Template, then a relative path they pass in
                		// is resolved against the Template's home directory parent.
	                    
                		// Set the parent based on the template
                		m_userTemplate = NewUserTemplate.find(m_newUserTemplateName, p_context);
                		if(m_userTemplate == null) {
                		    throw new PlugInException(m_className+":200  New user template '"+m_newUserTemplateName+"' does not exist.");
                		}
                		
	                    //See how much to chop off from the beginning of the passed in home dir so we just have the base name
	                    int l_lastSlash = m_homeDirectory.lastIndexOf('/');
	                    // A path such as "/bob" has its last slash at index 0, so its parent is
	                    // the root "/".
	                    if(l_lastSlash == 0) {
	                        m_homeDirParent = "/";
	                    }
	                    else if(l_lastSlash > 0) {
	                        m_homeDirParent = m_homeDirectory.substring(0, l_lastSlash);
	                    }
	                    else {
	                        // No slash at all means the path is only a base name, so the parent
	                        // starts empty and comes from the template below.
	                        m_homeDirParent = "";
	                    }
	                    // If the path isn't absolute, use the template's parent path as the base for the path
	                    if(!m_homeDirectory.startsWith("/")) { 
	                    	// A relative path is appended to the template's parent with one slash
	                    	// between them, for example template "/home" and "dept/bob" give
	                    	// parent "/home/dept" and base "bob"; with "bob" alone the parent
	                    	// becomes "/home/", which is trimmed below.
	                    	m_homeDirParent = m_userTemplate.getHomeDirectoryParentPath() +
	                    			  (m_userTemplate.getHomeDirectoryParentPath().endsWith("/") ? "" : "/") +
	                    			   m_homeDirParent;
	                    }
	                    m_homeDirectory = m_homeDirectory.substring(l_lastSlash+1);
		                // This must run after the home path is resolved and before the virtual
		                // server lookup below, so it only fills in values the caller left null.
		                useNewUserTemplateInfoWhereNull(m_userTemplate);
                    }
                }
    
                // This trims a parent left as "/home/" by the template join; callers later join
                // parent and base with a "/", so a kept trailing slash would give a double slash.
                m_homeDirParent = FileSystemUtil.stripTrailingSlash(m_homeDirParent);
    
                // Make sure home dir virtual server name is valid and exists if present.  If not, use the template's virtual server, or else the default virtual server
                if(m_homeDirVirtualServerName == null || m_homeDirVirtualServerName.length() == 0) {
                    if(m_homeDirVirtualServer == null) {
                        m_homeDirVirtualServer = VirtualServer.getDefaultVirtualServer();
                    }
                    if(m_homeDirVirtualServer == null) {
                        throw new PlugInException(m_className+":230  Home directory virtual server must be specified.");
                    }
                }
                else {
                    // An explicit name is looked up again and must exist; the value taken from the
                    // template is replaced by this lookup.
                    m_homeDirVirtualServer = VirtualServer.find(m_homeDirVirtualServerName);
                    if(m_homeDirVirtualServer == null) {
                        throw new PlugInException(m_className+":236  Home directory virtual server '"+m_homeDirVirtualServerName+"' does not exist.");
                    }
                }
                
                // m_homeDirParent must exist and be a directory.
                FileSystemEntry l_parentEntry = FileSystem.findEntry(m_homeDirVirtualServer, m_homeDirParent, false, p_context);
                // The parent is looked up on the resolved virtual server and must already be a
                // directory; it is never created here.
                if(l_parentEntry == null || !(l_parentEntry instanceof FileSystemDirectory)) {
                    throw new PlugInException(m_className+":193  Can't create home directory in '"+m_homeDirParent+"' as it does not exist.");
                }
            }
            else {
                // No home directory specified
                m_homeDirParent = "";
                // Default base name to the user id
                m_homeDirectory = m_userID;
            }
    
            // Now check email, language, timezone and date format
            if(m_email != null && !UserBase.isValidEmailAddress(m_email)) {
                throw new PlugInException(m_className+":226  Specified Email address "+ m_email+" is not valid.");
            }
    
            if(m_language != null && Language.find(m_language, p_context) == null) {
                throw new PlugInException(m_className+":231  Specified language "+ m_language +" not found.");
            }
    
            if(m_timezone != null && Timezone.findTimezone(m_timezone) == null) {
                throw new PlugInException(m_className+":236  Specified timezone "+ m_timezone +" not found.");
            }
    
            if(m_dateFormat != null && !DateFormatCode.isDateFormatValid(m_dateFormat)) {
                throw new PlugInException(m_className+":241  Specified date format not found.");
            }
        }
    }

    /**
     * Add a new user.<br/>
     * Creates the home directory from the new user template if one is specified.  This uses a user based on the
     * userID, password, displayname, email, and homeDir.
     *
     * @param p_context     Context to be executed in.
     *
     * @throws BridelinException
     *
     */
    private void AddUser(Context p_context) throws BridelinException
    {
        // validate() also resolves the home path, virtual server and template that are used below,
        // so it must run first.
        validate(p_context);

        // Can only create user if PBM.isCreateUserEnabled()
        ContextConfigData l_config = p_context.getContextConfigData();
        PrincipalManagerBase l_instance = PrincipalManager.getPreferredPrincipalManagerImpl(l_config);

        if (!l_instance.isCreateUserEnabled())
            throw new PlugInException(m_className+":33  The PrincipalManagerBase implementation has disabled "+
                                      "user creation.  This must be enabled before Adding a user.");

        // Only the encrypted form of the password is passed to the principal manager.
        byte [] l_passEncrypt = InternalUser.encryptPassword(m_password);

        // Add the user to the database
        UserBase l_user = l_instance.createUnregisteredUser(m_userID, m_userLocation,                                           
                                          l_passEncrypt,                                          
                                          m_displayName,
                                          m_homeDirParent+"/"+m_homeDirectory,
                                          m_homeDirVirtualServer,
                                          m_dateFormat,
                                          m_timezone,
                                          m_language,
                                          m_email,
                                          p_context.getContextUser().getPrincipalID());

        // Register the user with the principal manager
        l_instance.registerUser(l_user.getPrincipalID(), l_user.getRegisterUserToken());

        //Check if we need to create a home directory with a new user template.
        if(m_userTemplate != null) {
            // This uses the base name and parent split apart by validate(), not the joined path.
            m_userTemplate.getHomeDirectoryTemplate().createForNewUser(m_homeDirVirtualServer, l_user, m_homeDirectory, p_context, m_homeDirParent);
        }

        // Initialize the user if it has a home directory
        InternalUser l_internalUser = new InternalUser(l_user);
        l_internalUser.initializeUserIfHasHome(p_context);
    }
    
    
    /**
     * Override any non-present parameters with new user template information
     * @param p_template NewUserTemplate to use
     */
    private void useNewUserTemplateInfoWhereNull(NewUserTemplate p_template) {
    	//Use virtual server set in template if one wasn't passed in
        if(m_homeDirVirtualServer == null) {
            m_homeDirVirtualServer = p_template.getHomeDirectoryVirtualServer();
        }
        if(m_dateFormat == null) {
            m_dateFormat = p_template.getDateTimeFormatCode();
        }
        if(m_timezone == null) {
            m_timezone = p_template.getTimezoneCode();
        }
        if(m_language == null) {
            m_language = p_template.getLanguageCode();
        }
   }

    /**
     * Modify the user (must exist).  Throws if the user does not exist.
     * Updates the home directory if specified.
     *
     * @param p_context     Context to be executed in.
     *
     * @throws BridelinException
     *
     */
    private void ModifyUser(Context p_context) throws BridelinException
    {
        validate(p_context);

        UserBase l_user = findUser(m_userID, m_userLocation, p_context);
        ContextConfigData l_config = p_context.getContextConfigData();

        if (l_user == null) // not valid
            throw new PlugInException(m_className+":303  User with id "+m_userID+" could not be found.");

        PrincipalManagerBase l_pmbInstance = PrincipalManager.getPreferredPrincipalManagerImpl(l_config);
        boolean l_userModified = false;
        // The rename is refused when the new id already exists on the same location.
        if(m_userIDRename != null) {
            if (l_pmbInstance.isSetUserIDEnabled()) {
                UserBase l_existingUser = PrincipalManager.findUser(m_userIDRename, m_userLocation);
                if (l_existingUser == null) {
                    l_user.setID(m_userIDRename);
                    l_userModified = true;
                }
                else {
                    throw new PlugInException(m_className+":318  User '"+m_userIDRename+"' on location '"+m_userLocation+"' already exists.");
                }
            }      
	        else {
	            throw new PlugInException(m_className+":312  The PrincipalManagerBase implementation has disabled "+
	                              "updating a user's id.  This must be enabled before updating a user's id.");
	        }
        }
        if(m_password != null) {
            if(l_pmbInstance.isSetAuthenticatorEnabled()) {
                l_user.setAuthenticator( InternalUser.encryptPassword(m_password) );
                l_userModified = true;
            }
	        else {
	            throw new PlugInException(m_className+":196  The PrincipalManagerBase implementation has disabled "+
	                              "updating a user's password.  This must be enabled before updating a user's password.");
	        }
        }
        // validate() always sets all three, even when no home directory is given, so a modify
        // always tries to set the home directory to at least the user id default.
        if((m_homeDirParent != null) && (m_homeDirectory != null) && (m_homeDirVirtualServer != null)) {
            if(l_pmbInstance.isSetUserHomeDirectoryEnabled()) {
                l_user.setHomeDirectory(m_homeDirParent+"/"+m_homeDirectory, m_homeDirVirtualServer);
                l_userModified = true;
            }
            else {
	            throw new PlugInException(m_className+":209  The PrincipalManagerBase implementation has disabled "+
	                              "updating a user's home directory.  This must be enabled before updating a user's home directory.");
	        }
        }
        if(m_displayName != null) {
            if(l_pmbInstance.isSetDisplayNameEnabled()) {
                l_user.setDisplayName(m_displayName);
                l_userModified = true;
            }
	        else {
	            throw new PlugInException(m_className+":222  The PrincipalManagerBase implementation has disabled "+
	                              "updating a user's display name.  This must be enabled before updating a user's display name.");
	        }
        }
        
        // The address was already checked in validate(), but the setter can still reject it and
        // that is reported as a plug-in error.
        if(m_email != null) {
            if(l_pmbInstance.isSetEmailEnabled()) {
                try {
                    l_user.setEmailAddress(m_email);
                    l_userModified = true;
                } catch (InvalidEmailAddressException l_ieae) {
                    throw new PlugInException(m_className+":326  Illegal Email sent.");
                }
            }
	        else {
	            throw new PlugInException(m_className+":235  The PrincipalManagerBase implementation has disabled "+
	                              "updating a user's email.  This must be enabled before updating a user's email.");
	        }
        }
        
        if(m_language != null) {
            if(l_pmbInstance.isSetUserLanguageCodeEnabled()) {
                l_user.setUserLanguageCode(m_language, p_context);
                l_userModified = true;
            }
	        else {
	            throw new PlugInException(m_className+":248  The PrincipalManagerBase implementation has disabled "+
	                              "updating a user's language.  This must be enabled before updating a user's language.");
	        }
        }
        
        if(m_timezone != null) {
            if(l_pmbInstance.isSetUserTimezoneCodeEnabled()) {
                l_user.setUserTimezoneCode(m_timezone, p_context);
                l_userModified = true;
            }
	        else {
	            throw new PlugInException(m_className+":261  The PrincipalManagerBase implementation has disabled "+
	                              "updating a user's timezone.  This must be enabled before updating a user's timezone.");
	        }
        }
        if(m_dateFormat != null) {
            if(l_pmbInstance.isSetUserDateTimeFormatEnabled()) {
                l_user.setUserDateTimeFormat(m_dateFormat);
                l_userModified = true;
            }
	        else {
	            throw new PlugInException(m_className+":274  The PrincipalManagerBase implementation has disabled "+
	                              "updating a user's date format.  This must be enabled before updating a user's date format.");
	        }
        }
        
        // A modify with no field to change is reported as an error, not ignored.
        if(!l_userModified) {
            throw new PlugInException(m_className+":349  User '"+m_userID+"' on location '"+m_userLocation+"' not modified. " +
                    "No relevant parameters specified.");
        }
        
        // Initialize the user if it has a home directory
        InternalUser l_internalUser = new InternalUser(l_user);
        l_internalUser.initializeUserIfHasHome(p_context);
    }


    /**
     * Clean up a user (must exist)
     * @param p_context     Context to be executed in.
     * @throws BridelinException
     *
     */
    private void CleanupUser(Context p_context) throws BridelinException
    {
        validate(p_context);

        UserBase l_user = findUser(m_userID, m_userLocation, p_context);
        PrincipalManagerBase l_instance = null;

        if(l_user != null){ // is valid

        	// Cleanup needs the principal manager that owns this user, found by the user's
        	// implementation name rather than the preferred one.
        	l_instance = InstanceManager.getPrincipalManagerInstance( ManagerCache.getPrincipalImplID(l_user.getPrincipalImplName()) );
        	
        	// If principal manager not there for cleanup, throw error
            if (l_instance == null){
                throw new PlugInException(m_className+":338  The PrincipalManagerBase could not be found.");
        	}


            PrincipalManager.cleanupUser(l_user.getPrincipalID(), true);
        }
        else // not valid
            throw new PlugInException(m_className+":303  User with id "+m_userID+" could not be found.");
    }

    /**
     * Delete a user (must exist).<br/>
     *
     * @param p_context     Context to be executed in.
     *
     * @throws BridelinException
     */
    private void DeleteUser(Context p_context) throws BridelinException
    {
        validate(p_context);

        UserBase l_user = findUser(m_userID, m_userLocation, p_context);
        PrincipalManagerBase l_instance = null;

        if(l_user != null){ // is valid

        	l_instance = InstanceManager.getPrincipalManagerInstance( ManagerCache.getPrincipalImplID(l_user.getPrincipalImplName()) );
        	
            // Deletion is allowed only when that user's principal manager allows user creation;
            // otherwise the CLEANUP action is the way to remove the user's data.
            if (l_instance == null || !l_instance.isCreateUserEnabled()){
                throw new PlugInException(m_className+":347  The PrincipalManagerBase "+
                                          "implementation has disabled user deletion probably because it is using an external user "+
                                          "directory.  You can clean up a user's data in WFS with the CLEANUP action.");
            }

            PrincipalManager.deleteUser(l_user);
        }
        else // not valid
            throw new PlugInException(m_className+":303  User with id "+m_userID+" could not be found.");
    }
    
    /**
     * Finds the a user in a given location
     * @param p_userID the user's id 
     * @param p_userLocation  the user's location
     * @throws BridelinException 
     * @return UserBase object of a matching user (or throws PluginException if not found)
     */
    private UserBase findUser(String p_userID, String p_userLocation, Context p_context) throws BridelinException
    {
        // This throws when the user is not found, so callers never get null back.
        UserBase l_user = PrincipalManager.findUser(p_userID, p_userLocation);
        if (l_user == null) // not valid
            throw new PlugInException(m_className+":303  User with id "+p_userID+" could not be found in the specified location " + p_userLocation);
        return l_user;
    }

    // Private members
    private String      m_userID = null;
    private String      m_userLocation = null;
    private String      m_password = null;
    private String      m_homeDirectory = null;
    private String      m_homeDirVirtualServerName = null;
    private VirtualServer m_homeDirVirtualServer = null;
    private String      m_displayName = null;
    private String      m_email = null;
    private String      m_language = null;
    private String      m_timezone = null;
    private Integer     m_dateFormat = null;
    private String      m_newUserTemplateName = null;
    private String      m_userIDRename = null;

    private NewUserTemplate m_userTemplate = null;
    private String      m_homeDirParent = null;


    /**
     * used to identify the classname used in the BridelinException
     */
    private static String m_className = "com.bridelin.storageServer.admin.UserActionHandler";

static
{
// Change the Id and check if the string matches the class file

    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/UserActionHandler.java#44 $");
}
}
