package com.bridelin.storageServer.admin;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.InternalUser;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.security.api.GlobalGroup;
import com.bridelin.security.api.InvalidEmailAddressException;
import com.bridelin.security.api.InvalidIDException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles admin requests for modifying and deleting users and global groups,
 * and for changing a user's home directory.
 */
public class AdminReqHandler {

    private boolean m_returnStatus = true; //true == success, false == failure
    private String m_returnMsg = ""; //message formatted before it's returned
    private String m_overriddenTarget = null;

    public void modifyUser(HttpServletRequest p_req, Context p_context)
        throws StorageServerException, AdminInputException{

        String l_principalID = ServletUtil.getStringParameter(p_req, "name", "");
        String l_password1 = ServletUtil.getStringParameter(p_req, "password", "");
        String l_password2 = ServletUtil.getStringParameter(p_req, "password2", "");
        String l_fullName = ServletUtil.getStringParameter(p_req, "fullname", "");
        String l_email = ServletUtil.getStringParameter(p_req, "email", "");

        //retrieve new per-user settings
        String l_language = ServletUtil.getStringParameter(p_req, "language", "");
        String l_timezone = ServletUtil.getStringParameter(p_req, "timezone", "");
        int l_dateFormat = ServletUtil.getIntParameter(p_req, "dateformat", -1);

        if(l_principalID.equals("")) {
            throw new StorageServerException("AdminReqHandler:1756 - Must have principalID parameter", p_context);
        }

        try{
            UserBase l_user = null;
            l_user = PrincipalManager.findUser(l_principalID);

            if(l_user == null) {
                throw new StorageServerException("AdminReqHandler:1761 - Invalid User PrincipalID: " + l_principalID, p_context);
            }
            // Use the principal manager that owns this user; fall back to the context's preferred
            // one when that implementation is not registered.
            PrincipalManagerBase l_pmbInstance = InstanceManager.getPrincipalManagerInstance(ManagerCache.getPrincipalImplID(l_user.getPrincipalImplName()));
            if(l_pmbInstance == null)
            {
                com.bridelin.storageServer.api.webApplication.ContextConfigData l_config =
                                p_context.getContextConfigData();
                l_pmbInstance = PrincipalManager.getPreferredPrincipalManagerImpl(l_config);
            }

            // Change the password only if both passwords are not empty
            if(!l_password1.equals("") && !l_password2.equals("")) {
                if(!l_password1.equals(l_password2))
                    throw new AdminInputException("AdminReqHandler:1768", "USER_UNMATCHED_PASSWORDS", p_context);
                // Only the encrypted form is stored as the authenticator, never the plain text.
                l_user.setAuthenticator(InternalUser.encryptPassword(l_password1));
            }

            // If the passed in fullname is different from the one currently saved
            // and change display name is enabled,
            // then save it.
            if(!l_fullName.equals("") && !l_fullName.equals(l_user.getDisplayName()) &&
                       l_pmbInstance.isSetDisplayNameEnabled()) {
                l_user.setDisplayName(l_fullName);
            }

            //If new email is valid and set email is enabled
            // changed set it in the database
            if(l_pmbInstance.isSetEmailEnabled()) {
                // An empty email passes validation, so with email setting enabled a blank field
                // clears a stored address.
                if(!l_email.equals("") && !UserBase.isValidEmailAddress(l_email)) {
                    throw new AdminInputException("AdminReqHandler:2261", "INVALID_EMAIL_ADDRESS", p_context);
                }
                try {
                    if(!l_email.equals(l_user.getEmailAddress()) && l_pmbInstance.isSetEmailEnabled()) {
                        l_user.setEmailAddress(l_email);
                    }
                } catch(InvalidEmailAddressException l_ieae) {
                    //If something still fails saving, explicitly print the message that this
                    // could be caused by the ascii only setting
                    throw new AdminInputException("AdminReqHandler:1784", "USER_EMAIL_ASCII_ONLY", p_context);
                }
            }
            // If the passed in language code is different from the one
            // currently saved
            // and set userlanguagecode is enabled,
            // then save it.
            if(l_pmbInstance.isSetUserLanguageCodeEnabled() && !l_language.equals("") && !l_language.equals(l_user.getLanguageCode()))
            {
                l_user.setUserLanguageCode(l_language, p_context);
            }
            //If the passed in timezone code is different from the one
            //currently saved
            // and set time zone is enabled,
            // then save it
            if(l_pmbInstance.isSetUserTimezoneCodeEnabled() && !l_timezone.equals("") && !l_timezone.equals(l_user.getTimezoneCode()))
            {
                l_user.setUserTimezoneCode(l_timezone, p_context);
            }
            //If the passed in user dateformat is different from the one
            //currently saved and set user dateformat is enabled,
            //then save it
            if(l_pmbInstance.isSetUserDateTimeFormatEnabled() && l_dateFormat != -1 && l_dateFormat != l_user.getDateFormatCode())
            {
                l_user.setUserDateTimeFormat(l_dateFormat);
            }

            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERMODIFY_SUCCESS_FORMAT",
                                                                 new String[]{l_user.getID(), l_user.getLocation()});
        } catch(java.lang.NumberFormatException l_nfe) {
            throw new AdminInputException("AdminReqHandler:1811", "USER_MODIFY_ENTERED_CHARS_NUM_FIELD", p_context);
        } catch(AdminInputException l_aie) {
            // Rethrown unchanged so it is not wrapped by the broader BridelinException handler
            // below.
            throw l_aie;
        } catch(BridelinException l_xe) {
            // A rejected password is reported as too short, whatever the exact rule that failed.
            if(l_xe instanceof com.bridelin.security.api.PasswordException)
                throw new AdminInputException("AdminReqHandler:2356", "ERROR_SHORT_PASSWORD", p_context);
            // Storage errors pass through as they are; any other Bridelin error is wrapped with the
            // context.
            if(l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1220", l_xe, p_context);
        }

        if( XSSLog.m_bAdminTrace ) {
            XSSLog.log(35, "AdminReqHandler:1170 modifyUser", m_returnMsg,
                       "By " + p_req.getRemoteAddr());
        }
    }

