package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.StringUtil;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.Timezone;
import com.bridelin.common.api.URL;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.common.properties.Namespace;
import com.bridelin.common.properties.PropertyID;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.events.UserCreatedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.PropertyNameImpl;
import com.bridelin.security.URLMapImpl;
import com.bridelin.security.api.sql.UserBaseSql;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.api.UserAuthInfo;

import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public abstract class PrincipalManagerBase
{

    /**
     * Determines whether the principal manager supports creation of principals.
     *
     * @return true if principal creation is enabled, false otherwise
     */
    public boolean isCreateEnabled()
    {
        return false;
    }

    /**
     * Determines whether the principal manager supports creation of users.
     *
     * @return true if user creation is enabled, false otherwise
     */
    public boolean isCreateUserEnabled()
    {
        return isCreateEnabled();
    }


    /**
     * Determines whether the principal manager supports contact lists.
     *
     * @return true if contact lists are enabled, false otherwise
     */
    public boolean isContactListEnabled() { return false; }


    /**
     * Determines whether the user's authenticator can be changed in this
     * principal manager
     *
     * @return true if the authenticator can be changed
     *         false otherwise
     */
    public boolean isSetAuthenticatorEnabled() { return false; }


    /**
     * Determines whether the user's email address can be set.
     *
     * @return true if user emails can be changed
     *         false otherwise
     */
    public boolean isSetEmailEnabled() { return false; }


    /**
     * Determines whether the user's display name can be set in this
     * principal manager
     *
     * @return true if display name can be set
     *         false otherwise
     */
    public boolean isSetDisplayNameEnabled() { return false; }


    /**
     * Determines whether the user's date-time format can be set in this
     * principal manager
     *
     * @return true if date-time format set, false otherwise
     */
    public boolean isSetUserDateTimeFormatEnabled() { return false; }


    /**
     * Determines whether the user's language code can be set in this
     * principal manager
     *
     * @return true if language code set, false otherwise
     */
    public boolean isSetUserLanguageCodeEnabled() { return false; }


    /**
     * Determines whether the user's timezone can be set in this
     * principal manager
     *
     * @return true if timezone set, false otherwise
     */
    public boolean isSetUserTimezoneCodeEnabled() { return false; }

    /**
     * Determines whether the global group is enabled.
     *
     * @return true if global group is enabled
     *         false otherwise
     */
    public boolean isGlobalGroupEnabled() { return false; }

    /**
     * Determines whether the principal manager uses contact lists.
     *
     * @return true if principal manager has enabled contact lists
     *         false otherwise
     */
    public boolean areContactListsEnabled() { return false; }

    /**
     * Determines whether the principal manager uses tickets.
     *
     * @return true if principal manager has enabled tickets
     *         false otherwise
     */
    public boolean areTicketsEnabled() { return false; }

    /**
     * Determines whether the principal manager supports user searches.
     *
     * @return true if user searches are supported, false otherwise
     */
    public boolean isSearchForUsersEnabled() { return false; }

    /**
     * Determines whether the principal manager supports group searches.
     *
     * @return true if group searches are supported, false otherwise
     */
    public boolean isSearchForGroupsEnabled() { return false; }

    /**
     * Determines whether the user's home directory can be set in this
     * principal manager
     *
     * @return true if the home directory can be set, false otherwise
     */
    public boolean isSetUserHomeDirectoryEnabled() { return false;}

    /**
     * Determines whether the user's userID can be set in this
     * principal manager
     *
     * @return true if the userID can be set, false otherwise
     */
    public boolean isSetUserIDEnabled() { return false;}

    /**
     * Determines whether the principal manager's getUserCount()
     * implementation is valid. If getUserCount is not implemented then
     * isUserCountEnabled() must return false.
     *
     * @return true if getUserCount is implemented, otherwise false
     */
    public boolean isUserCountEnabled() { return true;}


    /**
     * Determines whether the user provided by the principal manager
     * supports the values the web UI allows to be set.
     *
     * @return true if supported, false otherwise
     */
    public boolean isWebUICompatibleUser()
    {
        return false;
    }


    /**
     * Creates a user record that expires if the user is not registered.
     */
    //The search for user in 'location' in section is based on assumption that 'location' parameter is a virtual server
    public UserBase createUnregisteredUser(String p_UID, String p_location, byte[] p_authenticator, String p_displayName,
        String p_homeDirName, VirtualServer p_homeDirVirtualServer, Integer p_dateTimeFormatMask, String p_timezoneCode,
        String p_languageCode, String p_emailAddress, String p_creatingUser)
            throws InvalidIDException, PasswordException, DuplicatePrincipalException, WFSSecurityException
    {
        // UIDs may only use ASCII letters, digits, '.' and '_'. The null check comes first because
        // isUIDOK dereferences the string.
        if ( (p_UID == null) || (p_UID.equals("")) || (!isUIDOK(p_UID)) )
        {
            throw new InvalidIDException( p_UID, "PrincipalManagerBase:194");
        }
        try
        {
            // A lookup that finds an existing user ends creation with DuplicatePrincipalException.
            // WFSSecurityException is rethrown unchanged so it is not wrapped a second time by the
            // generic handler below.
            UserBase l_existingUser = PrincipalManager.findUser(p_UID, p_location);
            if (l_existingUser != null)
                throw new DuplicatePrincipalException( l_existingUser.getPrincipalID(), "User " + p_UID + " already exists in " + p_location);
        }
        catch (WFSSecurityException l_wse)
        {
            throw l_wse;
        }
        catch (BridelinException l_xe)
        {
            throw new WFSSecurityException( "PrincipalManagerBase:404", l_xe );
        }

        VirtualServer l_vServer = VirtualServer.find(p_location);
        if(l_vServer == null){
            throw new WFSSecurityException( "PrincipalManagerBase:218 - virtual server could not be found with the name of " + p_location);
        }

        // The authenticator must be at least 6 bytes long. This is checked only after the
        // duplicate and virtual server lookups, so a duplicate UID is reported before a short
        // password.
        if ( (p_authenticator == null) || p_authenticator.length < 6 )
        {
            throw new PasswordException( "PrincipalManagerBase:268 - password not long enough");
        }

        // A missing display name falls back to the UID, and the email address is stored
        // lowercased. The uniqueness check in validateEmailUnique therefore needs lowercased input
        // to match what is stored.
        if (p_displayName == null || p_displayName.equals("")) { p_displayName = p_UID; }
        if (p_emailAddress == null) { p_emailAddress = ""; }
        else { p_emailAddress = p_emailAddress.toLowerCase(); }

        // Every user created here is stored with this fixed value in the column that follows the
        // home directory.
        final String l_at = "P";
        Context l_context = null;
        try
        {
            try
            {
                l_context = AdminUtil.getContextForAdmin("NO_USER@PUBLIC");
                JDBCConnection l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();

                UserBaseSql l_userBaseSql = (UserBaseSql) l_dbcon.sqlClassLookup( m_userClassName );

                int l_homeDirVServerID;
                if (p_homeDirVirtualServer != null ) {
                    l_homeDirVServerID = ((VirtualServerImpl) p_homeDirVirtualServer).getID();
                } else {
                    l_homeDirVServerID = ((VirtualServerImpl)VirtualServer.getDefaultVirtualServer()).getID();
                }

                // A null home directory is allowed, but "/" is refused, because
                // purgeUnregisteredUsers would later try to delete the home directory tree.
                if ( p_homeDirName != null && p_homeDirName.equals("/") ){
                  throw new WFSSecurityException("PrincipalManagerBase:313 - Home directory cannot be /");
                }

                Timestamp l_rightNow = ServletUtil.getGMT();
                int l_userServerID = ((VirtualServerImpl)l_vServer).getID();
                // The principal ID has the form segment + UID + "@" + virtual server ID + ":" +
                // sequence value, for example "XY_DEF_USR:bob@1:57". The sequence suffix keeps IDs
                // unique even if the same UID is created again after a deletion.
                String l_principalID = DEFAULT_USER_PID_SEGMENT + p_UID + "@" + l_userServerID + ":" + SequenceGenerator.getNextval( "idg_users" );
                // The registration token is a non-negative random int taken from SecureRandom.
                // registerUser must later be handed this exact string before the account stops
                // being treated as unregistered.
                String l_token = Integer.toString(s_tokenRandom.nextInt(Integer.MAX_VALUE));

                int l_dateTimeInt;
                if(p_dateTimeFormatMask == null){
                    // If no date-time format mask is given, 3 is stored in the database. The
                    // UserBase returned below, however, still holds the null that was passed in.
                    l_dateTimeInt = 3;
                } else {
                    l_dateTimeInt = p_dateTimeFormatMask.intValue();
                }

                String l_timezoneCode = null;
                try
                {
                    // An empty timezone takes the server default. An unknown code leaves
                    // l_timezoneCode null, and the check after the try block rejects it.
                    if (p_timezoneCode == null || p_timezoneCode.equals(""))
                    {
                        l_timezoneCode = Parameters.getDefaultTimezone();
                    } else {
                        Timezone l_timezone = Timezone.findTimezone(p_timezoneCode);
                        if (l_timezone != null)
                        {
                            l_timezoneCode = p_timezoneCode;
                        }
                    }
                }
                catch (WFSSecurityException l_we)
                {
                    throw l_we;
                }
                catch (BridelinException l_xe)
                {
                    throw new WFSSecurityException("PrincipalManagerBase:325", l_xe);
                }
                if (l_timezoneCode == null)
                {
                    throw new WFSSecurityException("PrincipalManagerBase:328 - Can't find timezone code " + p_timezoneCode);
                }

                int principalImplID = ManagerCache.getPrincipalImplID(getPrincipalImplClassName());

                // The internal principal number is created on the same connection as the user row,
                // so both are committed or rolled back together with the context.
                int l_principal = PrincipalIDCache.createInternalPrincipalID(
                                                        "BRIDELIN_POOL", l_principalID,
                                                        principalImplID, true, p_UID, p_emailAddress, l_dbcon);

                String l_userID = p_UID;
                l_userBaseSql.create( l_dbcon, l_principalID, l_principal, l_userID, l_userServerID,
                                    p_authenticator, p_displayName, l_homeDirVServerID, p_homeDirName,
                                    l_at, l_dateTimeInt, l_timezoneCode, p_languageCode,
                                    p_emailAddress, l_rightNow, l_principal, l_token );

                // The returned object carries the caller's raw timezone and format values, not the
                // defaulted ones written to the database.
                UserBase l_newuser = new UserBase( l_principalID, p_UID, p_displayName, p_location,
                                                p_homeDirVirtualServer, p_homeDirName, p_languageCode, p_dateTimeFormatMask,
                                                p_timezoneCode, p_emailAddress, l_token, l_rightNow, l_rightNow, p_authenticator );

                if (XSSLog.m_bBridelinUserTrace)
                    XSSLog.log( 23, "PrincipalManagerBase:256",
                                "Created new user record for " + l_principalID );
                l_newuser.setPrincipalImplID( ManagerCache.getPrincipalImplID( getPrincipalImplClassName() ) );
                ((ContextImpl)l_context).addEvent( new UserCreatedEventImpl( l_newuser,
                    l_context.getContextUser().getPrincipalID() ), true );


                // The context is cleared only after a successful commit. This way the finally
                // block rolls back on every path that threw before reaching this point, including
                // the creation event that was queued.
                l_context.commitContext();
                l_context = null;
                return l_newuser;
            }
            finally
            {
                if (l_context != null) l_context.rollbackContext();
            }
        }
        catch (InternalException l_ie)
        {
            throw new WFSSecurityException( "PrincipalManagerBase:304", l_ie );
        }
        catch (BridelinException l_xe)
        {
            throw new WFSSecurityException( "PrincipalManagerBase:306", l_xe );
        }
    }

    /**
     * Marks a user account as registered. A user that is not registered will get purged eventually.
     * Returns true if the user account was marked as registered, false if the user account couldn't
     * be found or didn't match the registration ID.
     */
    public boolean registerUser(String p_principalID, String p_token) throws WFSSecurityException
    {

        JDBCConnection l_dbcon = null;
        try
        {
            try
            {
                l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                // Expired unregistered accounts are purged first, so a token for an account that
                // has already expired cannot be registered. Errors during the purge are logged and
                // swallowed, so registration still goes ahead.
                purgeUnregisteredUsers(l_dbcon);
                UserBaseSql l_userBaseSql = (UserBaseSql) l_dbcon.sqlClassLookup( m_userClassName );
                    int l_principal = PrincipalIDCache.getInternalPrincipalIDNoCreate(
                                        "BRIDELIN_POOL", p_principalID, l_dbcon);

                boolean l_registered = false;
                // -1 means the principal ID has no internal number. In that case registration
                // returns false without any SQL update.
                if (l_principal != -1)
                {
                    l_registered = l_userBaseSql.registerUser( l_dbcon, l_principal, p_token );
                }
                if (l_registered)
                {
                    if (XSSLog.m_bBridelinUserTrace)
                        XSSLog.log(23, "PrincipalManagerBase:352",
                                    "Registered user record for " +  p_principalID );
                    // The commit happens only on success. The rollback in finally runs on every
                    // path and discards changes that were not committed, which on the success path
                    // means nothing.
                    l_dbcon.commit();
                }
                else
                {
                    if (XSSLog.m_bBridelinUserTrace)
                        XSSLog.log(23, "PrincipalManagerBase:359",
                                    "Could not register user record for " +  p_principalID );
                }

                return l_registered;
            }
            finally
            {
                if (l_dbcon != null)
                {
                    l_dbcon.rollback();
                    JDBCConnectionPool.returnConnection(l_dbcon);
                }
            }
        }
        catch (InternalException l_ie)
        {
            throw new WFSSecurityException("PrincipalManagerBase:368", l_ie);
        }
        catch (SQLException l_se)
        {
            throw new WFSSecurityException("PrincipalManagerBase:370", l_se);
        }
    }

    /**
     * Deletes a user. Does nothing by default; subclasses may override.
     */
    public void deleteUser( UserBase p_user )
        throws WFSSecurityException
    {
    }

    /**
     * Returns false if the passed in email address is already used by any
     * other principal within the same virtual server
     */
    public boolean validateEmailUnique(String p_email, String p_location)
            throws WFSSecurityException
    {
        boolean l_isUnique=false;
        JDBCConnection l_dbcon = null;
        try
        {
            try
            {
                l_dbcon = JDBCConnectionPool.borrowBaseConnection();

                UserBaseSql l_userBaseSql = (UserBaseSql) l_dbcon.sqlClassLookup( m_userClassName );

                JDBCResultSetWrapper l_rset=null;
                // An unknown location makes find return null, and this line then throws
                // NullPointerException instead of a WFSSecurityException.
                int l_vsID=((VirtualServerImpl)VirtualServer.find(p_location)).getID();
                try {
                    l_rset = l_userBaseSql.validateEmailUnique(l_dbcon,p_email,l_vsID);
                    if (l_rset.next())
                    {
                        // Get the count for the query
                        int l_count=l_rset.getInt(1);
                        // The address counts as unique only when the count row exists and reads 0.
                        // A missing row is reported as not unique.
                        if (l_count == 0)
                        {
                            l_isUnique=true;
                        }
                    }
                } finally {
                    if(l_rset!=null)
                        l_rset.close();
                }
            } finally {
                if(l_dbcon!=null)
                    JDBCConnectionPool.returnConnection(l_dbcon);
            }
        } catch (InternalException l_ie) {
            throw new WFSSecurityException("PrincipalManagerBase:433", l_ie);
        }
        return l_isUnique;
    }

    /**
     * Returns the principal ID of the unauthenticated user, or null if it
     * cannot be obtained.
     */
    public String getUnauthenticatedPrincipalID()
    {
        try
        {
            BridelinCorePrincipalManager l_xyCoreInstance =
                PrincipalManager.getBridelinCorePrincipalManagerImpl();
            return l_xyCoreInstance.getUnauthenticatedPrincipalID();
        }
        catch (BridelinException l_xe)
        {
            XSSLog.logException(25, "PrincipalManagerBase:624", l_xe );
            return null;
        }
    }

    /**
     * Returns a User object for the passed in ID, or null if it is a deleted
     * principal, a principal known to the core principal manager, or not found.
     * This method does a database query.
     */
    public UserBase findUser(String p_principalID)
        throws WFSSecurityException
    {
            // If the passed in principal is actually a deleted user or group,
            // don't return it.
            if ( isDeletedPrincipal(p_principalID) )
            {
                return null;
            }

        UserBase l_return = null;
        BridelinCorePrincipalManager l_xyCoreInstance = null;
        try
        {
            l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
        }
        catch (WFSSecurityException l_wse)
        {
            throw l_wse;
        }
        catch(BridelinException l_xe)
        {
            throw new WFSSecurityException("PrincipalManagerBase:654", l_xe);
        }
        // IDs owned by the core principal manager are never looked up in the user table.
        if (l_xyCoreInstance!=null && l_xyCoreInstance.isKnownPrincipalID(p_principalID))
        {
            return null;
        }
        try
        {
            JDBCConnection l_dbcon = null;
            VirtualServer l_homeDirVS = null;

            String l_locationName = null;
            String [] l_strings = null;
            Timestamp [] l_stamps = null;
            byte[] l_authentificator = null;
            Integer l_integer = null;

            try
            {
                l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                JDBCResultSetWrapper l_rset = null;

                try
                {
                    UserBaseSql l_userBaseSql = (UserBaseSql) l_dbcon.sqlClassLookup( m_userClassName );
                    int l_principal = PrincipalIDCache.getInternalPrincipalIDNoCreate(
                                        "BRIDELIN_POOL", p_principalID, l_dbcon);

                    if (l_principal != -1)
                    {
                        l_rset = l_userBaseSql.find(l_dbcon, l_principal);
                        if (l_rset.next())
                        {
                            // Column positions here follow the find(int) query and differ from the
                            // findExact and search queries, where the home virtual server is
                            // column 7, not 6.
                            l_homeDirVS = VirtualServerImpl.find(l_rset.getInt(6));
                            if(l_homeDirVS == null){
                                throw new WFSSecurityException("PrincipalManagerBase:419");
                            }

                            int l_userLocationID = l_rset.getInt(2);
                            VirtualServer l_userLocationVS = VirtualServerImpl.find(l_userLocationID);
                            if ( l_userLocationVS == null )
                            {
                                if (XSSLog.m_bBridelinUserTrace)
                                    XSSLog.log(23, "PrincipalManagerBase:556",
                                                "Virtual server " + l_userLocationID + " can't be found for user " + p_principalID);
                                throw new WFSSecurityException
                                ("PrincipalManagerBase:552  Virtual server " + l_userLocationID +
                                                " can't be found for user " + p_principalID);
                            } else {
                                l_locationName = l_userLocationVS.getName();
                            }

                            // Values are copied out before the result set and connection are
                            // released. The UserBase is built only after the connection has gone
                            // back to the pool.
                            l_strings
                                = new String[]{
                                                l_rset.getString(1) /* LoginID */,    l_rset.getString(4) /* Display Name */, //0-1
                                                l_locationName,                       l_rset.getString(5) /* Home Dir */,     //2-3
                                                l_rset.getString(10)/* Language Code */, l_rset.getString(9) /* Timezone Code */, //4-5
                                                l_rset.getString(11)/* Email */,      l_rset.getString(12)/* Token */          //6-7
                                                };
                            l_stamps
                                = new Timestamp[]{
                                                    l_rset.getTimestamp(13),       //0
                                                    l_rset.getTimestamp(14)        //1
                                                    };
                            l_authentificator = l_rset.getBytes(3);

                            l_integer
                                = Integer.valueOf(l_rset.getInt(8));
                        }
                    }
                }
                finally
                {
                    if(l_rset!=null)
                        l_rset.close();

                }
            }
            finally
            {
                if(l_dbcon!=null)
                {
                    JDBCConnectionPool.returnConnection(l_dbcon);
                    l_dbcon = null;
                }
            }
            // l_strings stays null when the principal number is -1 or the query returned no row,
            // and either case yields null.
            if (l_strings != null)
            {
                l_return
                    = new UserBase( p_principalID,     l_strings[0] /*login*/,          l_strings[1] /*displayName*/,
                                    l_strings[2] /* location */,       l_homeDirVS,
                                    l_strings[3] /*homeDirName*/, l_strings[4] /*LC*/, l_integer /*date-time format*/,
                                    l_strings[5] /*TZ*/,  l_strings[6] /*Email*/, l_strings[7] /*token*/,
                                    l_stamps[0], l_stamps[1],
                                    l_authentificator );
            }
        }
        catch (InternalException l_ie)
        {
            throw new WFSSecurityException("PrincipalManagerBase:557", l_ie);
        }

        if(XSSLog.m_bBridelinUserTrace)
        {
            XSSLog.log(23, "PrincipalManagerBase:576",
                                    "User database lookup performed for " + p_principalID
                                        + ((l_return == null) ? " found nothing " : "succeeded"));
        }
        return l_return;
    }

    /**
     * Returns the base URLs of the user space
     */
    public String[] getUsersURLSpace(String p_location)
                                    throws BridelinException
    {
        return new String[]{"/wfs/users/"};
    }

    /**
     * Returns the base URLs of the group space
     */
    public String[] getGroupsURLSpace(String p_location)
                                    throws BridelinException
    {
        return new String[]{"/wfs/groups/"};
    }

    /**
     * Maps a URL from the local principal space to a list of URLMap objects.
     * The URL in principal form is the path after the webapp specific principal servlet prefix.
     *
     * @param p_relativeURL is principal URL without the webapp prefix.
     * @param p_depthHeader is the WebDAV depth header, where null defaults to infinity
     * @param p_context is the context for the user who accessed this principal
     * @return the URLMap objects representing the resources at this URL,
     *          or null for an unauthenticated user, a null URL or a URL that is too deep
     */
    public URLMap[] mapPrincipalURLSpace(  String p_relativeURL,
                                           String p_depthHeader,
                                           BridelinServletContext p_context )
        throws WFSSecurityException, BridelinException
    {
        if (p_relativeURL == null || PrincipalManager.isUnauthenticatedPrincipal(p_context.getContextUser()))
        {
            return null;
        }
        MessageBundle l_msgBun = MessageBundleFactory.getPreferredMessageBundle(
            "com.bridelin.storageServer.messages.Common", p_context.getHttpServletRequest() );
        String[] l_url = tokenizeURL(p_relativeURL);

        int l_beginLevel = l_url.length;

        // A URL has at most three segments, wfs/users/<id>. Deeper URLs map to nothing, and the
        // length is never negative.
        if(l_beginLevel < 0 || l_beginLevel > PRINCIPAL_LEVEL){
            return null;
        }
        int l_depth;
        try
        {
            // A missing depth header means infinity. Depth code 1 goes one level deeper, code 2
            // goes all the way to the principal level, and any other code lists only the requested
            // level.
            l_depth = WebdavUtil.getDepthCode( p_depthHeader == null ? "INFINITY" : p_depthHeader );
        }
        catch (InternalException l_ie)
        {
            throw new WFSSecurityException( "Invalid depth header: " + p_depthHeader, l_ie );
        }
        int l_endLevel = l_beginLevel;
        if( l_depth == 1 )
        {
            l_endLevel++;
        }
        else if( l_depth == 2 )
        {
            l_endLevel = PRINCIPAL_LEVEL;
        }
        ContextConfigData l_config = p_context.getContextConfigData();
        WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);

        URL l_baseURL;
        try
        {
            l_baseURL = new URL(p_context, l_app.getPrincipalServletOutPrefix());
        }
        catch (MalformedURLException l_mue)
        {
            throw new WFSSecurityException("Error forming URL", l_mue);
        }
        String l_base = l_baseURL.toString()+"/";

        Collection<URLMap> l_maps = new ArrayList<URLMap>();
        boolean l_isSearchWFS = true;
        boolean l_isSearchUsers = true;
        // Segments that differ from "wfs" or "users" turn off the child entries below them. The
        // checks are ordered by segment index.
        if( l_beginLevel >= 1 && !l_url[0].equals(WFS_URL_SEGMENT) )
        {
            l_isSearchWFS = false;
        }
        if( l_beginLevel >= 2 && !l_url[1].equals(USERS_URL_SEGMENT) )
        {
            l_isSearchUsers = false;
        }
        if(l_beginLevel == ROOT_LEVEL)
        {
            l_maps.add(new URLMapImpl(p_context, l_base, l_msgBun.getString("DISPLAYNAME_ROOT")));
        }
        if( l_beginLevel <= 1 && l_endLevel > 0 && l_isSearchWFS )
        {
            l_maps.add(new URLMapImpl(p_context, l_base+WFS_URL_SEGMENT+"/", l_msgBun.getString("XM_DISPLAYNAME_WFS")));
        }
        if( l_beginLevel <= 2 && l_endLevel > 1 )
        {
            l_base += WFS_URL_SEGMENT +"/";
            if( l_isSearchWFS && l_isSearchUsers )
            {
                l_maps.add(new URLMapImpl(p_context, l_base + USERS_URL_SEGMENT + "/", l_msgBun.getString("DISPLAYNAME_USERS")));
            }
        }
        UserBase[] l_users = null;
        if( l_beginLevel == PRINCIPAL_LEVEL && l_endLevel > CATEGORY_LEVEL && l_isSearchWFS && l_isSearchUsers  )
        {
            // search for user specified by rp URL
            l_users = searchForUsers(l_url[PRINCIPAL_INDEX], p_context.getVirtualServer().getName(), null,null, 1, p_context).getUsers();

            // if user, add to return
            if( l_users != null && l_users.length > 0 )
            {
                if( l_beginLevel == PRINCIPAL_LEVEL )
                {
                    l_maps.add(new URLMapImpl(p_context, l_users[0]));
                }
            }

        }
        return l_maps.toArray(new URLMap[0]);
    }

    /**
     * Returns a list of PropertyName's to indicate which properties can be searched for
     * by the searchPrincipalURLSpace method: the display name and the user ID.
     *
     * @return an array of property names
     */
    public PropertyName[] getSearchableProperties()
    {
        return new PropertyName[]{new PropertyNameImpl(m_displayNamePropID,"PRINCIPAL_LONG_ID"),
                                          new PropertyNameImpl(m_userPropID,"PRINCIPAL_SHORT_ID")};
    }

    public MessageBundle getPropertyMessageBundle(String p_acceptLanguage)
    {
        return MessageBundleFactory.getPreferredMessageBundle(
            "com.bridelin.storageServer.messages.Common", p_acceptLanguage );
    }

    /**
     * Looks for the User object for the specified user.
     * This method may do a database query.
     *
     * @param p_UID is the user's UID
     * @param p_location is the user's location
     * @return the UserBase object corresponding to the parameters or null if no user exists
     */
    public UserBase findUser(String p_UID, String p_location)
                             throws WFSSecurityException
    {
        try
        {
            // An empty UID returns null at once. A null UID throws NullPointerException here.
            if (p_UID.equals(""))
            {
                return null;
            }
            JDBCResultSetWrapper l_rset = null;
            JDBCConnection l_dbcon = null;
                try
                {
                        l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                        try
                    {
                        UserBaseSql l_userBaseSql = (UserBaseSql) l_dbcon.sqlClassLookup( m_userClassName );

                        // exact match first, so that characters like % in the UID are taken literally
                        l_rset = l_userBaseSql.findExact(l_dbcon, p_UID, p_location );

                        if (l_rset.next())
                            {
                                VirtualServer l_homeDirVS = VirtualServerImpl.find(l_rset.getInt(7));
                                if(l_homeDirVS == null){
                                    throw new WFSSecurityException("PrincipalManagerBase:419");
                                }

                            int l_principalImplID = ManagerCache.getPrincipalImplID(getPrincipalImplClassName());

                                UserBase l_theUser =
                                    new UserBase( ( PrincipalIDCache.getPrincipalID(
                                                    "BRIDELIN_POOL", l_rset.getInt(1),
                                                    l_principalImplID, l_dbcon) ).getPrincipalID(),
                                                        l_rset.getString(2),
                                                        l_rset.getString(5),
                                                        VirtualServerImpl.find(l_rset.getInt(3)).getName(), // userLocationID
                                                        l_homeDirVS,
                                                        l_rset.getString(6),
                                                        l_rset.getString(11), Integer.valueOf(l_rset.getInt(9)), l_rset.getString(10),
                                                        l_rset.getString(12), l_rset.getString(13),
                                                        l_rset.getTimestamp(14), l_rset.getTimestamp(15),
                                                        l_rset.getBytes(4) );
                                return l_theUser;
                            }
                        }
                        finally
                        {
                            if(l_rset!=null)
                                l_rset.close();
                        }

                    }
                    finally
                    {
                        if(l_dbcon!=null)
                          JDBCConnectionPool.returnConnection(l_dbcon);
                    }


            // no exact match, fall back to a search
            Context l_context = null;
            UserArray l_result = null;
            try
            {
                    l_context = AdminUtil.getContextForAdmin("PrincipalManager:844");
                l_result = searchForUsers(p_UID, p_location, null, null, -1, l_context);
            }
            finally
            {
                // The admin context was used only for reading, so it is always rolled back.
                if (l_context != null) l_context.rollbackContext();
            }

             // searchForUsers never returns null here, because it either builds a UserArray or
             // throws.
             UserBase[] l_searchResults = l_result.getUsers();


            if ( (l_searchResults != null) && (l_searchResults.length >= 1) && (l_searchResults[0] != null) )
            {
                if ( (l_searchResults.length > 1) && (XSSLog.m_bInfo) )
                {
                    XSSLog.log(24, "PrincipalManagerBase:889",
                        "find returned more than one user for " +  p_UID  + " " +
                        p_location + ".  Using the first one returned");
                }
                return l_searchResults[0];
            }
            return null;
        }
        catch (BridelinException l_xe)
        {
            if (l_xe instanceof WFSSecurityException)
            {
                throw (WFSSecurityException)l_xe;
            }
            else
            {
                throw new WFSSecurityException("PrincipalManagerBase:881", l_xe);
            }
       }
    }

    /**
     * Searches the database for users based on 1 to 4 input criteria which act as filters,
     * returning any user who matches each and every criteria provided.
     * The % and * characters represent a wildcard and can replace any number of characters in the search string.
     *
     * @param p_usernameCriteria the username to search on (wildcard support)
     * @param p_locationCriteria the location of the user to search (wildcard support)
     * @param p_fullNameCriteria the full name of the user to search (wildcard support)
     * @param p_emailCriteria the email address of the user to search (wildcard support)
     * @param p_maxResults sets the maximum number of results returned (-1 means unlimited)
     */
    public UserArray searchForUsers( String p_usernameCriteria, String p_locationCriteria, String p_fullNameCriteria,
                                     String p_emailCriteria, int p_maxResults, Context p_context)
                                     throws WFSSecurityException, BridelinException
    {
        // Empty or null criteria become "%" so they match everything, and '*' is accepted as a
        // synonym for the SQL wildcard '%'.
        String l_username = ( (p_usernameCriteria == null) || (p_usernameCriteria.equals("")) ) ? "%" : p_usernameCriteria;
        String l_location = ( (p_locationCriteria == null) || (p_locationCriteria.equals("")) ) ? "%" : p_locationCriteria;
        String l_fullName = ( (p_fullNameCriteria == null) || (p_fullNameCriteria.equals("")) ) ? "%" : p_fullNameCriteria;
        String l_email = ( (p_emailCriteria == null) || (p_emailCriteria.equals("")) ) ? "%" : p_emailCriteria;

        l_username = l_username.replace('*', '%');
        l_location = l_location.replace('*', '%');
        l_fullName = l_fullName.replace('*', '%');
        l_email = l_email.replace('*', '%');

        boolean l_unlimited = false;
        // -1 is the only value that means unlimited. Any other value of zero or less makes the
        // loop add no users, though the query still runs.
        if (p_maxResults == -1)
            l_unlimited = true;

        JDBCResultSetWrapper l_rset = null;
    JDBCConnection l_dbcon = null;
    try
    {
    try
    {
  l_dbcon = JDBCConnectionPool.borrowBaseConnection();
  try
  {
     UserBaseSql l_userBaseSql = (UserBaseSql) l_dbcon.sqlClassLookup( m_userClassName );

      List<UserBase> l_users = new ArrayList<UserBase>(10);

      // ask for one more than the maximum to find out whether the results were cut off
      l_rset = l_userBaseSql.find(l_dbcon, l_username, l_location, l_fullName, l_email, 
                                  l_unlimited ? p_maxResults : p_maxResults + 1);

      boolean l_moreResults = false;

      // Create the user objects -- not more than the max number of results
      ContextConfigData l_config = p_context.getContextConfigData();
      int l_principalImplID = ManagerCache.getPrincipalImplID( l_config );

      // p_maxResults is counted down once per user added. The next() call sits after the count
      // test, so no row is read once the limit hits zero, and l_moreResults keeps the value of the
      // last read.
      while ((l_unlimited || p_maxResults > 0) && (l_moreResults=l_rset.next()) )
      {
        VirtualServer l_homeDirVS = VirtualServerImpl.find(l_rset.getInt(7));
        if(l_homeDirVS == null){
          throw new WFSSecurityException("PrincipalManagerBase:419");
        }
        UserBase l_newuser
          = new UserBase( (PrincipalIDCache.getPrincipalID( "BRIDELIN_POOL", 
                                                            l_rset.getInt(1), 
                                                            l_principalImplID, 
                                                            l_dbcon)).getPrincipalID(),
                          l_rset.getString(2), 
                          l_rset.getString(5), 
                          VirtualServerImpl.find(l_rset.getInt(3)).getName(), 
                          l_homeDirVS,
                          l_rset.getString(6), 
                          l_rset.getString(11), 
                          Integer.valueOf(l_rset.getInt(9)), 
                          l_rset.getString(10),
                          l_rset.getString(12), 
                          l_rset.getString(13), 
                          l_rset.getTimestamp(14), 
                          l_rset.getTimestamp(15),
                          l_rset.getBytes(4) );
         l_users.add(l_newuser);
         p_maxResults--;
      }


      // if our result position is at the max number, then check to see if there are any 
      // more results in the query -- see if the query stopped because we didn't fetch
      // all the results
      boolean l_maxResultsFound = l_moreResults && l_rset.next();

      UserBase[] l_return = l_users.toArray(new UserBase[l_users.size()]);
      userSort( l_return );

      return new UserArray( l_return, l_maxResultsFound );

  } finally {
      if(l_rset!=null) {
          l_rset.close();
      }
  }
    }
       finally
       {
          if(l_dbcon!=null)
          {
            JDBCConnectionPool.returnConnection(l_dbcon);
          }
       }
    }
    catch ( InternalException l_ie )
    {
        throw new WFSSecurityException("PrincipalManagerBase:1098", l_ie);
    }
  }

    /**
     * Returns a list of user locations (virtual servers)
     */
    public String[] getUserLocations()
    {
        VirtualServer[] l_vServers = VirtualServer.findVirtualServers();
        String[] l_serverNames = new String[ l_vServers.length ];
        for (int i=0; i<l_vServers.length; i++)
        {
            l_serverNames[i] = l_vServers[i].getName();
        }
        return l_serverNames;
    }

    /**
     * Returns a list of user locations that this manager allows to be used for purposes of searching.
     * In its basic form, returns the list of virtual servers, but can also be used to restrict searches
     * or to allow searches in different locations than the ones user objects are saved with.
     */
    public String[] getSearchableUserLocations()
        throws WFSSecurityException
    {
        return getUserLocations();
    }


    /**
     * Returns a list of groups locations; empty by default.
     * See also getSearchableGroupLocations().
     */
    public String[] getGroupLocations()
    {
        return new String[0];
    }


    /**
     * Returns the searchable user locations followed by any searchable group
     * locations that are not already in the list.
     */
    public String[] getSearchableUserAndGroupLocations()
        throws WFSSecurityException
    {
        List<String> l_locations = new ArrayList<String>();
        String[] l_userLocs = getSearchableUserLocations();
        if (l_userLocs == null) l_userLocs = new String[0];
        for (int i=0; i<l_userLocs.length; i++)
        {
            l_locations.add(l_userLocs[i]);
        }
        String[] l_groupLocs = getSearchableGroupLocations();
        if (l_groupLocs == null) l_groupLocs = new String[0];
        for (int i=0; i<l_groupLocs.length; i++)
        {
            if (l_locations.contains(l_groupLocs[i])==false)
            {
                l_locations.add(l_groupLocs[i]);
            }
        }

        return  l_locations.toArray(new String[l_locations.size()]);
    }


    /**
     * Returns a list of group locations that this manager allows to be used for purposes of searching.
     * In its basic form, returns the group locations.
     */
    public String[] getSearchableGroupLocations()
        throws WFSSecurityException
    {
        return getGroupLocations();
    }


    /**
     * Returns a list of searchable global group locations.
     */
    public String[] getSearchableGlobalGroupLocations()
        throws WFSSecurityException
    {
        return getGlobalGroupLocations();
    }

    /**
     * Returns a list of global group locations.
     */
    public String[] getGlobalGroupLocations()
    {
        try
        {
            BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
            return l_xyCoreInstance.getGlobalGroupLocations();
        }
        catch (BridelinException l_xe)
        {
            XSSLog.logException(25, "PrincipalManagerBase:1871", l_xe );
            return new String[0];
        }
    }


    /**
     * Searches for groups. The default implementation finds no groups;
     * subclasses that support group searches should override this method.
     */
    public GroupArray searchForGroups(
            String p_nameCriteria, String p_descCriteria, String p_location,
            int p_maxResults, Context p_context )
        throws WFSSecurityException
    {
         return new GroupArray( new Group[0], false );
    }


    /**
     * Searches the database for users or groups based on input criteria which act as filters.
     * The % character represents a wildcard and can replace any number of characters in the search string.
     *
     * @param p_IDCriteria the user or group ID to look for
     * @param p_displayNameCriteria the display name to look for
     * @param p_location the location of the users or groups to search
     * @param p_maxResults total number of principals to return (-1 is unlimited)
     * @return an array of principals
     */
    public PrincipalArray searchForPrincipals(String p_IDCriteria, String p_displayNameCriteria, String p_location,
        int p_maxResults, Context p_context) throws WFSSecurityException, BridelinException
    {
        PrincipalArray l_principals = new PrincipalArray();
        String l_ID = (p_IDCriteria == null || p_IDCriteria.equals("")) ? "%" : p_IDCriteria;
        String l_displayName = (p_displayNameCriteria == null || p_displayNameCriteria.equals("")) ? "%" : p_displayNameCriteria;

        l_ID = l_ID.replace('*', '%');
        l_displayName = l_displayName.replace('*', '%');

        UserArray l_users = null;
        GroupArray l_groups = null;

        // If we're supposed to search for users
        if (isSearchForUsersEnabled())
        {
            // The email criterion is fixed to "%" so that it never filters. p_location is passed
            // unchanged, and an empty value becomes a match-all inside searchForUsers.
            l_users = searchForUsers(l_ID, p_location, l_displayName, "%", p_maxResults, p_context);
            // Keep track of how many results we found -- don't need to return all on group search
            if(p_maxResults != -1 && l_users != null){
                p_maxResults = p_maxResults - l_users.getUsers().length;
                if(p_maxResults < 0) p_maxResults = 0;
            }
        }

        // If we're supposed to search for groups
        if (isSearchForGroupsEnabled())
        {
            l_groups = searchForGroups(l_ID, l_displayName, p_location, p_maxResults, p_context);
        }

        // merge is given null for any search that is turned off.
        l_principals.merge(l_users);
        l_principals.merge(l_groups);

    return l_principals;
    }

    /**
    * Searches for principals based on 1 or more input criteria which act as filters,
    * returning any principals that match each and every criteria provided.
    * The % character represents a wildcard and can replace any number of characters in the search string.
    *
    * This default implementation supports searching for principals via the display name and user ID
    * properties.
    *
    * @param p_relativeURL - the relative URL to the collection to search
    * @param p_props - an array of PropertyNames representing the properties to search by (null if none)
    * @param p_keys - an array of Strings representing the keywords to search for (null if none)
    * the order of Strings must match the order of the propertynames in p_props
    * @param p_maxResults - the maximum number of principals to return [-1 indicates no limit]
    * @return the principals which matched all search criteria
    */
    public PrincipalArray searchPrincipalURLSpace(String p_relativeURL,
                                                 PropertyName[] p_props,
                                                 String[] p_keys,
                                                 int p_maxResults,
                                                 BridelinServletContext p_context)
                              throws WFSSecurityException, InvalidSearchPropertyException, BridelinException
    {
    return searchPrincipalURLSpace(p_relativeURL, p_props, p_keys, p_maxResults, p_context, null);
    }

    public PrincipalArray searchPrincipalURLSpace(String p_relativeURL,
                                         PropertyName[] p_props,
                                         String[] p_keys,
                                         int p_maxResults,
                                         BridelinServletContext p_context,
                                         String p_location)
                              throws WFSSecurityException, InvalidSearchPropertyException, BridelinException
    {

    String l_serverName = p_context.getVirtualServer().getName();

    if (p_location != null && !p_location.equals(""))
    {
        l_serverName = p_location;
    }
    List<Principal> l_matchedPrincipals = new ArrayList<Principal>();
    //default to a search on the display name
    if(p_props == null){
        // With no properties, the search defaults to display name, and a null key list becomes a
        // single empty key, which matches every display name.
        p_props = new PropertyNameImpl[]{new PropertyNameImpl(m_displayNamePropID,"PRINCIPAL_LONG_ID")};
    }
    if(p_keys == null){
        p_keys = new String[]{""};
    }
    // Properties and keys are paired by position, so their lengths must match.
    if( p_keys.length != p_props.length ){
        throw new WFSSecurityException("PrincipalManagerBase:1125 unequal number of property names and search strings");
    }

        /*
        perform each search serially and keep only the users matched by all of them
        */

    boolean l_unlimited = false;
    if ( p_maxResults == -1 ) l_unlimited = true;

    String l_searchID = "%";

    String[] l_url = tokenizeURL( p_relativeURL );
    // URLs deeper than /wfs/users/<id> have nothing to search and give an empty result. A third
    // segment fixes the user ID that every property search is limited to.
    if(l_url.length > 3){
        return new PrincipalArray( new Principal[0],false );
    } else if( l_url.length >= 3 ){
        l_searchID = l_url[PRINCIPAL_INDEX];
    }

    boolean l_continueSearch = (l_unlimited || p_maxResults > 0);
    boolean l_quotaExceeded = false;
    for(int i = 0; l_continueSearch && i < p_props.length; ++i)
    {
        if( !(p_props[i] instanceof PropertyNameImpl) )
        {
            throw new WFSSecurityException("PrincipalManagerBase:1130 invalid PropertyName object");
        }
        PropertyID l_prop = ((PropertyNameImpl)p_props[i]).getPropertyID();
        //this class supports searching by displayname and userid only
        int l_searchType = KEY_UNKNOWN;
        if(l_prop.equals(m_displayNamePropID))
        {
            l_searchType = KEY_DISPLAYNAME;
        } else if(l_prop.equals(m_userPropID)) {
            l_searchType = KEY_USERID;
        } else if( p_keys[i] != null && !p_keys[i].equals("") && !isWildcard(p_keys[i])) {
                return new PrincipalArray( new Principal[0],false );
            } // Any other property -- like GROUPMEMBERSET won't find any users.

        String l_key = p_keys[i];
        String l_sqlkey;
        if(l_key == null || l_key.length() == 0){
            l_sqlkey = "%";
            l_key = "";
        } else{
            // Keys are matched as substrings. For example, "ann" becomes "%ann%".
            l_sqlkey = "%" + l_key + "%";
        }
        UserBase[] l_userSet = null;
        if( l_searchType == KEY_USERID )
        {
            // With a user ID fixed by the URL, a user-ID key that is not contained in that ID,
            // ignoring case, skips this property. A contained key is replaced by the exact ID from
            // the URL.
            if( l_url.length > 2 ){
                if(l_searchID.toLowerCase().indexOf(l_key.toLowerCase()) != -1){
                    l_sqlkey = l_searchID;
                } else {
                    continue;
                }
            }

            if(l_continueSearch)
            {
                // If the relative URL is blank, or if it is /wfs, or /wfs/users, then return the full user set.
                if( l_url.length == 0 ||
                    ( l_url.length == 1 && l_url[0].equals(WFS_URL_SEGMENT) ) ||
                    ( l_url.length >= 2 && l_url[0].equals(WFS_URL_SEGMENT) &&
                      l_url[1].equals(USERS_URL_SEGMENT) ) )
                {
                    // If the relative URL is longer than 3, then no users will be returned.
                    if( l_url.length <= 3 )
                    {
                        UserArray l_userArray = searchForUsers(l_sqlkey,l_serverName,null,null,p_maxResults,p_context);
                        if ( l_userArray != null )
                        {
                            // The result is flagged as truncated if any single search was cut off
                            // by its limit.
                            l_quotaExceeded |= l_userArray.wasQueryStopped();
                            l_userSet = l_userArray.getUsers();
                            if(!l_unlimited)
                            {
                                p_maxResults = p_maxResults - l_userSet.length;
                                if(p_maxResults < 0) p_maxResults = 0;

                                l_continueSearch = (p_maxResults > 0);
                            }
                        }
                    }
                }
            }
        } else if( l_searchType == KEY_DISPLAYNAME ) {
            if(l_continueSearch)
            {
                // Only return users from /wfs/users or below.
                if( l_url.length == 0 ||
                    ( l_url.length >= 2 && l_url[1].equals(USERS_URL_SEGMENT) ) )
                {
                    // Don't return users from URLs longer than 3.
                    if( l_url.length <= 3 )
                    {
                        UserArray l_userArray = searchForUsers(l_searchID,l_serverName,l_sqlkey,null,p_maxResults,p_context);
                        if (l_userArray != null)
                        {
                            l_userSet = l_userArray.getUsers();
                            l_quotaExceeded |= l_userArray.wasQueryStopped();

                            if(!l_unlimited)
                            {
                                p_maxResults = p_maxResults - l_userSet.length;
                                if(p_maxResults < 0) p_maxResults = 0;

                                l_continueSearch = (p_maxResults > 0);
                            }
                        }
                    }
                }
            }
        }

        // The first property seeds the result and each later one intersects with it. retainAll
        // relies on UserBase equality, and later searches are limited by what is left of the
        // count, so matches can be lost once the limit is small.
        if(i == 0) {
            /*
            * if this is the first property we're searching for, enter the entire list
            */
            for(int j = 0; l_userSet != null && j < l_userSet.length; ++j)
            {
                l_matchedPrincipals.add(l_userSet[j]);
            }
        } else {
            /*
            * otherwise only enter the ones that match
            */
            int l_size = (l_userSet == null ? 0 : l_userSet.length);
            List<Principal> l_set = new ArrayList<Principal>(l_size);
            for(int j = 0; l_userSet != null && j < l_userSet.length; ++j)
            {
                l_set.add(l_userSet[j]);
            }
            l_matchedPrincipals.retainAll(l_set);
        }
    }

    Principal[] l_return = l_matchedPrincipals.toArray(new Principal[l_matchedPrincipals.size()]);
        return new PrincipalArray( l_return, l_quotaExceeded );
    }

    /**
     * Returns a PrincipalBase object for the specified principal, or null if it cannot be found.
     * This method may do a database query to determine the principal type.
     *
     * Combines findUser() and findGroupBase().
     * This method differs from findPrincipal(String) only by the return type.
     */
    public PrincipalBase findPrincipalBase(String p_principalID)
        throws BridelinException
    {
        // If the passed in principal is actually a deleted user or group,
        // don't return it.
        if ( isDeletedPrincipal(p_principalID) )
        {
            return null;
        }
        PrincipalBase l_principal = null;
        BridelinCorePrincipalManager l_xyCoreInstance =
            PrincipalManager.getBridelinCorePrincipalManagerImpl();

        //check to see if the principal is a bridelin-internal ID
        // if it is, skip the user lookups
        if (l_xyCoreInstance.isKnownPrincipalID(p_principalID) == false)
        {
            l_principal = findUser(p_principalID);
        }
        if (l_principal == null)
        {
            l_principal = findGroupBase(p_principalID);
        }
        return l_principal;
    }


    /**
     * Returns a Principal object for the specified principal, or null if it cannot be found.
     * This method may do a database query to determine the principal type.
     *
     * Combines findUser() and findGroup().
     * This method differs from findPrincipalBase(String) only by the return type.
     */
    public Principal findPrincipal(String p_principalID)
        throws BridelinException
    {
        // If the passed in principal is actually a deleted user or group,
        // don't return it.
        if ( isDeletedPrincipal(p_principalID) )
        {
            return null;
        }
        Principal l_principal = null;
        BridelinCorePrincipalManager l_xyCoreInstance =
            PrincipalManager.getBridelinCorePrincipalManagerImpl();

        //check to see if the principal is a bridelin-internal ID
        // if it is, skip the user lookups
        boolean l_isKnownXYCorePrincipal = l_xyCoreInstance.isKnownPrincipalID(p_principalID);
        if (l_isKnownXYCorePrincipal == false)
        {
            l_principal = findUser(p_principalID);
        }
        if (l_principal == null)
        {
            l_principal = findGroup(p_principalID);
        }
        return l_principal;
    }

  /**
   * Finds a principal from its URL using an admin context.
   */
  public Principal findPrincipalByURL(String p_url)
               throws BridelinException
  {
    Context l_context = null;
    Principal l_return = null;
    try {
       l_context= AdminUtil.getContextForAdmin("PrincipalManagerBase:1657");
       l_return= findPrincipalByURL(p_url, l_context);
       // The lookup only reads, so the context is rolled back on success. Setting it to null keeps
       // finally from rolling it back a second time.
       l_context.rollbackContext(); l_context = null;
              
    } finally 
    {
      if (l_context != null) 
      { 
        l_context.rollbackContext();
        l_context= null;
      }
    }
    return l_return;
  }

  /**
   * Finds a user or group from the principal's URL.
   *
   * @param p_url the URL of the principal to be returned
   */
  public Principal findPrincipalByURL(String p_url, Context p_context)
      throws BridelinException
  {
     return findPrincipalBaseByURL(p_url, p_context);
  }

  /**
   * Finds a user from the principal's URL.
   *
   * @param p_url the URL of the principal to be returned
   */
  public PrincipalBase findPrincipalBaseByURL(String p_url, Context p_context)
      throws BridelinException
  {
      URL l_url;
      try
      {
          l_url = new URL(p_url);
      }
      catch (MalformedURLException l_mue)
      {
          throw new WFSSecurityException("Malformed URL <" + p_url + ">", l_mue);
      }
      VirtualServer l_vs = VirtualServer.find(l_url);
      if (l_vs == null)
      {
          throw new WFSSecurityException("Error parsing virtual server");
      }
      String l_location = l_vs.getName();

      ContextConfigData l_config = p_context.getContextConfigData();
      WebApplicationModule l_app = WebApplicationManager.getWebApplicationModuleFromContextConfig(l_config);

      // The path is decoded before the principal servlet prefix is stripped, so the prefix must be
      // compared in its decoded form.
      String l_path = ServletUtil.httpURISafe2String(l_url.getPath());  // decode it

      if(l_path.startsWith(l_app.getPrincipalServletInPrefix()))
      {
          l_path = l_path.substring(l_app.getPrincipalServletInPrefix().length());
      }
      String[] l_urls = tokenizeURL(l_path);
      int l_numTokens = l_urls.length;
      // Only URLs with exactly three segments, wfs/users/<id>, name a principal, so the later
      // check on l_numTokens never triggers.
      if(l_numTokens < PRINCIPAL_LEVEL || l_numTokens > PRINCIPAL_LEVEL){
          return null;
      } else {
          if(l_urls[0].equals(WFS_URL_SEGMENT) && l_urls[1].equals(USERS_URL_SEGMENT)){
              UserBase l_user = findUser(l_urls[PRINCIPAL_INDEX], l_location);
              if(l_user != null && l_numTokens != PRINCIPAL_LEVEL){
                  return null;
              }
              return l_user;
          }
      }
      return null;
  }

    /**
     * Returns a Group object for the passed in ID.
     */
    public Group findGroup(String p_principalID)
        throws WFSSecurityException
    {
        return findGroupBase(p_principalID);
    }

    /**
     * Returns a GroupBase object for the passed in ID; null by default.
     */
    public GroupBase findGroupBase(String p_principalID)
        throws WFSSecurityException
    {
        GroupBase l_return = null;
    return l_return;
    }

    /**
     * Returns a GlobalGroup object for the passed in ID; null by default.
     */
    public GlobalGroup findGlobalGroup(String p_principalID)
        throws WFSSecurityException
    {
    return null;
    }

    /**
     * Creates a GlobalGroup with the given name, location and description
     * through the Bridelin core principal manager.
     */
    public GlobalGroup createGlobalGroup(
        String p_name, String p_location, String p_description, String p_creatorID )
            throws BridelinException
    {

        PrincipalManagerBase l_xyCoreInstance =
            PrincipalManager.getBridelinCorePrincipalManagerImpl();
        return ((BridelinCorePrincipalManager)l_xyCoreInstance).createGlobalGroup(p_name, p_location, p_description, p_creatorID);
    }


  /**
   * Deletes a GlobalGroup through the Bridelin core principal manager.
   */
    public void deleteGlobalGroup( GlobalGroup p_group )
        throws WFSSecurityException
    {
        try
        {
            PrincipalManagerBase l_xyCoreInstance =
                PrincipalManager.getBridelinCorePrincipalManagerImpl();
            ((BridelinCorePrincipalManager)l_xyCoreInstance).deleteGlobalGroup(p_group);
        }
        catch ( BridelinException l_xe )
        {
            throw new WFSSecurityException( "PrincipalManagerBase:1874", l_xe );
        }
    }


    /**
     * Returns a Ticket object for the specified principal; null by default.
     */
    public Ticket findTicket(String p_principalID)
        throws BridelinException
    {
        return null;
    }


    /**
     * Returns a Ticket object for the specified ticket key; null by default.
     */
    public Ticket findTicketByTicketKey(String p_ticketKey)
        throws BridelinException
    {
        return null;
    }


    /**
     * Determines whether the passed in Principal ID represents a
     * GlobalGroup.  Just does a String compare.
     */
    public boolean isGlobalGroupPrincipalID(String p_principalID)
    {
        return BridelinCorePrincipalManager.internalIsGlobalGroupPrincipalID( p_principalID );
    }


    /**
     * Determines whether the passed in Principal ID represents a ContactList.
     * Just does a String compare.
     */
    public boolean isContactListPrincipalID(String p_principalID)
    {
        return BridelinCorePrincipalManager.internalIsContactListPrincipalID( p_principalID );
    }


    /**
     * Determines whether the passed in Principal ID represents a Ticket.
     * Just does a String compare.
     */
    public boolean isTicketPrincipalID(String p_principalID)
    {
        return BridelinCorePrincipalManager.internalIsTicketPrincipalID( p_principalID );
    }


    /**
     * Determines whether the passed in Principal ID is a Principal ID that
     * is known by the principal manager; always false here.
     */
    public boolean isKnownPrincipalID(String p_principalID)
    {
        return false;
    }


    /**
     * Deletes a ticket through the Bridelin core principal manager.
     */
    public void deleteTicket(Ticket p_ticket)
        throws BridelinException
    {
        PrincipalManagerBase l_xyCoreInstance =
            PrincipalManager.getBridelinCorePrincipalManagerImpl();
        ((BridelinCorePrincipalManager)l_xyCoreInstance).deleteTicket(p_ticket);
    }


    /**
     * Creates and returns a contact list object for the given user through
     * the Bridelin core principal manager.
     */
    public ContactList createContactList( UserBase p_owner, String p_name )
        throws WFSSecurityException
    {
        try {
          PrincipalManagerBase l_xyCoreInstance =
              PrincipalManager.getBridelinCorePrincipalManagerImpl();
          return((BridelinCorePrincipalManager)l_xyCoreInstance).createContactList( p_owner, p_name );
        }
        catch (WFSSecurityException l_wse)
        {
          throw l_wse;
        }
        catch (BridelinException l_xe)
        {
          throw new WFSSecurityException( "PrincipalManagerBase:2138", l_xe );
        }
    }


    /**
     * Returns the ContactList corresponding to the passed in principal ID; null by default.
     */
    public ContactList findContactList( String p_principalID )
        throws WFSSecurityException
    {
        return null;
    }


    /**
     * Finds the user for a login name, taking the location from the request
     * parameter or, failing that, from the virtual server of the request.
     */
    public UserBase findUserFromLoginID(HttpServletRequest p_req, String p_loginUsername)
        throws BridelinException
    {
        ServletContextConfigData l_config = ServletContextConfigData.getServletContextConfig(p_req.getContextPath());
        String l_encodedLocation = ServletUtil.getStringParameter(p_req,
            ManagerCache.getConfigLocationParamName(l_config), null);
        UserAuthInfo l_authInfo = UserAuthInfo.getUserNameAuthInfo(p_loginUsername, null, l_encodedLocation);
        String l_location = WebApplicationManager.getLocationFromParameter(l_authInfo.getLocation());
        VirtualServer l_internalServer = null;
        if (l_location != null && l_location.length() > 0)
        {
            l_internalServer = VirtualServer.find(l_location);
        }
        if (l_internalServer == null)
        {
            l_internalServer = NetworkAddress.findVirtualServer(p_req);
        }
        // If neither the parameter nor the request resolves to a virtual server, this throws
        // NullPointerException.
        l_location = l_internalServer.getName();
        UserBase l_user = findUser(l_authInfo.getUserName(), l_location);
        if (l_user == null)
        {
            throw new AuthenticationException("PrincipalManagerBase:2267 - User " + l_authInfo.getUserName()
                + " not found.", l_authInfo.getUserName());
        }
        return l_user;
    }


    /**
     * Finds the user for a login name, using the given default location.
     */
    public UserBase findUserFromLoginID(String p_loginUsername, String p_defaultLocation)
        throws BridelinException
    {
        UserAuthInfo l_authInfo = UserAuthInfo.getUserNameAuthInfo(p_loginUsername, null, p_defaultLocation);
        String l_location = WebApplicationManager.getLocationFromParameter(l_authInfo.getLocation());
        UserBase l_user = findUser(l_authInfo.getUserName(), l_location);
        if (l_user == null)
        {
            throw new AuthenticationException("PrincipalManagerBase:2293 - User " + l_authInfo.getUserName()
                + " not found.", l_authInfo.getUserName());
        }
        return l_user;
    }


    /**
     * Return the current number of Users on the system.
     */
  public int getUserCount() throws BridelinException
  {
    try
    {
      JDBCConnection l_dbcon = null;
      try
      {
        l_dbcon = JDBCConnectionPool.borrowBaseConnection();
        JDBCResultSetWrapper l_rset = null;
        try
        {
            UserBaseSql l_userBaseSql = (UserBaseSql) l_dbcon.sqlClassLookup( m_userClassName );
            l_rset = l_userBaseSql.getUserCount( l_dbcon );
            // A count query that returns no row is treated as a user model with no count support.
            if ( l_rset.next() )
            {
                int l_userCount = l_rset.getInt( 1 );
                return l_userCount;
            }
            else
            {
                throw new WFSSecurityException
                    ("PrincipalManagerBase:1991 - user model does not support user count");
            }
        }
        finally
        {
            if (l_rset!=null) l_rset.close();
        }
      }
      finally
      {
          if (l_dbcon!=null) JDBCConnectionPool.returnConnection( l_dbcon );
      }
    }
    catch (InternalException l_ie)
    {
        throw new WFSSecurityException("PrincipalManagerBase:1770",l_ie);
    }
  }


    /**
     * Gets the principal IDs of all of the activated user accounts.
     *
     * @return the user principal IDs
     */
    public final String[] getActivatedUserPrincipalIDs()
        throws BridelinException
    {
        List<String> l_results = new ArrayList<String>();
        JDBCConnection l_dbcon = null;
        JDBCResultSetWrapper l_rset = null;

        try
        {
            try
            {
                try
                {
                    l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                    UserBaseSql l_user2Sql = (UserBaseSql) l_dbcon.sqlClassLookup(m_userClassName);

                    l_rset = l_user2Sql.getUserPrincipalIDs(l_dbcon);

                    int principalImplID = ManagerCache.getPrincipalImplID(getPrincipalImplClassName());

                    while (l_rset.next())
                    {
                  String l_principalID = PrincipalIDCache.getPrincipalID(
                              "BRIDELIN_POOL",
                              l_rset.getInt(1),
                              principalImplID,
                              l_dbcon).getPrincipalID();

                        l_results.add(l_principalID);
                    }
                }
                finally
                {
                    if (l_rset != null) l_rset.close();
                }
            }
            finally
            {
                if (l_dbcon != null)
                {
                    JDBCConnectionPool.returnConnection(l_dbcon);
                }
            }
        }
    catch ( InternalException l_ie )
    {
      throw new WFSSecurityException( "PrincipalManagerBase:761", l_ie );
    }

    return l_results.toArray(new String[0]);
    }

    /**
     * Returns a User object representing the unauthenticated user,
     * or null if it cannot be obtained.
     */
    public UserBase getUnauthenticatedPrincipal()
    {
        UserBase l_return = null;
        try
        {
            BridelinCorePrincipalManager l_xyCoreInstance =
                PrincipalManager.getBridelinCorePrincipalManagerImpl();
            if (l_xyCoreInstance != null)
            {
                l_return = l_xyCoreInstance.getUnauthenticatedPrincipal();
            }
            else
            {
                // If the core manager is missing, the internal static unauthenticated user is used
                // instead.
                l_return = BridelinCorePrincipalManager.internalGetUnauthenticatedUser();
            }
        }
        catch (BridelinException l_xe)
        {
            XSSLog.logException(25, "PrincipalManagerBase:2391",
                l_xe);
        }
        return l_return;
    }


    /**
     * Only subclasses can be instantiated.
     */
    protected PrincipalManagerBase()
    {
    }

    /**
     * Utility method to return string tokens for every slash
     * delimited segment in a URL string.
     */
  protected String[] tokenizeURL(String p_url)
  {
      StringTokenizer l_st = new StringTokenizer(p_url, "/", false);
      int l_len = l_st.countTokens();
      String[] l_url = new String[l_len];
      for(int i=0; i<l_len; i++)
      {
          // Each segment is URI-decoded and then has its slash escapes removed, so an encoded '/'
          // stays inside one token. Empty segments from "//" are dropped by StringTokenizer.
          l_url[i] = StringUtil.unEscapeSlashes(ServletUtil.httpURISafe2String(l_st.nextToken()));
      }
      return l_url;
  }


    /**
     * Returns the class name of this principal manager.
     *
     * @return class name of the runtime class
     */
    protected String getPrincipalImplClassName()
    {
    return this.getClass().getName();
    }


    /**
     * checks to see if the location is a wildcard to search for
     * in this principal manager by default * or % are wild cards
     */
    protected static boolean isWildcard( String p_location )
    {
        // Only a lone "*" or "%" counts as a wildcard. Patterns such as "a*" do not.
        return ( (p_location.equals("*")) || (p_location.equals("%")) );
    }


  /**
   * Checks that the UID only contains ASCII letters, digits, '.' and '_'.
   */
    protected static boolean isUIDOK(String p_UID)
    {
    char[] l_nameChars = p_UID.toCharArray();
    boolean l_nameValid = true;
    // The loop runs to the end even after a bad character; the result is the same, it just does
    // not stop early. An empty UID passes here, so callers reject "" on their own.
    for (int i=0; i<l_nameChars.length; i++)
    {
        // Any char at or above 0x0080 is rejected before the table lookup, because m_okUIDChars
        // holds only 128 entries and indexing it with a wider char would throw
        // ArrayIndexOutOfBoundsException.
        if ( l_nameChars[i] >= 0x0080 ) l_nameValid = false;
        else if ( m_okUIDChars[ l_nameChars[i] ] == false ) l_nameValid = false;
    }
    return l_nameValid;
  }


    protected static boolean isDeletedPrincipal(String p_principalID)
    {
        // A null ID throws NullPointerException here. Callers pass IDs that have already been
        // resolved.
        return ( p_principalID.startsWith(DELETED) );
    }


    /**
     * Checks whether the passed in Principal ID starts with the default
     * user principal ID segment.
     */
    protected static boolean internalIsUserPrincipalID(String p_principalID)
    {
        boolean l_return = false;
        if ( p_principalID != null )
        {
            // A null ID is reported as not a user ID and does not throw.
            l_return = p_principalID.startsWith( DEFAULT_USER_PID_SEGMENT );
        }
        return l_return;
    }


    /**
     * These property IDs are shared statics. The display name and user ID pair is the only one
     * searchPrincipalURLSpace understands.
     */
    protected static PropertyID m_displayNamePropID = new PropertyID( Namespace.findDavNamespace(), "displayname" );
    protected static PropertyID m_resourceTypePropID = new PropertyID( Namespace.findDavNamespace(), "resourcetype" );
    protected static PropertyID m_principalPropID = new PropertyID( Namespace.findDavNamespace(), "principal-URL" );
    protected static PropertyID m_userPropID = new PropertyID( Namespace.findBridelinNamespace(), "userid" );
    protected static PropertyID m_alternateURIsetPropID = new PropertyID( Namespace.findDavNamespace(), "alternate-URI-set" );
    protected static PropertyID m_groupMemberSetID = new PropertyID( Namespace.findDavNamespace(), "group-member-set" );
    protected static PropertyID m_groupMembershipID = new PropertyID( Namespace.findDavNamespace(), "group-membership" );
    protected static PropertyID m_bookmarksPropID = new PropertyID( Namespace.findBridelinNamespace(), "BookmarksXML" );
    protected static PropertyID m_homeDirectoryPropID = new PropertyID( Namespace.findBridelinNamespace(), "homedirectory" );

    /**
     * Prefix marking a deleted principal ID
     */
    protected static String DELETED = "_DELETED_";


    /**
     * Default account principal ID segment
     */
    protected static final String DEFAULT_USER_PID_SEGMENT = "XY_DEF_USR:";

    /**
     * property search key unknown and not handled
     */
    protected static final int KEY_UNKNOWN = 0;

    /**
     * property search key handled as display name
     */
    protected static final int KEY_DISPLAYNAME = 1;

    /**
     * property search key handled as userid
     */
    protected static final int KEY_USERID = 2;

    /**
     * The directories off the root for get collection
     */
    protected static final String WFS_URL_SEGMENT = "wfs";
    protected static final String USERS_URL_SEGMENT = "users";
    protected static final String GROUPS_URL_SEGMENT = "groups";


    /**
     * used with get and search URLs: the root
     */
    private static final int ROOT_LEVEL = 0;

    /**
     * used with get and search URLs: the wfs collection
     */
    private static final int MODEL_LEVEL = 1;

    /**
     * used with get and search URLs: the users collection
     */
    private static final int CATEGORY_LEVEL = 2;


    /**
     * used with get and search URLs: a single principal
     */
    private static final int PRINCIPAL_LEVEL = 3;

    private static final int MODEL_INDEX = 0;
    private static final int CATEGORY_INDEX = 1;
    private static final int PRINCIPAL_INDEX = 2;

    /**
     * Builds the table of characters allowed in a UID
     */
    private static boolean[] okUIDCharArray()
    {
        boolean[] l_okChars = new boolean[128];
        for (int i=0; i<128; i++)
        {
            l_okChars[i] = false;
        }
        // The table allows ASCII digits, upper and lower case letters, '.' and '_'. Everything
        // else is left false.
        for (int i='0'; i<'9'+1; i++)
        {
            l_okChars[i] = true;
        }
        for (int i='A'; i<'Z'+1; i++)
        {
            l_okChars[i] = true;
        }
        for (int i='a'; i<'z'+1; i++)
        {
            l_okChars[i] = true;
        }
        l_okChars['.'] = true;
        l_okChars['_'] = true;
        return l_okChars;
    }


    /**
     * Quickie Sort
     */
    private static void userSort( UserBase[] p_users )
      throws WFSSecurityException
    {
        // An empty array gives a right bound of -1, which the range check in the recursive form
        // turns into a no-op.
        userSort( p_users, 0, p_users.length - 1 );
    }


    /**
     * Quickie Sort
     */
    private static void userSort
    (
      UserBase[] p_array,
      int p_left, int p_right
    )
      throws WFSSecurityException
    {
        // Recursion ends on ranges of size zero or one. Sorting is by principal ID string, so
        // search results come back in a stable, ID-ordered sequence whatever order the database
        // used.
        if (p_left >= p_right) {return;}
        // The middle element is moved to the left as the pivot, which avoids the worst case on
        // input that is already sorted. Elements smaller than the pivot are gathered after it, and
        // the pivot is then swapped into place at l_last.
        swap(p_array, p_left, (p_left + p_right) / 2);
        int l_last = p_left;
        for (int l_current = p_left + 1; l_current <= p_right; l_current++)
        {
            String l_str1 = p_array[l_current].getPrincipalID();
            String l_str2 = p_array[p_left].getPrincipalID();
            if ( l_str1.compareTo(l_str2) < 0 )
            {
                l_last++;
                swap(p_array, l_last, l_current);
            }
        }
        swap(p_array, p_left, l_last);

        userSort(p_array, p_left,    l_last - 1);
        userSort(p_array, l_last+1, p_right);
    }


    /**
     * Quickie Sort helper method
     */
  private static void swap(Object[] p_array, int p_i, int p_j)
  {
      Object l_temp = p_array[p_i];
      p_array[p_i] = p_array[p_j];
      p_array[p_j] = l_temp;
  }


    /**
     * This must be initialised before isUIDOK is first called, which static initialisation order
     * guarantees here.
     */
    private static final boolean[] m_okUIDChars = okUIDCharArray();
    
    private static String m_userClassName = UserBase.class.getName();

    private static final SecureRandom s_tokenRandom = new SecureRandom();

  static
  {
    ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/PrincipalManagerBase.java#190 $");
  }

    /**
     * Deletes the users whose registration has expired, along with their
     * home directories when they own them.
     */
    private void purgeUnregisteredUsers(JDBCConnection p_dbcon)
    {

        JDBCResultSetWrapper l_rset = null;
        Context l_adminContext = null;
        try
        {
            try
            {
                try
                {
                    l_adminContext = AdminUtil.getContextForAdmin("PrincipalManagerBase.PurgeUnregisteredUsers");

                    UserBaseSql l_userBaseSql = (UserBaseSql) p_dbcon.sqlClassLookup( m_userClassName );

                    l_rset = l_userBaseSql.findUsersToPurge(p_dbcon);

                    while (l_rset.next())
                    {
                        String l_principalID = PrincipalIDCache.getPrincipalID(
                                    "BRIDELIN_POOL", l_rset.getInt(1), l_adminContext).getPrincipalID();

                        // findUser is called on a connection separate from p_dbcon, while the
                        // purge result set is still open.
                        UserBase l_user = findUser(l_principalID);
                        if (l_user != null)
                        {
                            if(l_user.getHomeDirectoryName() != null && !l_user.getHomeDirectoryName().equals(""))
                            {
                                if(l_user.getHomeDirectoryVirtualServer() != null)
                                {
                                    // The parent directory is looked up first but its result is
                                    // not used. The home directory is deleted only if its base
                                    // name equals the user ID and the user owns it, so shared or
                                    // reassigned directories survive.
                                    FileSystem.findEntry(l_user.getHomeDirectoryVirtualServer(), FileSystemUtil.getParentFullName(l_user.getHomeDirectoryName()),
                                                                                   true, l_adminContext);
                                    FileSystemEntry l_homeDir = FileSystem.findEntry(l_user.getHomeDirectoryVirtualServer(), l_user.getHomeDirectoryName(), true, l_adminContext);
                                    if (l_homeDir != null)
                                    {
                                        String l_homeDirBaseName = FileSystemUtil.getBaseName(l_homeDir.getName());
                                        if (l_homeDirBaseName.equals(l_user.getID()) &&
                                            ((DirectoryEntry)l_homeDir).getEntryOwnerPrincipalID().equals(l_principalID))
                                        {
                                            l_homeDir.delete(true);
                                            // Each home directory deletion is committed on its
                                            // own. If the purge fails later, directories already
                                            // removed are not restored.
                                            l_adminContext.commitContext();
                                        }
                                    }
                                }
                            }
                            PrincipalManager.deleteUser(l_user);
                        }
                        else
                        {
                            PrincipalManager.cleanupUser(l_principalID, true);
                        }

                    }
                    // Clearing the context after the final commit keeps finally from rolling back
                    // work that has already been committed.
                    l_adminContext.commitContext();
                    l_adminContext = null;
                }
                finally
                {
                    if (l_adminContext != null) l_adminContext.rollbackContext();
                }
            }
            finally
            {
                if(l_rset!=null)
                    l_rset.close();
            }
        }
        catch (InternalException l_ie)
        {
            // Purge failures are only logged and never reach registerUser.
            XSSLog.log(25, "PrincipalManagerBase:320", "Can't access database." );
        }
        catch (BridelinException l_xe)
        {
            XSSLog.logException(25, "PrincipalManagerBase:331", "Error finding unregistered accounts to delete", l_xe);
        }
    }

}
