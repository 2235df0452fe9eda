package com.bridelin.security.api;

import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.storageServer.admin.api.AdminInputException;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.ServerGroup;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.directoryService.Domain;
import com.bridelin.storageServer.api.userTemplates.DirectoryTemplate;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.UserAuthInfo;

import javax.portlet.PortletRequest;

/**
 * This class controls how Bridelin portlets find the authenticated portal user. Custom implementations
 * can extend this class and be plugged in through the portlet property file.
 */
public class PortletSessionManagerBase {

    static {
        // These calls are made only so server parameters and logging get set up when the class
        // loads; failures are printed but do not stop the class from loading.
        try
        {
            // Simple way to get initialization done right away...
            Parameters.getCustomLogClasses();
            ServerGroup.getCurrentServerGroup().getLogFileName();
        }
        catch ( Exception l_ex )
        {
            System.out.println( "PortletSessionManagerBase:202 - Error loading parameters." );
            l_ex.printStackTrace();
        }
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/PortletSessionManagerBase.java#1 $");
    }

    /**
     * Returns a userBase object if there is an authenticated portal user.
     * Returns null if no user is found.
     */
    public UserBase getUserFromAuthentication(PortletRequest p_request) throws BridelinException {
        // Returns null when the request has no user name or no matching principal is found; only a
        // found user goes on to home directory setup.
        UserBase l_user = null;
        try {
            l_user = getUserFromRequest(p_request);
            if (l_user != null){
                l_user = initializeUser(l_user, p_request);
            }
        }
        catch(Exception l_ex) {
            // Every failure, checked or not, reaches the caller as a PlugInException.
            XSSLog.logException(26, "PortletSessionManagerBase.getAuthenticatedUser:90", l_ex);
            if(l_ex instanceof PlugInException) { throw (PlugInException) l_ex; }
            else { throw new PlugInException("PortletSessionManagerBase.getAuthenticatedUser:85", l_ex); }
        }
        return l_user;
    }

    /**
     * First tries the name and location parsed from the request user, then searches each domain or
     * virtual server by user name only, returning the first match.
     */
    private UserBase getUserFromRequest(PortletRequest p_req) throws Exception {
        UserBase l_user = null;

        // get the authenticated user
        String l_usernameAndDomain = getUsernameAndDomain(p_req);

        // continue if we have an username
        if(l_usernameAndDomain != null){

            // get auth info.
            UserAuthInfo l_auth = UserAuthInfo.getUserNameAuthInfo(l_usernameAndDomain, null, null);

            // try to find the user
            l_user = PrincipalManager.findUser(l_auth.getUserName(), l_auth.getLocation());

            // The fallback search runs only when the exact lookup misses; the locations come in
            // the order the directory or server lists them.
            if (l_user != null) {

                // found user .. return.
                return l_user;

            }else{

                // user was not found .. try all domains or virtual servers

                // get domains or vs as string array
                String[] l_locations = getUserLocations(p_req);
                if (XSSLog.m_bBridelinSessionTrace) XSSLog.log(26, "PortletSessionManagerBase.getUserFromRequest:287", "username: " + l_auth.getUserName()
                                                                                 + " locations: " + StringUtil.stringArrayToString(l_locations, ""));

                // only start looking for user if username was valid
                if ( l_auth.getUserName() != null ){
                    // try all locations for user
                    for ( int i = 0; i < l_locations.length; i++ ) {

                        // try all locations for user
                        l_user = PrincipalManager.findUser(l_auth.getUserName(), l_locations[i] );
                        if(l_user != null){
                            return l_user;
                        }
                    }
                }
            }

        }else{
            // failed to find user
            return l_user;
        }
        return l_user;
    }

    // prefer the remote user; fall back to the name of the user principal
    private String getUsernameAndDomain(PortletRequest p_request) {
        String l_username = null;

        String l_rmtUser = p_request.getRemoteUser();
        java.security.Principal l_prin = p_request.getUserPrincipal();
        String l_prinName = null;
        if (l_prin != null){
            l_prinName = l_prin.getName();
        }

        if(l_rmtUser != null){
            l_username = l_rmtUser;
        } else if(l_prinName != null){
            l_username = l_prinName;
        }

        if(XSSLog.m_bBridelinSessionTrace) XSSLog.log(26, "PortletSessionManagerBase.java.getUsername:313", "request.getRemoteUser(): "
                                                                                                              +l_rmtUser
                                                                                                              +" (l_prin == null): "
                                                                                                              +(l_prin == null)
                                                                                                              +" principal.getName(): "
                                                                                                              +l_prinName
                                                                                                              +" username: "
                                                                                                              +l_username);

        return l_username;
    }