    public boolean modifyUserName(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context)
        throws StorageServerException, AdminInputException {

        String l_principalID = ServletUtil.getStringParameter(p_req, "name", "");
        String l_newUserName = ServletUtil.getStringParameter(p_req, "newusername", "");
        // The home dir name is decoded against the request's content type and trimmed, so a value
        // of only spaces becomes empty here.
        String l_newHomeDirName = ServletUtil.httpFormSafe2String(ServletUtil.getStringParameter(p_req, "newhomedir", ""), p_req.getContentType()).trim();
        String l_newHomeVServerName = ServletUtil.getStringParameter(p_req, "newhomevserver", "");
        boolean l_createNewHome = InternalAdminUtil.getBooleanParameter(p_req, "createnewhome", Boolean.FALSE);
        boolean l_moveContent = InternalAdminUtil.getBooleanParameter(p_req, "movecontent", Boolean.FALSE);
        boolean l_deleteOldHome = InternalAdminUtil.getBooleanParameter(p_req, "deleteoldhome", Boolean.FALSE);
        boolean l_force = InternalAdminUtil.getBooleanParameter(p_req, "force", Boolean.FALSE);

        if(l_principalID.equals("")) {
            throw new StorageServerException("AdminReqHandler:1773 - Must have principalID parameter", p_context);
        }

        boolean l_result = true;
        try{
            // Check if the new user name already exists
            UserBase l_user = null;
            UserBase l_existingUser = null;
            String l_userVServerName = "";
            l_user = PrincipalManager.findUser(l_principalID);
            if(l_user == null) {
                throw new WFSSecurityException("AdminReqHandler:1781 - Invalid user principalID: " + l_principalID);
            }
            l_userVServerName = l_user.getLocation();
            VirtualServer l_userVServer = VirtualServer.find(l_userVServerName);
            if(l_userVServer == null) {
                throw new StorageServerException("AdminReqHandler:1787 - Invalid user virtual server: " + l_userVServerName, p_context);
            }

            // A blank new name, or one equal to the current ID, skips renaming entirely; only the
            // home dir step below still runs.
            if(!l_newUserName.equals(l_user.getID()) && !l_newUserName.equals("")) {
                // Uniqueness is checked only on the user's own virtual server, so the same name on
                // another location is not treated as a clash.
                l_existingUser = PrincipalManager.findUser(l_newUserName, l_userVServerName);
                if(l_existingUser != null) {
                    if( XSSLog.m_bInfo ) {
                        XSSLog.log(36, "AdminReqHandler:1795", "Username '" + l_newUserName + "' on location '" + l_userVServerName + "' already exists.");
                    }
                    throw new AdminInputException("AdminReqHandler:1853", "USER_NAME_ALREADY_EXISTS_FORMAT", new String[] {l_newUserName}, p_context);
                }
                PrincipalManagerBase l_pmbInstance = InstanceManager.getPrincipalManagerInstance(ManagerCache.getPrincipalImplID(l_user.getPrincipalImplName()));
                if(l_pmbInstance == null)
                {
                    com.bridelin.storageServer.api.webApplication.ContextConfigData l_config =
                                p_context.getContextConfigData();
                    l_pmbInstance = PrincipalManager.getPreferredPrincipalManagerImpl(l_config);
                }
                // Renaming depends on the user's principal manager; when it does not allow setting
                // IDs the request fails rather than silently keeping the old name.
                if(l_pmbInstance.isSetUserIDEnabled()) {
                   l_user.setID(l_newUserName);
                }
                else{
                    throw new StorageServerException("AdminReqHandler:1805 - Trying to modify username when not support by user model", p_context);
                }
            }
            // Now do any needed home dir updating
            l_result = internalModifyUserHomeDir(p_req, p_res, l_newHomeDirName, l_newHomeVServerName, l_createNewHome, l_moveContent, l_deleteOldHome, l_force, l_user, p_context);
        } catch(AdminInputException l_aie) {
            // A failure marks the handler's status as failed before rethrowing, so a caller
            // reading m_returnStatus sees the error.
            m_returnStatus = false;
            throw l_aie;
        } catch(BridelinException l_xe) {
            m_returnStatus = false;
            // An invalid ID from setID is turned into an input error for the form instead of a
            // server error.
            if(l_xe instanceof InvalidIDException)
                throw new AdminInputException("AdminReqHandler:2081", "ERROR_INVALID_USERID", p_context);
            if(l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1820", l_xe, p_context);
        }

        if( XSSLog.m_bAdminTrace ) {
            XSSLog.log(35, "AdminReqHandler:1825 modifyUserName", m_returnMsg, "By " + p_req.getRemoteAddr());
        }
        return l_result;
    }

    public boolean modifyUserHomeDir(HttpServletRequest p_req, HttpServletResponse p_res, Context p_context)
        throws StorageServerException, AdminInputException {

        String l_newHomeDirName = ServletUtil.httpFormSafe2String(ServletUtil.getStringParameter(p_req, "newhomedir", ""), p_req.getContentType()).trim();
        String l_newHomeVServerName = ServletUtil.getStringParameter(p_req, "newhomevserver", "");
        boolean l_createNewHome = InternalAdminUtil.getBooleanParameter(p_req, "createnewhome", Boolean.FALSE);
        boolean l_moveContent = InternalAdminUtil.getBooleanParameter(p_req, "movecontent", Boolean.FALSE);
        boolean l_deleteOldHome = InternalAdminUtil.getBooleanParameter(p_req, "deleteoldhome", Boolean.FALSE);
        boolean l_force = InternalAdminUtil.getBooleanParameter(p_req, "force", Boolean.FALSE);

        // The trace logs whatever m_returnMsg holds before the change is made, so it can carry
        // text from an earlier call on this handler.
        if( XSSLog.m_bAdminTrace ) {
            XSSLog.log(35, "AdminReqHandler:1845 modifyUserHomeDir", m_returnMsg, "By " + p_req.getRemoteAddr());
        }

        // Passes no user, unlike modifyUserName, so the home dir step has to identify the user
        // itself.
        return internalModifyUserHomeDir(p_req, p_res, l_newHomeDirName, l_newHomeVServerName, l_createNewHome, l_moveContent, l_deleteOldHome, l_force, null, p_context);
    }

    public void deleteUser(HttpServletRequest p_req, Context p_context)
        throws StorageServerException{
        String l_name = ServletUtil.getStringParameter(p_req, "name", "");

        try{
            // No check for an unknown name here, so a missing user is not turned into a message of
            // its own.
            UserBase l_user = PrincipalManager.findUser(l_name);

            // ID and location are read before deletion so they can still go into the success
            // message.
            String l_id = l_user.getID();
            String l_location = l_user.getLocation();

            PrincipalManager.deleteUser(l_user);

            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_USERDELETE_SUCCESS_FORMAT",
                                                                 new String[]{l_id, l_location});
        } catch(BridelinException l_xe) {
            if(l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:34", l_xe, p_context);
        }

        if( XSSLog.m_bAdminTrace ) {
            XSSLog.log(35, "AdminReqHandler:1180 deleteUser", m_returnMsg, "By " + p_req.getRemoteAddr());
        }
    }

    public void addGlobalGroup(HttpServletRequest p_req, Context p_context)
        throws StorageServerException, AdminInputException{
        String l_name = ServletUtil.getStringParameter(p_req, "name", "");
        String l_groupLocation = ServletUtil.getStringParameter(p_req, "vserver", null);
        String l_description = ServletUtil.getStringParameter(p_req, "description", "");
        // Up to numusers indexed fields (username0, uservserver0, ...) are read, five when not
        // given; blank slots are skipped.
        int l_numusers = ServletUtil.getIntParameter(p_req, "numusers", 5);

        //first test for null values
        if(l_name.equals(""))
            throw new AdminInputException("AdminReqHandler:1941", "GROUP_CREATE_NAME_EMPTY", p_context);
        // Rejects a name made only of whitespace; names that merely contain spaces are allowed.
        Pattern l_forbiddenInputPatter = Pattern.compile("\\s+");
        Matcher l_forbiddenInputMatcher = l_forbiddenInputPatter.matcher(l_name);
        if(l_forbiddenInputMatcher.matches())
            throw new AdminInputException("AdminReqHandler:2775", "XM_LABEL_WHITESPACE_GROUP_NAME", p_context);

        // retrieve the collection of Users indicated by the system
        Collection l_users = new LinkedList();
        Collection l_invalidUsernames = new LinkedList();
        boolean l_invalidUserFound = false;
        GlobalGroup l_group = null;

        try {
            for(int i = 0; i < l_numusers; i++) {
                String l_username = ServletUtil.getStringParameter(p_req, "username" + i, "");
                String l_userLocation = ServletUtil.getStringParameter(p_req, "uservserver" + i, "");
                if(!l_username.equals("")) {
                    UserBase l_tempUser = PrincipalManager.findUser(l_username, l_userLocation);
                    if(l_tempUser != null)
                        l_users.add(l_tempUser);
                    else {
                        // Lookups continue after an unknown user so every bad name can be reported
                        // in one pass.
                        l_invalidUserFound = true;
                        l_invalidUsernames.add(l_username);
                    }
                }
            }
        } catch(BridelinException l_xe) {
            if(l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:2188 - " + l_xe.getMessage(), l_xe, p_context);
        }
        //if there are any invalid users, report them and go back to the create page
        if(l_invalidUserFound) {
            overrideTarget("creategroup.jsp");
            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUPADD_INVALIDUSERS");
            Iterator l_it = l_invalidUsernames.iterator();
            while(l_it.hasNext())
                addToReturnMsg((String) l_it.next());
        } else { //there are no invalid users, so continue on

            // now attempt to create the group
            try {
                PrincipalManagerBase l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
                // Groups are always created through the core principal manager, with the
                // unauthenticated principal as creator.
                l_group = ((BridelinCorePrincipalManager) l_xyCoreInstance).createGlobalGroup(l_name, l_groupLocation, l_description, PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID);
            } catch(DuplicatePrincipalException l_dgme) {
                throw new AdminInputException("AdminReqHandler:2231", "GROUP_ADD_GROUP_ALREADY_EXISTS_FORMAT",
                                              new String[] {l_name, l_groupLocation}, p_context);
            } catch(BridelinException l_xe) {
                if(l_xe instanceof StorageServerException)
                    throw (StorageServerException) l_xe;
                else
                    throw new StorageServerException("AdminReqHandler:2213 - " + l_xe.getMessage(), l_xe, p_context);
            }

            // add each user to the group
            try {
                // The new group's principal ID is exposed on the request so the next page can
                // address the group.
                p_req.setAttribute("principalid", l_group.getPrincipalID());
                Iterator l_it = l_users.iterator();
                while(l_it.hasNext()) {
                    // Members are added one by one; if one fails the group still exists with the
                    // members added so far.
                    l_group.addMember((UserBase) l_it.next());
                }

                m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUPADD_SUCCESS_FORMAT",
                                                                     new String[]{l_group.getID(), l_group.getLocation()});
            } catch(DuplicatePrincipalException l_dgme) {
                // A duplicate while adding members means a user listed twice or already in the
                // group.
                throw new AdminInputException("AdminReqHandler:2231", "GROUP_ADD_USER_ALREADY_BELONGS", p_context);
            } catch(BridelinException l_xe) {
                if(l_xe instanceof StorageServerException)
                    throw (StorageServerException) l_xe;
                else
                    throw new StorageServerException("AdminReqHandler:2235 - " + l_xe.getMessage(), l_xe, p_context);
            }
        }//end of else of if(fail)
        if( XSSLog.m_bAdminTrace ) {
            XSSLog.log(35, "AdminReqHandler:2240 addGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
        }
    }

    public void deleteGlobalGroup(HttpServletRequest p_req, Context p_context)
        throws StorageServerException{
        String l_groupID = ServletUtil.getStringParameter(p_req, "principalid", "");
        try{
            BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
            GlobalGroup l_group = l_xyCoreInstance.findGlobalGroup(l_groupID);

            // ID and location are kept before the delete so the message can still name the group.
            String l_id = l_group.getID();
            String l_location = l_group.getLocation();

            l_xyCoreInstance.deleteGlobalGroup(l_group);
            m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUPDELETE_SUCCESS_FORMAT", new String[]{l_id, l_location});

        } catch(BridelinException l_xe) {
            if(l_xe instanceof StorageServerException)
                throw (StorageServerException) l_xe;
            else
                throw new StorageServerException("AdminReqHandler:1597", l_xe, p_context);
        }

        if( XSSLog.m_bAdminTrace ) {
            XSSLog.log(35, "AdminReqHandler:1601 deleteGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
        }
    }

    public void overrideTarget(String p_newTarget)
    {
        // Lets a handler send the request to a different page than normal, as addGlobalGroup does
        // when users are invalid.
        m_overriddenTarget = p_newTarget;
    }

    public void modifyGlobalGroup(HttpServletRequest p_req, Context p_context)
    throws StorageServerException{
        String l_groupID = ServletUtil.getStringParameter(p_req, "principalid", "");
        String l_existingDescription = ServletUtil.getStringParameter(p_req, "description", "");
        String l_newDescription = ServletUtil.getStringParameter(p_req, "newdescription", "");
        String l_existingName = ServletUtil.getStringParameter(p_req, "name", "");
        String l_newName = ServletUtil.getStringParameter(p_req, "newname", "");

        GlobalGroup l_group = null;
        try {
            BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
            l_group = l_xyCoreInstance.findGlobalGroup(l_groupID);

            boolean l_changedName = false;
            boolean l_changedDesc = false;
            // Change is detected by comparing the form's old and new values, not the stored group;
            // an unknown group changes nothing.
            if(!l_existingName.equals(l_newName) && l_group != null) {
                l_group.setName(l_newName);
                l_changedName = true;
            }
            if(!l_existingDescription.equals(l_newDescription) && l_group != null) {
                l_group.setDescription(l_newDescription);
                l_changedDesc = true;
            }

            // With no change m_returnMsg keeps its earlier value, since none of the branches set
            // it.
            if(l_changedName && l_changedDesc) {
                m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUP_GROUPCHANGED");
            } else if(l_changedName) {
                m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUP_NAMECHANGED");
            } else if(l_changedDesc) {
                m_returnMsg = InternalAdminUtil.translateAdminString(p_req, "ADMINREQHANDLER_GLOBALGROUP_DESCRIPTIONCHANGED");
            }

        } catch(BridelinException l_xe) {
            if(l_xe instanceof StorageServerException) {
                throw (StorageServerException) l_xe;
            } else {
                throw new StorageServerException("AdminReqHandler:1630" , l_xe, p_context);
            }
        }

        if( XSSLog.m_bAdminTrace ) {
            XSSLog.log(35, "AdminReqHandler:1635 modifyGlobalGroup", m_returnMsg, "By " + p_req.getRemoteAddr());
        }
    }
}