    // returns the user domain names when LDAP is used, otherwise the virtual server names
    private String[] getUserLocations(PortletRequest p_request) throws BridelinException {
        // initialize as null
        String[] l_locations = null;

        // A non-zero LDAP type means locations are user domain names; zero means virtual server
        // names.
        if(Parameters.getLdapType() != 0){
            // then we are using ldap and should use the user domains
            Domain[] l_userDomains = Domain.getUserDomains();   //returns only those domains that have user syncing enabled.
            // Null becomes an empty array so callers loop zero times instead of failing.
            if (l_userDomains == null){
                l_userDomains = new Domain[0];
            }

            //move the domains objects to an array of strings with the domain names
            String[] l_userDomainNames = new String[l_userDomains.length];
            for (int i=0; i < l_userDomains.length; i++ ) {
                    l_userDomainNames[i] = l_userDomains[i].getName();
            }
            l_locations = l_userDomainNames;

        }else{
            // then we are using virtual servers

            // lookup virtual servers
            VirtualServer[] l_vServers = VirtualServer.findVirtualServers();
            // A null list becomes an empty array, just as with domains.
            if ( l_vServers == null ) {
                l_vServers = new VirtualServer[0];
            }

            // create a string array of virtual server names
            String[] l_vServerNames = new String[l_vServers.length];
            for ( int i = 0; i < l_vServers.length; i++ ) {
                l_vServerNames[i] = l_vServers[i].getName();
            }

            // mark this list as our locations array
            l_locations = l_vServerNames;
        }

        return l_locations;
    }

    private UserBase initializeUser(UserBase p_user, PortletRequest p_req) throws BridelinException {
        // A new home directory goes on the default virtual server unless the user names one.
        VirtualServer l_vServer = VirtualServer.getDefaultVirtualServer();
        // Note: If initHomeDir returns a copy of the user, the copy will contain the new home directory.
        // So all access to the user object for this request should be based off the return of this method.
        return initHomeDir(p_user, l_vServer);
    }

    /**
     * Runs in its own admin transaction: commits on success and rolls back in finally if anything
     * threw before the commit.
     */
    private static UserBase initHomeDir(UserBase p_user, VirtualServer p_homeDirVServer) throws BridelinException{
        UserBase l_user = p_user;
        try{
            // Beginning of transaction block
            Context l_context = null;
            try {
                l_context = AdminUtil.getContextForAdmin("BridelinUtil.initHomeDir:490");

                // Create the initial homedir if necessary
                FileSystemDirectory l_homeDir = l_user.getHomeDirectory(l_context);
                // A user who already has a home directory is returned unchanged, and the
                // transaction commits with no writes.
                if (l_homeDir == null){
                    XSSLog.log(26, "BridelinUtil.initHomeDir:594", "No home dir defined.");

                    // See if there is a home directory name in the user
                    String l_homeDirName = p_user.getHomeDirectoryName();
                    VirtualServer l_homeDirVServer = p_user.getHomeDirectoryVirtualServer(); // May be the default v.s.
                    if (l_homeDirVServer == null) {
                        l_homeDirVServer = p_homeDirVServer;
                    }

                    // If no directory name passed in, create new one
                    if (l_homeDirName == null || l_homeDirName.equals("")) {
                        l_homeDirName = getNewHomeDirName(p_user, l_homeDirVServer, null, l_context);
                    }

                    // See if this name already exists
                    FileSystemEntry l_dir = null;
                    l_dir = FileSystem.findEntry(l_homeDirVServer, l_homeDirName, false, l_context);
                    // An existing entry at the chosen name is an error; this method never reuses
                    // or overwrites an existing entry.
                    if (l_dir != null){
                        throw new PlugInException("BridelinUtil.initHomeDir:509 - Unable to create home dir: " + l_homeDirName);
                    }

                    // Create home directory
                    l_user = InternalUsersUtil.findUncachedVersionOfUser(p_user);
                    if(l_user == null){
                        throw new WFSSecurityException("Could not find user: "+p_user.getPrincipalID());
                    }
                    createHomeDir(l_homeDirName, l_homeDirVServer, l_context, l_user);
                }

                l_context.commitContext();
                // Clearing the context after the commit keeps the finally block from rolling back
                // committed work.
                l_context = null;
            } finally {
                if (l_context != null) {
                    l_context.rollbackContext();
                    l_context = null;
                }
            } // End of transaction block
        }catch(Exception l_ex){
            XSSLog.logException(26, "BridelinUtil.initHomeDir:523", l_ex );
            // Any other exception is wrapped so callers only ever see a PlugInException.
            if ( l_ex instanceof PlugInException ) throw (PlugInException) l_ex;
            else throw new PlugInException("BridelinUtil.initHomeDir:523", l_ex);
        }

        return l_user;
    }

    /**
     * This method is used for creating home directory names in the containing directory. This method
     * will only create names of the form "<containing dir>/<user id>", "<containing dir>/<user id>1", ...,
     * "<containing dir>/<user id>10"
     */
    private static String getNewHomeDirName(UserBase p_user, VirtualServer p_newHomeDirVServer, String p_containingDirPath, Context p_context) throws BridelinException{
        String l_newHomeDirName = null;

        // With no containing path, names start at the root, for example "/" plus the user id.
        String l_containingDirPath = p_containingDirPath;
        if (l_containingDirPath == null){
            l_containingDirPath = "";
        }

        if (p_user == null || p_newHomeDirVServer == null || p_context == null){
            throw new PlugInException("BridelinUtil.getNewHomeDirName:529");
        }

        // declare some stuff for loops
        FileSystemEntry l_entry = null;
        // If "<id>" and "<id>1" through "<id>10" all exist, the loop ends without finding a free
        // name and "<id>10" is returned; initHomeDir then fails because that entry exists.
        int i;

        // base home dir name
        l_newHomeDirName = l_containingDirPath + "/" + p_user.getID();

        // try to find a "<containing dir>/<user id>" directory
        l_entry = FileSystem.findEntry(p_newHomeDirVServer, l_newHomeDirName, false, p_context);
        if (l_entry != null){
            // then we have to try out -> "<containing dir>/<user id>i" for homedir
            String l_baseHomeDirName = l_newHomeDirName;
            for(i=1; i<=10; i++){
                l_newHomeDirName = l_baseHomeDirName + i;
                // try to find this particular (add the number suffix/extension)
                l_entry = FileSystem.findEntry(p_newHomeDirVServer, l_newHomeDirName, false, p_context);
                if (l_entry == null){
                    // we can use this particular entry name
                    break;
                }
            }
        }
        return l_newHomeDirName;
    }

    // Note: all caller has to do is rollback the context if an exception is thrown.
    // Takes a UserBase object as an argument
    private static FileSystemDirectory createHomeDir(String p_newHomeDirFullPath, VirtualServer p_newHomeDirVServer, Context p_context, UserBase p_user) throws AdminInputException,
                                                                                                                                                              BridelinException{
        if(XSSLog.m_bBridelinSessionTrace) XSSLog.log(26, "BridelinUtil.createHomeDir:525", " p_newHomeDirFullPath: "
                                                                                                    + p_newHomeDirFullPath
                                                                                                    + " p_newHomeDirVServer.getName(): "
                                                                                                    + p_newHomeDirVServer.getName()
                                                                                                    + " p_user: "
                                                                                                    + p_user.getID() );

        //some local vars
        FileSystemDirectory l_newDir = null;
        NewUserTemplate l_template = NewUserTemplate.getDefaultTemplate(p_context);

        //the vserver for the default templates is the vserver where the new homedir is
        String l_parentDir = FileSystemUtil.getParentFullName(p_newHomeDirFullPath);
        String l_homeDirBaseName = FileSystemUtil.getBaseName(p_newHomeDirFullPath);

        DirectoryTemplate l_homeDirTemplate = l_template.getHomeDirectoryTemplate();
        l_homeDirTemplate.createForNewUser(p_newHomeDirVServer, p_user, l_homeDirBaseName, p_context, l_parentDir);

        return l_newDir;
    }
}
