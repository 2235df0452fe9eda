package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.PrincipalIDData;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.CustomLog;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.CacheMaster;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.fileSystem.events.UserDeletedEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.api.sql.UserBaseSql;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.admin.api.DocumentStore;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.notification.EventHistory;
import com.bridelin.storageServer.notification.sql.SubscriptionManagerSql;
import com.bridelin.storageServer.security.api.roles.Role;
import com.bridelin.storageServer.security.api.roles.RolesManager;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.workflow.security.GlobalUserCacheManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class PrincipalManager  
{
    /**
    * PRIVATE CONSTRUCTOR - THIS CLASS CANNOT BE INSTANTIATED
    */
    private PrincipalManager() { }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/PrincipalManager.java#141 $");
    }

    //
    // STATIC VALUES
    //

    /** The principalID representing the owner of a given item. */
    public static final String OWNER_PRINCIPAL_ID = "OWNER@PUBLIC";

    /** The principalID representing EVERYONE (both authenticated and unauthenticated users).  Name means "ALL PRINCIPALS". */
    public static final String ALL_PRINCIPALS_PRINCIPAL_ID = "ALL_PRINCIPALS@PUBLIC";

    /** No User principalID */
    public static final String NO_USER_PRINCIPAL_ID = "NO_USER@PUBLIC";

    /** The authenticated principalID representing users who are logged in to the system. */
    public static final String AUTHENTICATED_PRINCIPAL_ID = "AUTHENTICATED@PUBLIC";

    /**
     * Passing this as a maximum result count disables the limit in every search method here.
     */
    public static final int PRINCIPAL_SEARCH_UNLIMITED_RESULTS = -1;

    /**
     * This field is not final, so its value can be reassigned. isUnauthenticatedPrincipal compares
     * against the current value.
     */
    public static String UNAUTHENTICATED_PRINCIPAL_ID = "NOBODY@PUBLIC";

    public static final String SEARCH_AS_WEBUI_SEARCH_USER = "SEARCH_AS_WEBUI_SEARCH_USER";

    /////////////////////////////////////////////////////////////////////////////////////////////////

    //////////
    //
    // 	Methods to return boolean values for each UI feature
    //
    //////////

    /**
     * Is it given that this user object can log into the WebUI?
     */
    public static boolean isWebUICompatibleUser()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().isWebUICompatibleUser();
    }

   /**
    * Is Create User enabled?
    */
    public static boolean isCreateEnabled()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().isCreateEnabled();
    }

   /**
    * Is Contact List enabled?
    */
    public static boolean isContactListEnabled()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().isContactListEnabled();
    }

   /**
    * Is Set Authenticator enabled?
    */
    public static boolean isSetAuthenticatorEnabled()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().isSetAuthenticatorEnabled();
    }

    /**
    * Is setEMailAddress enabled?
    */
    public static boolean isSetEmailEnabled()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().isSetEmailEnabled();
    }

    /**
    * Is User home directory set enabled?
    */
    public static boolean isSetUserHomeDirectoryEnabled()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().isSetUserHomeDirectoryEnabled();
    }

    /**
    * Is UserID set enabled?
    */
    public static boolean isSetUserIDEnabled()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().isSetUserIDEnabled();
    }

   /**
    * Is Display name set enabled?
    */
    public static boolean isSetDisplayNameEnabled()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().isSetDisplayNameEnabled();
    }

   /**
    * Is user's date/time format set enabled?
    */
    public static boolean isSetUserDateTimeFormatEnabled()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().isSetUserDateTimeFormatEnabled();
    }

   /**
    * Is user's language code set enabled?
    */
    public static boolean isSetUserLanguageCodeEnabled()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().isSetUserLanguageCodeEnabled();
    }

   /**
    * Is user's timezone code set enabled?
    */
    public static boolean isSetUserTimezoneCodeEnabled()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().isSetUserTimezoneCodeEnabled();
    }


   /**
    * Is user search enabled?
    */
    public static boolean isSearchForUsersEnabled()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().isSearchForUsersEnabled();
    }

   /**
    * Is group search enabled?
    */
    public static boolean isSearchForGroupsEnabled()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().isSearchForGroupsEnabled();
    }


   /**
    * Are GlobalGroups enabled?
    */
    public static boolean isGlobalGroupEnabled()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().isGlobalGroupEnabled();
    }

   /**
    * Are contact lists enabled.
    * */
   public static boolean areContactListsEnabled()
   {
      return InstanceManager.getDefaultPrincipalManagerBaseInstance().areContactListsEnabled();
   }

    /**
    * Are tickets enabled.
    */
   public static boolean areTicketsEnabled()
   {
      return InstanceManager.getDefaultPrincipalManagerBaseInstance().areTicketsEnabled();
   }

   /**
    * Are private groups enabled? Global groups and contact lists are both kept as private groups,
    * so either one being enabled means private groups are in use.
    */
   public static boolean isPrivateGroupEnabled()
   {
      return isGlobalGroupEnabled() || areContactListsEnabled();
   }

    /**
     * Does the API implementation support User Count.
     * */
    public static boolean isUserCountEnabled()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().isUserCountEnabled();
    }

    //////////
    //
    // Methods for managing users
    //
    //////////

  /**
   * Creates an unregistered user in the default PrincipalManager.
   * After this method returns, the new user will exist in the PrincipalManager, and the user account will
   * have a token value that must be returned by the user when he/she chooses to register (using PrincipalManager.registerUser()).
   * 
   * @param p_UID           	The username of the new user
   * @param p_location      The location in which to create the user
   * @param p_authenticator Initial password set for the new user
   * @param p_displayName    The display name of the new user
   * @param p_homeDirName   The name of the new user's home directory within the system
   * @param p_homeDirVirtualServer    The domain in which the new user's home directory should be located
   * @param p_dateTimeFormatMask The default initial setting of the user's date format display preference
   *                             (null may be passed in to indicate that no preference has been set)
   * @param p_timezoneCode  The default initial selected timezone code.
   *                        (null may be passed in to indicate that no preference has been set)
   * @param p_languageCode  The default initial setting of the user's language preference
   * @param p_emailAddress  The addressable email account for the user
   * @param p_creatingUser  The user which is creating the account
   * @return	UserBase      A user object representing the new user created in PrincipalManager
   *	@throws	DuplicatePrincipalException     If a user with the same name is already defined.
   *	@throws	WFSSecurityException            If the default PrincipalManager implementation does not support user creation.
   */
   public static UserBase createUnregisteredUser(String p_UID,
         													     String p_location,
                                          byte[] p_authenticator,
          											     String p_displayName,
          											     String p_homeDirName,
          											     VirtualServer p_homeDirVirtualServer,
          											     Integer p_dateTimeFormatMask,
          											     String p_timezoneCode,
          											     String p_languageCode,
          											     String p_emailAddress,
          											     String p_creatingUser)
		throws BridelinException
	{
      if(isCreateEnabled())
      {
         //
         //	See if the new user already exists (which he should not)
         //
         PrincipalManagerBase l_instance = InstanceManager.getDefaultPrincipalManagerBaseInstance();

         // The duplicate check runs before creation and only against the default manager, for the
         // same ID and location.
         UserBase l_existingUser = l_instance.findUser(p_UID, p_location);

         if (l_existingUser != null)
         {
           throw new DuplicatePrincipalException(l_existingUser.getPrincipalID(), "User " + p_UID + " already exists in " + p_location);
         }
   		   
         UserBase l_return = l_instance.createUnregisteredUser(p_UID, p_location, p_authenticator, p_displayName, p_homeDirName, p_homeDirVirtualServer,
                                                              p_dateTimeFormatMask, p_timezoneCode, p_languageCode, p_emailAddress, p_creatingUser);

         //set the impl ID only if the implementation has not set one already
         int l_implID = ManagerCache.getPrincipalImplID(l_instance.getPrincipalImplClassName());
         if((l_return != null) && (l_return.getPrincipalImplID() == -1))
         {
            l_return.setPrincipalImplID(l_implID);
         }
         return l_return;
      }
      else
      {
         throw new WFSSecurityException("PrincipalManager:156 - PrincipalManagerBase implementation " +
                                        InstanceManager.getDefaultPrincipalManagerBaseInstance().getClass() +
                                        "does not support user creation.");
      }
   }

   /**
    * Returns a UserBase object based on the principalID of a user record.  Will return null if there is no user object with
    * the given principalID.
    *
    * @param	p_principalID		The principalID for the user we're looking up
    * @return	UserBase						The user object for p_principalID or null if principalID does not exist
    */
    public static UserBase findUser(String p_principalID) throws BridelinException
   {
      // Null, empty and whitespace-only IDs return null without touching the cache or any manager.
      if(StringUtils.isBlank(p_principalID))
      {
         return null;
      }

      UserBase l_foundUser = null;
      int l_implID = PrincipalIDCache.getPrincipalIDImplID("BRIDELIN_POOL", p_principalID);

      PrincipalManagerBase l_princMgrInstance = InstanceManager.getPrincipalManagerInstance(l_implID);

      // A cache hit goes straight to that manager. A null result from it is final; no other
      // manager is consulted.
      if (l_princMgrInstance != null)
      {
         l_foundUser = l_princMgrInstance.findUser(p_principalID);
      }
      else
      {
         int[] l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();

         boolean l_isKnownPrincipalFormat = false;

         if ((l_princMgrImplKeys != null) && (l_princMgrImplKeys.length > 0))
         {
            for (int l_key : l_princMgrImplKeys)
            {
               PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);

               if(l_instance == null)
               {
                  throw new WFSSecurityException("PrincipalManagerBase:464 - Unexpected error retrieving the PrincipalManagerBase instance " +
                                                 "from the cache.");
               }

               // Once a manager claims the ID format, its answer is final even when it is null.
               // The brute-force pass below runs only if no manager claimed the format.
               if(l_instance.isKnownPrincipalID(p_principalID))
               {
                  l_foundUser = l_instance.findUser(p_principalID);

                  l_implID = l_key;

                  l_isKnownPrincipalFormat = true;

                  break;
               }
            }

            // Keys are fetched again because the set of registered managers may have changed
            // during the first pass.
            if( ! l_isKnownPrincipalFormat && l_foundUser == null)
            {
               l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();

               if ((l_princMgrImplKeys != null) && (l_princMgrImplKeys.length > 0))
               {
                  for (int l_key : l_princMgrImplKeys)
                  {
                     PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);

                     if(l_instance == null)
                     {
                        throw new WFSSecurityException("PrincipalManagerBase:492 - Unexpected error retrieving the PrincipalManagerBase instance " +
                                                       "from the cache.");
                     }

                     l_foundUser = l_instance.findUser(p_principalID);

                     if(l_foundUser != null)
                     {
                        l_implID = l_key;

                        break;
                     }
                  }
               }
            }
         }
         else
         {
            //
            // No registered impls; use the default principal manager.
            //
            PrincipalManagerBase l_defaultInstance = InstanceManager.getDefaultPrincipalManagerBaseInstance();

            l_foundUser = l_defaultInstance.findUser(p_principalID);
            l_implID = ManagerCache.getPrincipalImplID(l_defaultInstance.getPrincipalImplClassName());
         }
      }

     if (XSSLog.m_bBridelinUserTrace)
     {
    	 XSSLog.log(23, "PrincipalManager:354", "Find User returned " + (l_foundUser==null? "no results" : "user " + l_foundUser.getDisplayName()) + " for principal ID " + p_principalID);
     }
     
     // The implementation ID is stamped on the found user so later calls, such as deleteUser, can
     // route straight back to the manager that produced it.
     if(l_foundUser != null)
     {
        l_foundUser.setPrincipalImplID(l_implID);
     }
      return l_foundUser;
   }

   /**
    * Returns a UserBase object based on the _userid and _location of a user record.  Will return null
    * if there is no user object with the given _userid and _location.
    *
    * @param	p_userid		The userid for the user we're looking up
    * @param	p_location		The location within the userid for the user we're looking up
    *
    * @return	UserBase						The user object for p_userid or null if _userid does not exist within p_location
    *
    * @throws	BridelinException					Thrown if the XSS fails for any reason whatsoever
    */
   public static UserBase findUser(String p_userid, String p_location) throws BridelinException
   {
      if ((p_userid == null) || (p_location == null))
      {
         throw new WFSSecurityException("PrincipalManager:549 - The values for p_userid and p_location must be non-null.");
      }

      UserBase l_return = null;
      int l_implID = -1;

      //
      // See if we should be looking up the location embedded
      // in a parameterized location string.
      //
      String l_location = WebApplicationManager.getLocationFromParameter(p_location);

      if (!p_location.equals(l_location))
      {
         // For a parameterized location, only the manager configured for that web application is
         // asked, using the plain location that was extracted from the parameter.
         WebApplicationModule l_webApp = WebApplicationManager.getWebApplicationModuleFromParameter(p_location);
         l_implID = ManagerCache.getPrincipalImplID(l_webApp.getPrincipalManager());
         PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_implID);
         l_return = l_instance.findUser(p_userid, l_location); 
      }
      else
      {
         //
         //	Sort of inefficient, eh?
         //
         Map<String, List<PrincipalManagerBase>> l_locationMap = PrincipalManager.getFilteredLocationToPrincipalManagerMap(null, true, true, false);

         List<PrincipalManagerBase> l_implList = l_locationMap.get(p_location);

         boolean l_searchDefault = true;

         // The managers listed for the location are asked in list order, and the first user found
         // wins. Once any manager is listed for the location, the default manager is no longer
         // consulted, even if none of them finds the user.
         if (l_implList != null)
         {
            for (PrincipalManagerBase l_instance : l_implList)
            {
               l_return = l_instance.findUser(p_userid, p_location);
               l_implID = ManagerCache.getPrincipalImplID(l_instance.getPrincipalImplClassName());
               l_searchDefault = false;

               if (l_return != null)
               {
                  break;
               }
            }
         }

         // The default manager is a fallback only for locations that no manager claims.
         if ((l_return == null) && l_searchDefault)
         {
            PrincipalManagerBase l_defaultInstance = InstanceManager.getDefaultPrincipalManagerBaseInstance();

            l_return = l_defaultInstance.findUser(p_userid, p_location);
            l_implID = ManagerCache.getPrincipalImplID(l_defaultInstance.getPrincipalImplClassName());
         }
      }

      if(l_return != null)
      {
         l_return.setPrincipalImplID(l_implID);
      }

      return l_return;
   }
   
   /**
    * Gets the User from an HTTP Request using the current User Database.
    *
    * @param p_req The HTTP Request object.
    * @param p_loginUsername The login name of the user.
    *
    * @return The user found using this request, if any.
    *
    * @throws BridelinException Thrown if there is an internal error.
    */
   public static UserBase findUserFromLoginID(HttpServletRequest p_req, String p_loginUsername) throws BridelinException
   {
      if ((p_loginUsername == null) || (p_loginUsername.equals("")))
      {
         return null;
      }

      UserBase l_returnUser    = null;
      int      l_implID        = -1;

      ServletContextConfigData l_config =
         ServletContextConfigData.getServletContextConfig(p_req);

      // The location parameter name comes from the servlet context's configuration, so different
      // web applications can use different parameter names.
      String l_encodedLocation =
         ServletUtil.getStringParameter(p_req, ManagerCache.getConfigLocationParamName(l_config), null);

      WebApplicationModule l_module =
         WebApplicationManager.getWebApplicationModuleFromParameter(l_encodedLocation, p_req);

      PrincipalManagerBase l_inst =
         InstanceManager.findPrincipalManagerInstance(l_module.getPrincipalManager());

      l_returnUser = l_inst.findUserFromLoginID(p_req, p_loginUsername);
      
      l_implID = ManagerCache.getPrincipalImplID(l_inst.getPrincipalImplClassName());

      if ( null != l_returnUser)
      {
         l_returnUser.setPrincipalImplID(l_implID);
      }

      return l_returnUser ;
   }

   /**
    * Finds a user from a login ID. The impl should return the first User that matches in any the impls user base
    *
    *
    * @param p_loginUsername the loginID
    * @param p_defaultLocation the default location
    * @return the user
    *
    * @throws BridelinException if the operation fails
    */
   public static UserBase findUserFromLoginID(String p_loginUsername, String p_defaultLocation) throws BridelinException
   {
      UserBase l_return = null;
      int l_implID  = -1;

      //iterate through all principal managers, attempting to find the user
      int[] l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();

      if ((l_princMgrImplKeys != null) && (l_princMgrImplKeys.length > 0))
      {
         for (int l_key : l_princMgrImplKeys)
         {

            PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);

            l_return = l_instance.findUserFromLoginID(p_loginUsername, p_defaultLocation);
             //we are returning the first user that matches on any principal manager.
            if(l_return!=null)
            {
               l_implID = l_key;
               break;
            }
         }
      }
      if(l_return!=null)
      {
         l_return.setPrincipalImplID(l_implID);
      }
      return l_return;
   }



    /**
     * Gets a list of users which are specified by the given user domain and search
     * predicates. <p>
     *
     * @param   p_UIDCriteria     The user's ID search query.
     * @param   p_location        The location from which to retrieve the User.
     * @param   p_fullNameCriteria The full-name search query.
     * @param   p_emailCriteria   The email search query.
     * @param   p_maxResults      Maximum number of users to return (-1 = no limit)
     * @param   p_context         Context required for database reads
     *
     * @return  UserArray of User objects which satisfy the search criteria
     *
     * @throws  BridelinException
     */
    public static UserArray searchForUsers(String p_UIDCriteria, String p_location,
                                            String p_fullNameCriteria, String p_emailCriteria,
                                            int p_maxResults, Context p_context) throws BridelinException
    {
        ContextConfigData l_config = p_context.getContextConfigData();

        PrincipalManagerBase l_instance = getPreferredPrincipalManagerImpl(l_config);

        // The preferred manager for the context acts as a master switch. If it has user search
        // turned off, an empty result is returned even when other managers could search.
        if (!l_instance.isSearchForUsersEnabled())
        {
            return new UserArray(new UserBase[0], false);
        }

        Collection<PrincipalManagerBase> l_principalManagersToSearch = getPrincipalManagersForLocation(p_location, l_config, true, false);

        UserArray l_users = new UserArray();

        for(PrincipalManagerBase l_pmb : l_principalManagersToSearch)
        {
            // Each manager is queried only while results are still missing. For example, with a
            // maximum of 10 and 4 already found, the next manager is asked for 6. At exactly 10
            // the loop stops.
            if((p_maxResults == PRINCIPAL_SEARCH_UNLIMITED_RESULTS) || (p_maxResults - l_users.getPrincipals().length > 0))
            {
                if(l_pmb.isSearchForUsersEnabled() && l_pmb.isSearchForUsersEnabled())
                {
                    int l_leftToFind = (p_maxResults == PRINCIPAL_SEARCH_UNLIMITED_RESULTS) ?
                                             PRINCIPAL_SEARCH_UNLIMITED_RESULTS :
                                                     p_maxResults - l_users.getPrincipals().length;

                    // The implementation ID is derived from the runtime class name of the manager
                    // that produced the results, and it is stamped on every returned principal.
                    int l_implID = ManagerCache.getPrincipalImplID(l_pmb.getClass().getName());

                    UserArray l_result = l_pmb.searchForUsers(p_UIDCriteria, p_location, p_fullNameCriteria, p_emailCriteria, l_leftToFind, p_context);

                    l_result.setPrincipalImplIDOnPrincipals(l_implID);

                    if(XSSLog.m_bBridelinUserTrace)
                    {
                        XSSLog.log(23, "PrincipalManager:567",
                                   "User search. UID: " + p_UIDCriteria +
                                   " loc: " + p_location +
                                   " name: " + p_fullNameCriteria +
                                   " email: " + p_emailCriteria + "." +
                                   (l_result != null ? " Found " + l_result.getUsers().length + " results. " +
                                    (l_result.wasQueryStopped() ? " Query was stopped before returning all results. " : "") :
                                        " Found null results. "));
                    }

                    // The first non-empty result replaces the empty starting array, and later
                    // results are merged into it.
                    if(l_users.getPrincipals().length == 0)
                    {
                        l_users = l_result;
                    }
                    else
                    {
                        l_users.mergeUsers(l_result);
                    }
                }
            }
            else
            {
                break;
            }
        }

        return l_users;
    }

    /**
     * Returns all possible user locations. Invokes each PrincipalManagerBase implementation's getUserLocations() and combines the results.
     * @return all user locations
     */
    public static String[] getUserLocations()
    {
        // Duplicates are removed with ServletUtil.removeDuplicates here, while the group location
        // methods below use a HashSet. The ordering of the results therefore may differ between
        // the two.
        ArrayList<String> l_locs = new ArrayList<String>(0);
        Enumeration l_impls = InstanceManager.getPrincipalManagerImpls();
        String[] l_instanceReturn = null;

        while (l_impls.hasMoreElements())
        {
            PrincipalManagerBase l_instance = (PrincipalManagerBase)l_impls.nextElement();

            l_instanceReturn = l_instance.getUserLocations();

            if (l_instanceReturn != null)
            {
                l_locs.addAll(Arrays.asList(l_instanceReturn));
            }
        }

        String[] l_return = ServletUtil.removeDuplicates(l_locs.toArray(new String[l_locs.size()]));

        return l_return;
    }

    /**
     * Gets a list of principals which are specified by the given IDCriteria predicates. <p>
     *
     * @param   p_IDCriteria          The principal's ID search query.
     * @param   p_displayNameCriteria The display name query.
     * @param   p_location            The location from which to retrieve the principals.
     * @param   p_maxResults          Maximum number of principals to return (-1 = no limit)
     * @param   p_context             Context required for database reads
     *
     * @return  PrincipalArray of Principal objects which satisfy the search criteria (empty if no users or group match;
     *          never null)
     *
     * @throws  WFSSecurityException if unable to search
     */
    public static PrincipalArray searchForPrincipals(String p_IDCriteria, String p_displayNameCriteria,
                                            String p_location, int p_maxResults,
                                            Context p_context) throws BridelinException
    {
        ContextConfigData l_config = p_context.getContextConfigData();

        PrincipalManagerBase l_instance = getPreferredPrincipalManagerImpl(l_config);

        // Search is disabled only when the preferred manager allows neither user nor group search.
        if (!l_instance.isSearchForUsersEnabled() && !l_instance.isSearchForGroupsEnabled())
        {
            return new PrincipalArray(new Principal[0], false);
        }

        Collection<PrincipalManagerBase> l_principalManagersToSearch = getPrincipalManagersForLocation(p_location, l_config, true, true);

        PrincipalArray l_principals = new PrincipalArray();

        for(PrincipalManagerBase l_pmb : l_principalManagersToSearch)
        {
            // The same remaining-count rule as user search applies. For example, with a maximum of
            // 5 and 5 found, the search stops before asking the next manager.
            if((p_maxResults == PRINCIPAL_SEARCH_UNLIMITED_RESULTS) || (p_maxResults - l_principals.getPrincipals().length > 0))
            {
                if(l_pmb.isSearchForUsersEnabled() || l_pmb.isSearchForGroupsEnabled())
                {
                    int l_leftToFind = (p_maxResults == PRINCIPAL_SEARCH_UNLIMITED_RESULTS) ?
                                             PRINCIPAL_SEARCH_UNLIMITED_RESULTS :
                                                     p_maxResults - l_principals.getPrincipals().length;

                    int l_implID = ManagerCache.getPrincipalImplID(l_pmb.getClass().getName());

                    PrincipalArray l_result = l_pmb.searchForPrincipals(p_IDCriteria, p_displayNameCriteria, p_location,
                                                                        l_leftToFind, p_context);

                    if(l_result != null)
                    {
                        l_result.setPrincipalImplIDOnPrincipals(l_implID);

                        if(XSSLog.m_bBridelinUserTrace)
                        {
                            XSSLog.log(23, "PrincipalManager:813", "Principal search. ID: " + p_IDCriteria +
                                       " loc: " + p_location +
                                       " display name: " + p_displayNameCriteria +
                                       " Found " + l_result.getPrincipals().length + " results. " +
                                       (l_result.wasQueryStopped() ? " Query was stopped before returning all results. " : ""));
                        }

                        l_principals.merge(l_result);
                    }
                }
            }
            else
            {
                break;
            }
        }

        return l_principals;
    }

  /**
   * Registers the unregistered user with principalID p_principalID using the default principal manager.
   * In order for registration to be successful, this method must be called with the token value that was
   * set when the unregistered user was created.
   * 
   * @param p_principalID  principalID of user being registered
   * @param p_token        token provided by user to prove that they should be allowed to register this account
   * @return               true if registration was successful, false otherwise
   * @throws               BridelinException 
   */
  public static boolean registerUser(String p_principalID, String p_token) throws BridelinException
  {
    boolean l_succeed = InstanceManager.getDefaultPrincipalManagerBaseInstance().registerUser(p_principalID, p_token);

    if (XSSLog.m_bBridelinUserTrace)
    {
      UserBase l_user = PrincipalManager.findUser(p_principalID);
      if (l_user==null) throw new WFSSecurityException("PrincipalManager:426 - can't find user account to register");
      if (l_user.isRegistered())
      {
        XSSLog.log(23, "PrincipalManager:425", "New user account for " + p_principalID + " successfully registered");
      }
      else
      {
        XSSLog.log(23, "PrincipalManager:429", "Registration failed for " + p_principalID + ".  The received token did not match the expected token.");
      }
    }

    return l_succeed;
  }

    /**
     * Returns a UserBase object for the unauthenticated principal.
     */
    public static UserBase getUnauthenticatedPrincipal()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().getUnauthenticatedPrincipal();
    }

    /**
     * Returns a user object based on the configuration information contained in the
     * context passed as a parameter.  This can be used to find the
     * unauthenticated user for the start location for the purpose of
     * providing appropriate default permissions.
     *
     * @param p_context Context object.
     *
     * @return The unauthenticated principal.
     *
     * @throws WFSSecurityException, BridelinException
     */
    public static UserBase getUnauthenticatedPrincipal(Context p_context)
      throws BridelinException
    {
        ContextConfigData l_config = p_context.getContextConfigData();
        try
        {
            PrincipalManagerBase l_instance = getPreferredPrincipalManagerImpl(l_config);
            return l_instance.getUnauthenticatedPrincipal();
        }
        catch(WFSSecurityException l_wse)
        {
            throw l_wse;
        }
        catch(BridelinException l_xe)
        {
            throw new WFSSecurityException("PrincipalManager:1115", l_xe);
        }
    }

    /**
     * Searches through all PrincipalManagerBase implementations for the Principal which corresponds to the given principalID.
     *
     * @param p_principalID - The principal ID of the principal to find.
     * @return the principal found (null if it wasn't found)
     * @throws BridelinException thrown by an implementation
     */
    public static Principal findPrincipal(String p_principalID) throws BridelinException
    {
        if(StringUtils.isBlank(p_principalID))
        {
            return null;
        }

        Principal l_foundPrincipal = null;
        int l_implID = PrincipalIDCache.getPrincipalIDImplID("BRIDELIN_POOL", p_principalID);

        PrincipalManagerBase l_princMgrInstance = InstanceManager.getPrincipalManagerInstance(l_implID);

        if (l_princMgrInstance != null)
        {
            l_foundPrincipal = l_princMgrInstance.findPrincipal(p_principalID);

            if (l_foundPrincipal != null && l_foundPrincipal instanceof PrincipalBase)
            {
                ((PrincipalBase)l_foundPrincipal).setPrincipalImplID(l_implID);
            }
        }
        else
        {
            l_foundPrincipal = null;

            int[] l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();

            boolean l_isKnownPrincipalFormat = false;

            if ((l_princMgrImplKeys != null) && (l_princMgrImplKeys.length > 0))
            {
                for (int l_key : l_princMgrImplKeys)
                {
                    PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);

                    if(l_instance == null)
                    {
                        throw new WFSSecurityException("PrincipalManagerBase:847 - Unexpected error retrieving the PrincipalManagerBase instance " +
                                                       "from the cache.");
                    }

                    if(l_instance.isKnownPrincipalID(p_principalID))
                    {
                        l_foundPrincipal = l_instance.findPrincipal(p_principalID);

                        if (l_foundPrincipal != null && l_foundPrincipal instanceof PrincipalBase)
                        {
                            ((PrincipalBase)l_foundPrincipal).setPrincipalImplID(l_key);
                        }

                        l_isKnownPrincipalFormat = true;

                        break;
                    }
                }

                if( ! l_isKnownPrincipalFormat && l_foundPrincipal == null)
                {
                    l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();

                    if ((l_princMgrImplKeys != null) && (l_princMgrImplKeys.length > 0))
                    {
                        for (int l_key : l_princMgrImplKeys)
                        {
                            PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);

                            if(l_instance == null)
                            {
                                throw new WFSSecurityException("PrincipalManagerBase:872 - Unexpected error retrieving the PrincipalManagerBase instance " +
                                                               "from the cache.");
                            }

                            l_foundPrincipal = l_instance.findPrincipal(p_principalID);

                            if (l_foundPrincipal != null && l_foundPrincipal instanceof PrincipalBase)
                            {
                                ((PrincipalBase)l_foundPrincipal).setPrincipalImplID(l_key);
                            }

                            if(l_foundPrincipal != null)
                            {
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                //
                // No registered impls; use the default principal manager.
                //
                PrincipalManagerBase l_defaultInstance = InstanceManager.getDefaultPrincipalManagerBaseInstance();

                l_foundPrincipal = l_defaultInstance.findPrincipal(p_principalID);

                if (l_foundPrincipal != null && l_foundPrincipal instanceof PrincipalBase)
                {
                    l_implID = ManagerCache.getPrincipalImplID(l_defaultInstance.getClass().getName());

                    ((PrincipalBase)l_foundPrincipal).setPrincipalImplID(l_implID);
                }
            }
        }

        if(XSSLog.m_bBridelinUserTrace)
        {
           XSSLog.log(23, "PrincipalManager:890", "Find Principal returned " +
                         (l_foundPrincipal == null?"no results" : "principal " + l_foundPrincipal.getDisplayName()) +
                                                    " for principal ID " + p_principalID);
        }

        return l_foundPrincipal;
    }

    /**
     * Searches through all PrincipalManagerBase implementations for the basic Principal which corresponds to the given
     * principalID. Returns null if it isn't found.
     *
     * @param p_principalID - the principal ID of the principal to find
     * @return the principal found (null if not found)
     *
     * @throws BridelinException - thrown by an implementation.
     */
    public static PrincipalBase findPrincipalBase(String p_principalID) throws BridelinException
    {
        if(StringUtils.isBlank(p_principalID))
        {
            return null;
        }

        PrincipalBase l_foundPrincipal = null;
        int l_implID = PrincipalIDCache.getPrincipalIDImplID("BRIDELIN_POOL", p_principalID);

        PrincipalManagerBase l_princMgrInstance = InstanceManager.getPrincipalManagerInstance(l_implID);

        if (l_princMgrInstance != null)
        {
            l_foundPrincipal = l_princMgrInstance.findPrincipalBase(p_principalID);

            if (l_foundPrincipal != null)
            {
                l_foundPrincipal.setPrincipalImplID(l_implID);
            }
        }
        else
        {
            l_foundPrincipal = null;

            int[] l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();

            boolean l_isKnownPrincipalFormat = false;

            if ((l_princMgrImplKeys != null) && (l_princMgrImplKeys.length > 0))
            {

                for (int l_key : l_princMgrImplKeys)
                {
                    PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);

                    if(l_instance == null)
                    {
                        throw new WFSSecurityException("PrincipalManagerBase:962 - Unexpected error retrieving the PrincipalManagerBase instance " +
                                                      "from the cache.");
                    }

                    if(l_instance.isKnownPrincipalID(p_principalID))
                    {
                        l_foundPrincipal = l_instance.findPrincipalBase(p_principalID);

                        if (l_foundPrincipal != null)
                        {
                            l_foundPrincipal.setPrincipalImplID(l_key);
                        }

                        l_isKnownPrincipalFormat = true;

                        break;
                    }
                }

                if( ! l_isKnownPrincipalFormat && l_foundPrincipal == null)
                {
                    l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();

                    if ((l_princMgrImplKeys != null) && (l_princMgrImplKeys.length > 0))
                    {
                        for (int l_key : l_princMgrImplKeys)
                        {
                            PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);

                            if(l_instance == null)
                            {
                                throw new WFSSecurityException("PrincipalManagerBase:987 - Unexpected error retrieving the PrincipalManagerBase instance " +
                                                               "from the cache.");
                            }

                            l_foundPrincipal = l_instance.findPrincipalBase(p_principalID);

                            if (l_foundPrincipal != null)
                            {
                                l_foundPrincipal.setPrincipalImplID(l_key);

                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                //
                // No registered impls; use the default principal manager.
                //
                PrincipalManagerBase l_defaultInstance = InstanceManager.getDefaultPrincipalManagerBaseInstance();

                l_foundPrincipal = l_defaultInstance.findPrincipalBase(p_principalID);

                if (l_foundPrincipal != null)
                {
                    l_implID = ManagerCache.getPrincipalImplID(l_defaultInstance.getClass().getName());

                    l_foundPrincipal.setPrincipalImplID(l_implID);
                }
            }
        }

        if(XSSLog.m_bBridelinUserTrace)
        {
           XSSLog.log(23, "PrincipalManager:1005", "Find PrincipalBase returned " +
                      (l_foundPrincipal == null?"no results" : "principal " + l_foundPrincipal.getDisplayName()) +
                      " for principal ID " + p_principalID);
        }

        return l_foundPrincipal;
    }

    /**
    * Returns the Principal object which corresponds to the given URL.
    * This method is used for the reverse lookup given a URL.
    *
    * @param p_url The user URL.
    *
    * @return The Principal represented by the URL (null if it wasn't found)
    *
    * @throws BridelinException - thrown by an implementation.
    */
   public static Principal findPrincipalByURL(String p_url) throws BridelinException
   {
      Principal l_return = null;

      int l_implID = -1;

      int[] l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();

      if ((l_princMgrImplKeys != null) && (l_princMgrImplKeys.length > 0))
      {
          for (int l_key : l_princMgrImplKeys)
          {
              PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);

              l_return = l_instance.findPrincipalByURL(p_url);

              if (l_return != null)
              {
                  break;
              }
          }
      }

      if(l_return != null && l_return instanceof PrincipalBase)
      {
          ((PrincipalBase)l_return).setPrincipalImplID(l_implID);
      }

      return l_return;
   }

    /**
    * Returns the Principal object which corresponds to the given URL.
    * This method is used for the reverse lookup given a URL.
    *
    * @param p_url The user URL.
    * @param p_context Context object.
    *
    * @return The Principal represented by the URL (null if it wasn't found)
    *
    * @throws BridelinException - thrown by an implementation.
    */
   public static Principal findPrincipalByURL(String p_url, Context p_context) throws BridelinException
   {
      Principal l_return = null;

      int l_implID = -1;

      int[] l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();

      if ((l_princMgrImplKeys != null) && (l_princMgrImplKeys.length > 0))
      {
          for (int l_key : l_princMgrImplKeys)
          {
              PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);

              l_return = l_instance.findPrincipalByURL(p_url, p_context);

              if (l_return != null)
              {
                  break;
              }
          }
      }

      if(l_return != null && l_return instanceof PrincipalBase)
      {
          ((PrincipalBase)l_return).setPrincipalImplID(l_implID);
      }

      return l_return;
   }

    /**
    * Returns the basic Principal object which corresponds to the given
    * URL.
    *
    * @param p_url The user URL.
    * @param p_context Context object.
    *
    * @return The principal represented by the URL (null if it wasn't found)
    *
    * @throws BridelinException - thrown by an implementation.
    */
   public static PrincipalBase findPrincipalBaseByURL(String p_url, Context p_context) throws BridelinException
   {
      PrincipalBase l_return = null;

      int l_implID = -1;

      int[] l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();

      for (int l_key : l_princMgrImplKeys)
      {
          PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);

          l_return = l_instance.findPrincipalBaseByURL(p_url, p_context);

          if (l_return != null)
          {
              break;
          }
      }

      if(l_return != null)
      {
          l_return.setPrincipalImplID(l_implID);
      }

      return l_return;
   }

   /**
    * Validates that the given email address is not associated with
    * any other active User in the given location.
    *
    * @param p_email The address to check
    * @param p_location The location to search
    *
    * @return true if the email address is not associated with another activated User
    *
    * @throws BridelinException Thrown if there is a system error
    */
   public static boolean validateEmailUnique(String p_email, String p_location) throws BridelinException
   {
      return InstanceManager.getDefaultPrincipalManagerBaseInstance().validateEmailUnique(p_email, p_location);
   }

   /**
    * Deletes a user.  First cleans up all traces of the user (including the home directory) via cleanupUser(),
    * then asks the principal manager impl that owns the user to delete it, if that impl supports user creation.
    *
    * @param p_user				  The user object to delete
    * 
    * @throws BridelinException  When it fails to delete the user
    */
   public static void deleteUser(final UserBase p_user) throws BridelinException
    {
        if(p_user == null)
        {
            throw new WFSSecurityException("PrincipalManager:672 - null p_user passed in by calling code");
        }
        
        PrincipalManager.cleanupUser(p_user.getPrincipalID(), true);

        // The owning implementation is looked up by the user's stored implementation ID. If no
        // instance is registered for that ID, or the implementation does not support creation,
        // only the platform-side cleanup happens.
        PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(p_user.getPrincipalImplID());

        if(l_instance != null && l_instance.isCreateUserEnabled())
        {
            l_instance.deleteUser(p_user);
        }
   }

   /**
    * This method cleans up all traces of a given principalID from WFS, including the
    * given principal's home directory.
    *
    * @param	p_principalID		The principal ID of the user being cleaned.
    *
    */
   public static void cleanupUser(final String p_principalID) throws BridelinException
   {
      cleanupUser(p_principalID, true);
   }

   /**
    * This method cleans up all traces of a given principalID from WFS: the user's properties,
    * subscriptions, role memberships, notifications, internal ID lookups and user record.
    * 
    * @param    p_principalID     The principal ID of the user being cleaned.
    * @param    p_deleteHomeDir   Whether or not the given principal's home directory should be deleted
    *                               (only done if the principal owns it).
    *
    */
   public static void cleanupUser(final String p_principalID, final boolean p_deleteHomeDir) throws BridelinException
   {
      Context l_context = null;

      try
      {
         try
         {
            l_context = AdminUtil.getContextForAdmin("Cleanup User");

            // The UserBase here is built from the bare principal ID. Its fields feed the deletion
            // event and the home-directory lookup before any record is removed.
            UserBase l_user = new UserBase(p_principalID);

            if(l_context == null)
            {
               throw new WFSSecurityException("PrincipalManager:566 - Unable to obtain context");
            }

            JDBCConnection l_dbcon = null;

            try
            {
               l_dbcon = ((ContextImpl)l_context).getBaseDBConnection();


               ((ContextImpl)l_context).addEvent(new UserDeletedEventImpl(p_principalID,
                                                                          l_user.getID(),
                                                                          l_user.getAuthenticator(),
                                                                          l_user.getDisplayName(),
                                                                          l_user.getEmailAddress(),
                                                                          l_user.getHomeDirectoryName(),
                                                                          l_user.getHomeDirectoryVirtualServer(),
                                                                          l_user.getLanguageCode(),
                                                                          l_user.getDateFormatCode(),
                                                                          l_user.getTimezoneCode(),
                                                                          l_user.getContactList(),
                                                                          l_context.getContextUser().getPrincipalID()), true);


               DirectoryEntry l_home = (DirectoryEntry)l_user.getHomeDirectory(l_context);

               // The home directory is deleted only when the caller asks for it and the
               // directory's owner is this very principal. A home directory owned by another
               // principal, such as a shared or reassigned one, is left in place.
               if(l_home != null && p_deleteHomeDir && p_principalID.equals(l_home.getEntryOwnerPrincipalID()))
               {
                  // The delete is forced so that a non-empty home directory is removed together
                  // with its contents.
                  boolean l_force = true;

                  l_home.delete(l_force);
               }

               String[] l_docstores = DocumentStore.getAllDocumentStoreNames(l_context);

               int l_internalPrincipalID;

               // Each document store keeps its own internal principal ID mapping, so the alias
               // cleanup is repeated per store using that store's connection.
               for(int i=0;i<l_docstores.length;i++)
               {
                  JDBCConnection l_docCon = ((ContextImpl)l_context).getDBConnection(l_docstores[i]);

                  PrincipalIDData [] l_data = PrincipalIDCache.getPrincipalIDDataSetNoCreate(l_docstores[i],
                                                                                             p_principalID,
                                                                                             l_docCon);

                  // A null data set means this store never assigned an internal ID to the
                  // principal, so there is nothing to clean up in it.
                  if(l_data != null)
                  {
                     UserBaseSql l_userBaseSql = (UserBaseSql)l_docCon.sqlClassLookup(UserBase.m_className);

                     // Exactly one entry means no other principal IDs alias this internal ID. Its
                     // subscriptions can be deleted outright and the internal lookup invalidated.
                     if(l_data.length == 1)
                     {
                        l_internalPrincipalID = PrincipalIDCache.getInternalPrincipalIDNoCreate(l_docstores[i],
                                                                                                p_principalID,
                                                                                                l_docCon);

                        SubscriptionManagerSql l_subMgrSql = null;

                        l_subMgrSql = (SubscriptionManagerSql)l_docCon.sqlClassLookup("com.bridelin.storageServer.notification.SubscriptionManager");

                        l_subMgrSql.deleteAllForSubscriber(l_docCon, l_internalPrincipalID);

                        l_userBaseSql.invalidateInternalLookup(l_docCon, p_principalID);
                     }
                     else if( ! (l_data.length < 1))
                     {
                        //there are other aliases, so we need to strip out this
                        //user from this cache entry, and swap out the primary
                        //for a new one
                        String p_newPrimaryPrincipalID = null;

                        // The data set holds at least two entries here, so at least one of them
                        // differs from p_principalID. The new primary is therefore non-null as
                        // long as the IDs in the set are distinct.
                        for(PrincipalIDData p_idData : l_data)
                        {
                           if( ! p_idData.getPrincipalID().equals(p_principalID))
                           {
                              p_newPrimaryPrincipalID = p_idData.getPrincipalID();

                              break;
                           }
                        }

                        l_userBaseSql.removeInternalAliasAndSwapPrimary(l_docCon,
                                                                        p_principalID,
                                                                        p_newPrimaryPrincipalID);
                     }
                  }
               }

               //first, delete just the properties
               com.bridelin.storageServer.properties.api.Property[] l_props = l_user.getProperties(false, l_context);

               // Passing false deletes only the property values. The user record itself is deleted
               // separately below, after role memberships are cleared.
               for(int i=0;i<l_props.length;i++)
               {
                  l_user.deleteProperty(l_props[i], false, l_context);
               }

               UserBaseSql l_userBaseSql = (UserBaseSql)l_dbcon.sqlClassLookup(UserBase.m_className);

               // The internal ID is read before any role or record is removed, because deleting
               // the record would no longer allow it to be resolved.
               int l_principal = PrincipalIDCache.getInternalPrincipalIDNoPrincipal("BRIDELIN_POOL", p_principalID, l_context);

               //delete principal permissions FIRST
               deleteUserFromAllRoles(p_principalID, l_context);

               l_userBaseSql.delete(l_dbcon, l_principal);

               if (XSSLog.m_bBridelinUserTrace)
               {
                  XSSLog.log(23, "PrincipalManager:650", "Deleted user record for " + p_principalID);
               }
            }
            catch(InternalException l_ie)
            {
               throw new WFSSecurityException("PrincipalManager:659", l_ie);
            }

            // Notifications are removed outside the InternalException wrapper above, so a failure
            // here propagates as the original BridelinException.
            EventHistory.deleteAllNotificationsFor(l_context, p_principalID);

            // The same single-versus-alias rule applied to each document store is applied to the
            // base pool's own internal ID mapping.
            PrincipalIDData [] l_gsData = PrincipalIDCache.getPrincipalIDDataSetNoCreate(
                                             "BRIDELIN_POOL", p_principalID, l_dbcon);

            if(l_gsData != null)
            {
                UserBaseSql l_userBaseSql = (UserBaseSql)l_dbcon.sqlClassLookup(UserBase.m_className);

               if(l_gsData.length == 1)
               {
                  l_userBaseSql.invalidateInternalLookup(l_dbcon, p_principalID);
               }
               else if( ! (l_gsData.length < 1))
               {
                  //there are other aliases, so we need to strip out this
                  //user from this cache entry, and swap out the primary
                  //for a new one
                  String p_newPrimaryPrincipalID = null;

                  for(PrincipalIDData p_idData : l_gsData)
                  {
                     if( ! p_idData.getPrincipalID().equals(p_principalID))
                     {
                        p_newPrimaryPrincipalID = p_idData.getPrincipalID();

                        break;
                     }
                  }

                  l_userBaseSql.removeInternalAliasAndSwapPrimary(l_dbcon,
                                                                  p_principalID,
                                                                  p_newPrimaryPrincipalID);
               }
            }

            l_context.commitContext();

            // Clearing the reference after the commit keeps the finally block from rolling back a
            // context that has already been committed.
            l_context = null;

            // This runs only after a successful commit. It evicts the local cache entry and flags
            // cluster partners to refresh theirs.
            removePrincipalFromCache(p_principalID);
         }
         finally
         {
            if(l_context != null)
            {
               l_context.rollbackContext();
            }
         }
      }
      catch(BridelinException l_xe)
      {
          // Every failure is logged here and then rethrown unchanged, so callers still see the
          // original exception type.
          XSSLog.logException(0, "PrincipalManager:571", "Failed to cleanup user", l_xe);
          throw l_xe;
      }
   }

    /**
     * Returns all of the user principal URL space locations. This method iterates over the available user
     * PrincipalManagerBase implementations and returns their valid user URL spaces.
     * @param p_location the location to look up; null, empty or a wildcard means all locations
     * @return all user URL space locations as a String array
     */
    public static String[] getUsersURLSpace(String p_location)
                    throws BridelinException
    {
        String[] l_return = new String[0];

        if((p_location == null) || p_location.equals("") || isWildcard(p_location))
        {
            ArrayList<String> l_userURLs = new ArrayList<String>(0);
            Enumeration l_impls = InstanceManager.getPrincipalManagerImpls();
            String[] l_instanceReturn = null;

            while (l_impls.hasMoreElements())
            {
                PrincipalManagerBase l_instance = (PrincipalManagerBase)l_impls.nextElement();

                l_instanceReturn = l_instance.getUsersURLSpace(p_location);

                if (l_instanceReturn != null)
                {
                    l_userURLs.addAll(Arrays.asList(l_instanceReturn));
                }
            }

            l_return = ServletUtil.removeDuplicates(l_userURLs.toArray(new String[l_userURLs.size()]));
        }
        else
        {
            //
            // See if we should be looking up the location embedded
            // in a parameterized location string.
            //
            String l_location = WebApplicationManager.getLocationFromParameter(p_location);

            if (!p_location.equals(l_location))
            {
                WebApplicationModule l_appModule = WebApplicationManager.getWebApplicationModuleFromParameter(p_location);

                PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(
                                                                  ManagerCache.getPrincipalImplID(l_appModule.getPrincipalManager()));

                if (l_instance != null)
                {
                    l_return = l_instance.getUsersURLSpace(l_location);
                }
            }
            else
            {
                Collection<PrincipalManagerBase> l_principalManagersToSearch = getPrincipalManagersForLocation(p_location,
                                                                               ContextConfigData.getDefaultContextConfig(), true, false);

                ArrayList<String> l_userURLs = new ArrayList<String>(0);

                for(PrincipalManagerBase l_pmb : l_principalManagersToSearch)
                {
                    String[] l_instanceReturn = l_pmb.getUsersURLSpace(p_location);

                    if (l_instanceReturn != null)
                    {
                        l_userURLs.addAll(Arrays.asList(l_instanceReturn));
                    }
                }

                l_return = ServletUtil.removeDuplicates(l_userURLs.toArray(new String[l_userURLs.size()]));
            }
        }

        return l_return;
    }

    /**
     * Returns all of the group principal URL space locations. This method iterates over the available group
     * PrincipalManagerBase implementations and returns their valid group URL spaces.
     * @param p_location the location to look up; null, empty or a wildcard means all locations
     * @return all group URL space locations as a String array
     */
    public static String[] getGroupsURLSpace(String p_location)
                    throws BridelinException
    {
        String[] l_return = new String[0];

        if((p_location == null) || p_location.equals("") || isWildcard(p_location))
        {
            ArrayList<String> l_groupURLs = new ArrayList<String>(0);
            Enumeration l_impls = InstanceManager.getPrincipalManagerImpls();
            String[] l_instanceReturn = null;

            while (l_impls.hasMoreElements())
            {
                PrincipalManagerBase l_instance = (PrincipalManagerBase)l_impls.nextElement();

                l_instanceReturn = l_instance.getGroupsURLSpace(p_location);

                if (l_instanceReturn != null)
                {
                    l_groupURLs.addAll(Arrays.asList(l_instanceReturn));
                }
            }

            l_return = ServletUtil.removeDuplicates(l_groupURLs.toArray(new String[l_groupURLs.size()]));
        }
        else
        {
            //
            // See if we should be looking up the location embedded
            // in a parameterized location string.
            //
            String l_location = WebApplicationManager.getLocationFromParameter(p_location);

            if (!p_location.equals(l_location))
            {
                WebApplicationModule l_appModule = WebApplicationManager.getWebApplicationModuleFromParameter(p_location);

                PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(
                                                                  ManagerCache.getPrincipalImplID(l_appModule.getPrincipalManager()));

                if (l_instance != null)
                {
                    l_return = l_instance.getGroupsURLSpace(l_location);
                }
            }
            else
            {
                Collection<PrincipalManagerBase> l_principalManagersToSearch = getPrincipalManagersForLocation(p_location,
                                                                               ContextConfigData.getDefaultContextConfig(), false, true);

                ArrayList<String> l_groupURLs = new ArrayList<String>(0);

                for(PrincipalManagerBase l_pmb : l_principalManagersToSearch)
                {
                    String[] l_instanceReturn = l_pmb.getGroupsURLSpace(p_location);

                    if (l_instanceReturn != null)
                    {
                        l_groupURLs.addAll(Arrays.asList(l_instanceReturn));
                    }
                }

                l_return = ServletUtil.removeDuplicates(l_groupURLs.toArray(new String[l_groupURLs.size()]));
            }
        }

        return l_return;
    }

    /**
     * Returns all of the principal URL map objects that match the given request URL and depth parameters,
     * combined from all available principal manager implementations without duplicates.
     *
     * @param p_relativeURL  relative uniform resource locator of user principal URL space
     * @param p_depthHeader    the extent to which the row query should take place
     * @param p_context		 the servlet context
     * @return the matching URL maps (empty if none are found)
     */
    public static URLMap[] mapPrincipalURLSpace(String p_relativeURL,
                    String p_depthHeader, BridelinServletContext p_context)
                    throws BridelinException
    {
        Collection<PrincipalManagerBase> l_principalManagersToSearch = getFilteredPrincipalManagers(p_context.getContextConfigData(), true, true);

        ArrayList<URLMap> l_urlMaps = new ArrayList<URLMap>(0);

        for(PrincipalManagerBase l_pmb : l_principalManagersToSearch)
        {
                URLMap[] l_instanceReturn = l_pmb.mapPrincipalURLSpace(p_relativeURL, p_depthHeader, p_context);

            if (l_instanceReturn != null)
            {
                if(l_urlMaps.isEmpty())
                {
                    l_urlMaps.addAll(Arrays.asList(l_instanceReturn));
                }
                else
                {
                    List l_instanceReturnList = Arrays.asList(l_instanceReturn);

                    Iterator l_instanceReturnIter = l_instanceReturnList.iterator();

                    while(l_instanceReturnIter.hasNext())
                    {
                        URLMap l_map = (URLMap)l_instanceReturnIter.next();

                        if(!l_urlMaps.contains(l_map))
                        {
                            l_urlMaps.add(l_map);
                        }
                    }
                }
            }
        }

      URLMap[] l_return = l_urlMaps.toArray(new URLMap[l_urlMaps.size()]);

      return l_return;
   }

   /**
    * Returns list of searchable user properties.
    *
    * @return list of searchable user properties
    */
   public static PropertyName[] getSearchableProperties()
                 throws BridelinException
   {
      return InstanceManager.getDefaultPrincipalManagerBaseInstance().getSearchableProperties();
   }

   /**
    * Returns the properties message bundle.
    *
    * @param  p_acceptLanguage The desired language code for the message bundle
    * @return props MessageBundle - The properties message bundle
    */
   public static MessageBundle getPropertyMessageBundle(String p_acceptLanguage)
   {
      return InstanceManager.getDefaultPrincipalManagerBaseInstance().getPropertyMessageBundle(p_acceptLanguage);
   }

    /**
     * Returns all of the principals that match the search parameters provided by
     * searching all principal URL maps.
     *
     * @param p_relativeURI    relative uniform resource locator of user principal URL space
     * @param p_props          properties to search
     * @param p_searchKeys     search values
     * @param p_maxResults    maximum number of results to return
     * @param p_context        the servlet context
     * @return                 the matching principals (null if no implementation returned results)
     */
    public static PrincipalArray searchPrincipalURLSpace(String p_relativeURI,
                    PropertyName[] p_props, String[] p_searchKeys,
                    int p_maxResults, BridelinServletContext p_context)
                    throws BridelinException
    {
        Collection<PrincipalManagerBase> l_principalManagersToSearch = getFilteredPrincipalManagers(p_context.getContextConfigData(), true, true);

        PrincipalArray l_return = null;

        for(PrincipalManagerBase l_pmb : l_principalManagersToSearch)
        {
            if((l_return == null) || !l_return.m_wasQueryStopped)
            {
                    PrincipalArray l_instanceReturn = l_pmb.searchPrincipalURLSpace(p_relativeURI, p_props, p_searchKeys, p_maxResults, p_context);

                if (l_instanceReturn != null)
                {
                    //update the impl ID (for global groups that are part of the Bridelin Core Bundle.)
                    int l_implID = ManagerCache.getPrincipalImplID(l_pmb.getPrincipalImplClassName());

                    l_instanceReturn.setPrincipalImplIDOnPrincipals(l_implID);

                    if(l_return == null)
                    {
                        l_return = l_instanceReturn;
                    }
                    else
                    {
                        l_return.merge(l_instanceReturn);
                    }
                }
            }
            else
            {
                break;
            }
        }

        return l_return;
    }

    /**
     * Returns all of the principals that match the search parameters provided by searching the URL
     * maps that embed the given location in their location parameter.
     *
     * @param p_relativeURI    relative uniform resource locator of user principal URL space
     * @param p_props          properties to search
     * @param p_searchKeys     search values
     * @param p_maxResults     maximum number of results to return
     * @param p_context        the context that has all the config data
     * @param p_location	      the location to target
     * @return                 the matching principals (null if no implementation returned results)
     */
    public static PrincipalArray searchPrincipalURLSpace(String p_relativeURI,
                    PropertyName[] p_props, String[] p_searchKeys,
                    int p_maxResults, BridelinServletContext p_context,
                    String p_location)
                    throws BridelinException
    {
        PrincipalArray l_return = null;

        if((p_location == null) || p_location.equals("") || isWildcard(p_location))
        {
            Collection<PrincipalManagerBase> l_principalManagersToSearch =
               getFilteredPrincipalManagers(p_context.getContextConfigData(), true, true);

            for(PrincipalManagerBase l_pmb : l_principalManagersToSearch)
            {
               PrincipalArray l_instanceReturn = l_pmb.searchPrincipalURLSpace(p_relativeURI,
                  p_props, p_searchKeys, p_maxResults, p_context, p_location);

               if (l_instanceReturn != null)
               {
                  //update the impl ID (for global groups that are part of the Bridelin Core Bundle.)
                  int l_implID = ManagerCache.getPrincipalImplID(l_pmb.getPrincipalImplClassName());
                  l_instanceReturn.setPrincipalImplIDOnPrincipals(l_implID);

                  if (l_return == null)
                     l_return = l_instanceReturn;
                  else
                     l_return.merge(l_instanceReturn);
               }
            }
        }
        else
        {
            //
            // See if we should be looking up the location embedded
            // in a parameterized location string.
            //
            String l_location = WebApplicationManager.getLocationFromParameter(p_location);

            if(p_location.equals(l_location))
            {
                Collection<PrincipalManagerBase> l_principalManagersToSearch =
                                                 getPrincipalManagersForLocation(p_location, ContextConfigData.getDefaultContextConfig(), true , true);

                for(PrincipalManagerBase l_pmb : l_principalManagersToSearch)
                {
                    if((l_return == null) || !l_return.m_wasQueryStopped)
                    {
                    PrincipalArray l_instanceReturn = l_pmb.searchPrincipalURLSpace(p_relativeURI,
                                                          p_props, p_searchKeys, p_maxResults, p_context, p_location);

                    if (l_instanceReturn != null)
                    {
                        //update the impl ID (for global groups that are part of the Bridelin Core Bundle.)
                        int l_implID = ManagerCache.getPrincipalImplID(l_pmb.getPrincipalImplClassName());
                        l_instanceReturn.setPrincipalImplIDOnPrincipals(l_implID);

                        if (l_return == null)
                        {
                            l_return = l_instanceReturn;
                        }
                        else
                        {
                            l_return.merge(l_instanceReturn);
                        }
                    }
                    }
                    else
                    {
                        break;
                    }
                }
            }
            else
            {
                WebApplicationModule l_appModule = WebApplicationManager.getWebApplicationModuleFromParameter(p_location);

                PrincipalManagerBase l_instance =
                        InstanceManager.getPrincipalManagerInstance(ManagerCache.getPrincipalImplID(l_appModule.getPrincipalManager()));

                if (l_instance != null)
                {
                    l_return = l_instance.searchPrincipalURLSpace(p_relativeURI, p_props, p_searchKeys, p_maxResults, p_context, l_location);

                    if (l_return != null)
                    {
                       //update the impl ID (for global groups that are part of the Bridelin Core Bundle.)
                       int l_implID = ManagerCache.getPrincipalImplID(l_instance.getPrincipalImplClassName());
                       l_return.setPrincipalImplIDOnPrincipals(l_implID);
                    }

                    //we need to merge the results from the global groups also
                    if(l_return != null && !l_return.wasQueryStopped())
                    {
                       if(Parameters.getTicketsEnabledFlag() || Parameters.isGlobalGroupsEnabled() || Parameters.isContactListsEnabled())
                       {
                          BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();

                          PrincipalArray l_instanceReturn =
                             l_xyCoreInstance.searchPrincipalURLSpace(p_relativeURI,
                                                                      p_props,
                                                                      p_searchKeys,
                                                                      p_maxResults,
                                                                      p_context,
                                                                      p_location);

                          if (l_instanceReturn != null)
                          {
                             //update the impl ID (for global groups that are part of the Bridelin Core Bundle.)
                             int l_implID = ManagerCache.getPrincipalImplID(l_xyCoreInstance.getPrincipalImplClassName());
                             l_instanceReturn.setPrincipalImplIDOnPrincipals(l_implID);

                             l_return.merge(l_instanceReturn);
                          }
                       }
                    }
                }
            }
        }

        return l_return;
    }

    /**
     * Gets a group specified by the given principal ID. <p>
     *
     * Returns null if group does not exist.
     *
     * @param   p_principalID     The principal ID of the group to retrieve.
     *
     * @return  Group instance with the given principal ID; null if group does not exist
     *
     * @throws  BridelinException
     */
    public static Group findGroup(String p_principalID) throws BridelinException
   {
      if(StringUtils.isBlank(p_principalID))
      {
         return null;
      }

      Group l_foundGroup = null;
      int l_implID = PrincipalIDCache.getPrincipalIDImplID("BRIDELIN_POOL", p_principalID);

      PrincipalManagerBase l_princMgrInstance = InstanceManager.getPrincipalManagerInstance(l_implID);

      if (l_princMgrInstance != null)
      {
         l_foundGroup = l_princMgrInstance.findGroup(p_principalID);
      }
      else
      {
         int[] l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();

         boolean l_isKnownPrincipalFormat = false;

         if ((l_princMgrImplKeys != null) && (l_princMgrImplKeys.length > 0))
         {
            for (int l_key : l_princMgrImplKeys)
            {
               PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);

               if(l_instance == null)
               {
                  throw new WFSSecurityException("PrincipalManagerBase:1178 - Unexpected error retrieving the PrincipalManagerBase instance " +
                                                 "from the cache.");
               }

               if(l_instance.isKnownPrincipalID(p_principalID))
               {
                  l_foundGroup = l_instance.findGroup(p_principalID);

                  l_implID = l_key;

                  l_isKnownPrincipalFormat = true;

                  break;
               }
            }

            if( ! l_isKnownPrincipalFormat && l_foundGroup == null)
            {
               l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();

               if ((l_princMgrImplKeys != null) && (l_princMgrImplKeys.length > 0))
               {
                  for (int l_key : l_princMgrImplKeys)
                  {
                     PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);

                     if(l_instance == null)
                     {
                        throw new WFSSecurityException("PrincipalManagerBase:1203 - Unexpected error retrieving the PrincipalManagerBase instance " +
                                                       "from the cache.");
                     }

                     l_foundGroup = l_instance.findGroup(p_principalID);

                     if(l_foundGroup != null)
                     {
                        l_implID = l_key;

                        break;
                     }
                  }
               }
            }
         }
         else
         {
            //
            // No registered impls; use the default principal manager.
            //
            PrincipalManagerBase l_defaultInstance = InstanceManager.getDefaultPrincipalManagerBaseInstance();

            l_foundGroup = l_defaultInstance.findGroup(p_principalID);
            l_implID = ManagerCache.getPrincipalImplID(l_defaultInstance.getClass().getName());
         }
      }

     if (XSSLog.m_bBridelinUserTrace)
     {
        XSSLog.log(23, "PrincipalManager:1221", "Find Group returned " + (l_foundGroup==null? "no results" : "group " + l_foundGroup.getDisplayName()) + " for principal ID " + p_principalID);
     }

     if(l_foundGroup != null && l_foundGroup instanceof PrincipalBase)
     {
         ((PrincipalBase)l_foundGroup).setPrincipalImplID(l_implID);
     }

      return l_foundGroup;
   }

    /**
     * Gets a basic group specified by the given principal ID. <p>
     *
     * Returns null if group does not exist.
     *
     * @param   p_principalID     The principal ID of the group to retrieve.
     *
     * @return  GroupBase instance with the given principal ID; null if group does not exist
     *
     * @throws  BridelinException
     */
    public static GroupBase findGroupBase(String p_principalID) throws BridelinException
   {
      if(StringUtils.isBlank(p_principalID))
      {
         return null;
      }

      GroupBase l_foundGroup = null;
      int l_implID = PrincipalIDCache.getPrincipalIDImplID("BRIDELIN_POOL", p_principalID);

      PrincipalManagerBase l_princMgrInstance = InstanceManager.getPrincipalManagerInstance(l_implID);

      if (l_princMgrInstance != null)
      {
         l_foundGroup = l_princMgrInstance.findGroupBase(p_principalID);
      }
      else
      {
         int[] l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();

         boolean l_isKnownPrincipalFormat = false;

         if ((l_princMgrImplKeys != null) && (l_princMgrImplKeys.length > 0))
         {
            for (int l_key : l_princMgrImplKeys)
            {
               PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);

               if(l_instance == null)
               {
                  throw new WFSSecurityException("PrincipalManagerBase:1459 - Unexpected error retrieving the PrincipalManagerBase instance " +
                                                 "from the cache.");
               }

               if(l_instance.isKnownPrincipalID(p_principalID))
               {
                  l_foundGroup = l_instance.findGroupBase(p_principalID);

                  l_implID = l_key;

                  l_isKnownPrincipalFormat = true;

                  break;
               }
            }

            if( ! l_isKnownPrincipalFormat && l_foundGroup == null)
            {
               l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();

               if ((l_princMgrImplKeys != null) && (l_princMgrImplKeys.length > 0))
               {
                  for (int l_key : l_princMgrImplKeys)
                  {
                     PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);

                     if(l_instance == null)
                     {
                        throw new WFSSecurityException("PrincipalManagerBase:1484 - Unexpected error retrieving the PrincipalManagerBase instance " +
                                                       "from the cache.");
                     }

                     l_foundGroup = l_instance.findGroupBase(p_principalID);

                     if(l_foundGroup != null)
                     {
                        l_implID = l_key;

                        break;
                     }
                  }
               }
            }
         }
         else
         {
            PrincipalManagerBase l_defaultInstance = InstanceManager.getDefaultPrincipalManagerBaseInstance();
            l_foundGroup = l_defaultInstance.findGroupBase(p_principalID);
            l_implID = ManagerCache.getPrincipalImplID(l_defaultInstance.getPrincipalImplClassName());
         }
      }

     if (XSSLog.m_bBridelinUserTrace)
     {
        XSSLog.log(23, "PrincipalManager:1502",
                   "Find GroupBase returned " + (l_foundGroup==null? "no results" : "group " + l_foundGroup.getDisplayName()) + " for principal ID " + p_principalID);
     }

     if(l_foundGroup != null)
     {
         l_foundGroup.setPrincipalImplID(l_implID);
     }

      return l_foundGroup;
   }


    /**
    * Creates a new GlobalGroup by the given name in the given location <p>
    *
    * @param   p_name         Name of group to create
    * @param   p_location     The location in which to create the group
    * @param   p_displayName  Display name to associate with this GlobalGroup; this can
    *                         be null.
    * @param   p_creatorID    Id of the Principal creating the group
    *
    * @return                 The newly created group
    *
    * @throws  DuplicatePrincipalException - If a group or user of the same name already exists.
    * @throws  BridelinException
    */
    public static GlobalGroup createGlobalGroup(String p_name, String p_location, String p_displayName, String p_creatorID)
                 throws BridelinException
   {
      if(Parameters.isGlobalGroupsEnabled())
      {
         PrincipalArray l_existingGlobalGroup = null;

         Context l_context = null;

         //Create the global group on the default PrincipalManagerBase impl
         PrincipalManagerBase l_instance = InstanceManager.getDefaultPrincipalManagerBaseInstance();

         //all global groups get the core impl ID
         PrincipalManagerBase l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();

         // An admin context is used only for the read-only duplicate search. It is always rolled
         // back, because nothing here needs committing.
         try
         {
            l_context = AdminUtil.getContextForAdmin("PrincipalManager:1059");

            //check for existing principals with the same name & location
            l_existingGlobalGroup = searchForPrincipals(p_name, null, p_location, -1, l_context);
         }
         finally
         {
            if(l_context != null)
            {
               l_context.rollbackContext();
            }
         }

         if(l_existingGlobalGroup != null)
         {
            Principal[] l_existingPrincipals = l_existingGlobalGroup.getPrincipals();

            if(l_existingPrincipals != null && l_existingPrincipals.length != 0)
            {
               throw new DuplicatePrincipalException(l_existingPrincipals[0].getPrincipalID(),
                                                     "Group or user " + p_name + " already exists in " + p_location);
            }
         }

         GlobalGroup l_return = l_instance.createGlobalGroup(p_name,
                                                             p_location,
                                                             p_displayName,
                                                             p_creatorID);

         // As with user creation, only the unset value -1 is replaced.
         int l_implID = ManagerCache.getPrincipalImplID(l_xyCoreInstance.getPrincipalImplClassName());
         if((l_return != null) &&
            (l_return.getPrincipalImplID() == -1))
         {
            l_return.setPrincipalImplID(l_implID);
         }

         return l_return;
      }
      else
      {
         throw new WFSSecurityException("PrincipalManager:594 - GlobalGroups are disabled");
      }
   }

   /**
    * Returns a GlobalGroup object with the given ID.
    *
    * @param   p_principalID   Principal ID of the GlobalGroup to retrieve
    *
    * @return  GlobalGroup instance with the given principal ID; null if group does not exist
    *
    * @throws  BridelinException
    */
    public static GlobalGroup findGlobalGroup(String p_principalID) throws BridelinException
    {
       GlobalGroup l_return = null;

       if(Parameters.isGlobalGroupsEnabled())
       {
          if(!StringUtils.isBlank(p_principalID))
          {
             PrincipalManagerBase l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();

             l_return = ((BridelinCorePrincipalManager)l_xyCoreInstance).findGlobalGroup(p_principalID);

             if((l_return != null) &&
                (l_return.getPrincipalImplID() == -1))
             {
                int l_implID = ManagerCache.getPrincipalImplID(l_xyCoreInstance.getPrincipalImplClassName());
                l_return.setPrincipalImplID(l_implID);
             }
          }
       }

       return l_return;
    }

    /**
     * Deletes a GlobalGroup object using the default principal manager.
     * @param p_group	The global group to delete.
     */
    public static void deleteGlobalGroup(GlobalGroup p_group) throws BridelinException
    {
       if (isGlobalGroupEnabled())
       {
          //we are using the default principal manager impl, for global groups.
          PrincipalManagerBase l_instance = InstanceManager.getDefaultPrincipalManagerBaseInstance();
          l_instance.deleteGlobalGroup(p_group);
       }
       else
       {
          throw new WFSSecurityException("PrincipalManager:612 - global groups not supported by custom principal manager plugin.");
       }
    }

    /**
     * Gets a list of groups matching the given name and description criteria in the given location.
     *
     * @param   p_nameCriteria   The group name search query.
     * @param   p_descCriteria   The description search query.
     * @param   p_location       The location from which to retrieve the groups.
     * @param   p_maxResults     Maximum number of groups to return (-1 = no limit)
     * @param   p_context        Context required for database reads
     *
     * @return  GroupArray of groups which satisfy the search criteria
     *
     * @throws  BridelinException
     */
    public static GroupArray searchForGroups(String p_nameCriteria, String p_descCriteria,
                  String p_location, int p_maxResults, Context p_context)
                  throws BridelinException
   {
      ContextConfigData l_config = p_context.getContextConfigData();

      PrincipalManagerBase l_instance = getPreferredPrincipalManagerImpl(l_config);

      if (!l_instance.isSearchForGroupsEnabled())
      {
         return new GroupArray(new Group[0], false);
      }

      Collection<PrincipalManagerBase> l_principalManagersToSearch = getPrincipalManagersForLocation(p_location, l_config, false, true);

      GroupArray l_groups = new GroupArray();

      for(PrincipalManagerBase l_pmb : l_principalManagersToSearch)
      {
         // The remaining count is again p_maxResults minus the groups found so far. -1 means there
         // is no limit.
         if((p_maxResults == PRINCIPAL_SEARCH_UNLIMITED_RESULTS) || (p_maxResults - l_groups.getPrincipals().length > 0))
         {
            if(l_pmb.isSearchForGroupsEnabled() && l_pmb.isSearchForGroupsEnabled())
            {
               int l_leftToFind = (p_maxResults == PRINCIPAL_SEARCH_UNLIMITED_RESULTS) ?
                                        PRINCIPAL_SEARCH_UNLIMITED_RESULTS :
                                                p_maxResults - l_groups.getPrincipals().length;

               int l_implID = ManagerCache.getPrincipalImplID(l_pmb.getClass().getName());

               GroupArray l_result = l_pmb.searchForGroups(p_nameCriteria, p_descCriteria, p_location,
                                                           l_leftToFind, p_context);

               l_result.setPrincipalImplIDOnPrincipals(l_implID);

               if(XSSLog.m_bBridelinUserTrace)
               {
                  XSSLog.log(23, "PrincipalManager:1167", "Group search. " + "Group Name: " + p_nameCriteria +
                             " loc: " + p_location +
                             " description: " + p_descCriteria +
                             (l_result != null ? " Found " + l_result.getPrincipals().length + " results. " +
                             (l_result.wasQueryStopped() ? " Query was stopped before returning all results. " : "") :
                             " Found null results. "));
               }

               if(l_groups.getPrincipals().length == 0)
               {
                  l_groups = l_result;
               }
               else
               {
                  l_groups.mergeGroups(l_result);
               }
            }
         }
         else
         {
            break;
         }
      }

      return l_groups;
   }

    /**
     * Returns all possible global group locations.
     * @return all global group locations as a String array
     */
    public static String[] getGlobalGroupLocations()
    {
        return InstanceManager.getDefaultPrincipalManagerBaseInstance().getGlobalGroupLocations();
    }

    /**
     * Returns all possible group locations.  Iterates over all PrincipalManagerBase implementations and combines the results.
     * @return all group locations as a String array
     */
    public static String[] getGroupLocations()
    {
        // A set merges locations that are reported by more than one manager.
        Set<String> l_locs = new HashSet<String>(0);
        Enumeration l_impls = InstanceManager.getPrincipalManagerImpls();
        String[] l_instanceReturn = null;

        while (l_impls.hasMoreElements())
        {
            PrincipalManagerBase l_instance = (PrincipalManagerBase)l_impls.nextElement();

            l_instanceReturn = l_instance.getGroupLocations();

            if (l_instanceReturn != null)
            {
                l_locs.addAll(Arrays.asList(l_instanceReturn));
            }
        }

        return l_locs.toArray(new String[l_locs.size()]);
    }

    /**
     * Returns all possible user AND group locations based on impl's search toggle.  Iterates over all PrincipalManagerBase implementations
     * and combines the results.
     *
     * @return all user/group locations as a String array
     * @throws WFSSecurityException
     */
    public static String[] getSearchableUserAndGroupLocations() throws WFSSecurityException
    {
        Set<String> l_locs = new HashSet<String>(0);
        Enumeration l_impls = InstanceManager.getPrincipalManagerImpls();
        String[] l_instanceReturn = null;

        while (l_impls.hasMoreElements())
        {
            PrincipalManagerBase l_instance = (PrincipalManagerBase)l_impls.nextElement();

            l_instanceReturn = l_instance.getSearchableUserAndGroupLocations();

            if (l_instanceReturn != null)
            {
                l_locs.addAll(Arrays.asList(l_instanceReturn));
            }
        }

        return l_locs.toArray(new String[l_locs.size()]);
    }


    /**
     * Returns all possible user locations based on impl's search toggle.  Iterates over all PrincipalManagerBase implementations and combines the results.
     *
     * @return all user locations as a String array
     * @throws WFSSecurityException
     */
    public static String[] getSearchableUserLocations() throws WFSSecurityException
    {
        Set<String> l_locs = new HashSet<String>(0);
        Enumeration l_impls = InstanceManager.getPrincipalManagerImpls();
        String[] l_instanceReturn = null;

        while (l_impls.hasMoreElements())
        {
            PrincipalManagerBase l_instance = (PrincipalManagerBase)l_impls.nextElement();

            l_instanceReturn = l_instance.getSearchableUserLocations();

            if (l_instanceReturn != null)
            {
                l_locs.addAll(Arrays.asList(l_instanceReturn));
            }
        }

        return l_locs.toArray(new String[l_locs.size()]);
    }

    /**
     * Returns all possible group locations based on impl's search toggle.  Iterates over all PrincipalManagerBase implementations and combines the results.
     * @return all group locations as a String array
     * @throws WFSSecurityException
     */
    public static String[] getSearchableGroupLocations() throws WFSSecurityException
    {
        Set<String> l_locs = new HashSet<String>(0);
        Enumeration l_impls = InstanceManager.getPrincipalManagerImpls();
        String[] l_instanceReturn = null;

        while (l_impls.hasMoreElements())
        {
            PrincipalManagerBase l_instance = (PrincipalManagerBase)l_impls.nextElement();

            l_instanceReturn = l_instance.getSearchableGroupLocations();

            if (l_instanceReturn != null)
            {
                l_locs.addAll(Arrays.asList(l_instanceReturn));
            }
        }

        return l_locs.toArray(new String[l_locs.size()]);
    }

    /**
     * Get user locations of the principal managers available for the given context
     * @param p_context the context
     * @return the user locations as a String array
     * @throws WFSSecurityException
     */
    public static String[] getSearchableUserLocations(Context p_context) throws WFSSecurityException
    {
     try
     {
        Set<String> l_locs = new HashSet<String>(0);
        // Only managers available to this context's configuration are consulted. Note that each
        // one is asked for all of its user locations.
        Enumeration<PrincipalManagerBase> l_supportedManagers = InstanceManager.getAvailablePrincipalManagers(p_context.getContextConfigData(), true, false);

        String[] l_instanceReturn = null;

        while (l_supportedManagers.hasMoreElements())
        {
           PrincipalManagerBase l_instance = l_supportedManagers.nextElement();

           l_instanceReturn = l_instance.getUserLocations();

           if (l_instanceReturn != null)
           {
              l_locs.addAll(Arrays.asList(l_instanceReturn));
           }
        }

       return l_locs.toArray(new String[l_locs.size()]);
      }
      catch (InternalException l_ie)
      {
         throw new WFSSecurityException("PrincipalManager:1630", l_ie);
      }
    }

    /**
     * Get group locations of the principal managers available for the given context
     * @param p_context the context
     * @return the group locations as a String array
     * @throws WFSSecurityException
     */
    public static String[] getSearchableGroupLocations(Context p_context) throws WFSSecurityException
    {
     try
     {
      Set<String> l_locs = new HashSet<String>(0);
      // Only managers available to this context's configuration are consulted. Note that each one
      // is asked for all of its group locations.
      Enumeration<PrincipalManagerBase> l_supportedManagers = InstanceManager.getAvailablePrincipalManagers(p_context.getContextConfigData(), false, true);

      String[] l_instanceReturn = null;

      while (l_supportedManagers.hasMoreElements())
      {
          PrincipalManagerBase l_instance = l_supportedManagers.nextElement();

          l_instanceReturn = l_instance.getGroupLocations();

          if (l_instanceReturn != null)
          {
              l_locs.addAll(Arrays.asList(l_instanceReturn));
          }
      }

      return l_locs.toArray(new String[l_locs.size()]);
   }
   catch (InternalException l_ie)
   {
      throw new WFSSecurityException("PrincipalManager:1630", l_ie);
   }
    }

   /**
    * Returns all possible global group locations based on the default impl's search toggle.
    * @return all global group locations as a String array
    * @throws WFSSecurityException
    */
   public static String[] getSearchableGlobalGroupLocations() throws WFSSecurityException
   {
      return InstanceManager.getDefaultPrincipalManagerBaseInstance().getSearchableGlobalGroupLocations();
   }

    /**
     * Creates a contact list owned by the given user.
     *
     * @param   p_owner    The owner of the new contact list
     * @param   p_name     The name of the contact list to be created
     *
     * @return  The newly created contact list
     *
     * @throws  WFSSecurityException if contact lists are disabled
     */
    public static ContactList createContactList(UserBase p_owner, String p_name) throws BridelinException
   {
      if(Parameters.isContactListsEnabled())
      {
         PrincipalManagerBase l_instance = InstanceManager.getDefaultPrincipalManagerBaseInstance();

         ContactList l_list = l_instance.createContactList(p_owner, p_name);

         //
         //contact lists get the core impl ID
         PrincipalManagerBase l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();

         int l_implID = ManagerCache.getPrincipalImplID(l_xyCoreInstance.getPrincipalImplClassName());

         if((l_list != null) &&
            (l_list.getPrincipalImplID() == -1))
         {
            l_list.setPrincipalImplID(l_implID);
         }

         return l_list;
      }
      else
      {
         throw new WFSSecurityException("PrincipalManager:2497 - ContactLists are disabled");
      }
   }

    /**
     * Get a contact list by the given principal ID
     *
     * @param   p_principalID principal ID of the list to retrieve
     *
     * @return  The contact list found in the core principal manager; null if contact lists are disabled
     *          or no list exists for p_principalID.
     *
     * @throws  BridelinException
     */
    public static ContactList findContactList(String p_principalID) throws BridelinException
   {
      ContactList l_return = null;

      if(Parameters.isContactListsEnabled())
      {
         if(!StringUtils.isBlank(p_principalID))
         {
            PrincipalManagerBase l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();

            l_return = ((BridelinCorePrincipalManager)l_xyCoreInstance).findContactList(p_principalID);

            if((l_return != null) &&
               (l_return.getPrincipalImplID() == -1))
            {
               int l_implID = ManagerCache.getPrincipalImplID(l_xyCoreInstance.getPrincipalImplClassName());
               l_return.setPrincipalImplID(l_implID);
            }
         }
      }

      return l_return;
    }

    /**
     * Find a ticket with the specified principal ID in the core principal manager, and return it.
     *
     * @param p_principalID The principal ID identifying the ticket
     * @return The previously defined ticket, null if tickets are disabled or no ticket exists for the specified principal ID.
     * @throws BridelinException
     */
    public static Ticket findTicket(String p_principalID) throws BridelinException
   {
      Ticket l_ret = null;

      if(Parameters.getTicketsEnabledFlag())
      {
         if(!StringUtils.isBlank(p_principalID))
         {
            try
            {
               PrincipalManagerBase l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();

               l_ret = ((BridelinCorePrincipalManager)l_xyCoreInstance).findTicket(p_principalID);

               if((l_ret != null) &&
                  (l_ret.getPrincipalImplID() == -1))
               {
                  int l_implID = ManagerCache.getPrincipalImplID(l_xyCoreInstance.getPrincipalImplClassName());
                  l_ret.setPrincipalImplID(l_implID);
               }
            }
            finally
            {
               if (XSSLog.m_bBridelinUserTrace)
               {
                  XSSLog.log(23, "PrincipalManager:2447", "Find User returned " + (l_ret == null ? "no results" : "ticket " + l_ret.getDisplayName()) + " for ticket principal ID " + p_principalID);
               }
            }
         }
      }

      return l_ret;
    }

    /**
     * Find a ticket with the specified ticket key in the core principal manager, and return it.
     *
     * @param p_ticketKey The ticket key identifying the ticket
     * @return The previously defined ticket, or null if tickets are disabled or no ticket exists for the specified ticket key.
     * @throws BridelinException
     */
    public static Ticket findTicketByTicketKey(String p_ticketKey) throws BridelinException
   {
      Ticket l_return = null;

      if(Parameters.getTicketsEnabledFlag())
      {
         if(!StringUtils.isBlank(p_ticketKey))
         {
            try
            {
               PrincipalManagerBase l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();

               l_return = ((BridelinCorePrincipalManager)l_xyCoreInstance).findTicketByTicketKey(p_ticketKey);

               if((l_return != null) &&
                  (l_return.getPrincipalImplID() == -1))
               {
                  int l_implID = ManagerCache.getPrincipalImplID(l_xyCoreInstance.getPrincipalImplClassName());
                  l_return.setPrincipalImplID(l_implID);
               }
            }
            finally
            {
               if (XSSLog.m_bBridelinUserTrace)
               {
                  XSSLog.log(23, "PrincipalManager:2490", "Find User returned " + (l_return==null? "no results" : "ticket " + l_return.getPrincipalID()) + " for the given ticket key");
               }
            }
         }
      }

      return l_return;
    }

    /**
     * Deletes a Ticket object using the default principal manager.
     *
     * @param p_ticket	The ticket to delete
     */
    public static void deleteTicket(Ticket p_ticket) throws BridelinException
    {
		PrincipalManagerBase l_instance = InstanceManager.getDefaultPrincipalManagerBaseInstance();

		l_instance.deleteTicket(p_ticket);
    }

    /**
    * Returns true if the given principalID identifies a
    * global group.
    *
    * @param p_principalID The principalID.
    *
    * @return true if principalID identifies a global group.
    */
   public static boolean isGlobalGroupPrincipalID(String p_principalID)
   {
      return InstanceManager.getDefaultPrincipalManagerBaseInstance().isGlobalGroupPrincipalID(p_principalID);
   }

   /**
    * Returns true if the given principalID identifies a
    * contact list.
    *
    * @param p_principalID The principalID.
    *
    * @return true if principalID identifies a contact list.
    */
   public static boolean isContactListPrincipalID(String p_principalID)
   {
      return InstanceManager.getDefaultPrincipalManagerBaseInstance().isContactListPrincipalID(p_principalID);
   }

   /**
    * Returns true if the given principalID identifies a
    * ticket.
    *
    * @param p_principalID The principalID.
    *
    * @return true if principalID identifies a ticket
    */
   public static boolean isTicketPrincipalID(String p_principalID)
   {
      return InstanceManager.getDefaultPrincipalManagerBaseInstance().isTicketPrincipalID(p_principalID);
   }

   /**
    * Returns the number of users known to the default principal manager.
    */
   public static int getUserCount() throws BridelinException
   {
      return InstanceManager.getDefaultPrincipalManagerBaseInstance().getUserCount();
   }

   /**
    * Returns the principal IDs of the activated users known to the default principal manager.
    */
   public static String[] getActivatedUserPrincipalIDs() throws BridelinException
   {
      return InstanceManager.getDefaultPrincipalManagerBaseInstance().getActivatedUserPrincipalIDs();
   }


    /**
     * Returns the object that encapsulates all Bridelin specific principal management behaviour.
     *
     * @return The object that encapsulates all Bridelin specific principal management behaviour
     */
    public static BridelinCorePrincipalManager getBridelinCorePrincipalManagerImpl() throws BridelinException
    {
        return InstanceManager.getBridelinCorePrincipalManagerInstance();
    }

    /**
     * Returns the PrincipalManagerBase impl for a given Principal object.
     * @param p_principal	The principal object to get the impl for.
     */
     public static PrincipalManagerBase getPrincipalManagerImplFromPrincipal(Principal p_principal)
                                        throws BridelinException
     {
         if(p_principal == null)
         {
            throw new NullPointerException("PrincipalManager:2669 - p_principal cannot be null.");
         }

         PrincipalManagerBase l_return = null;

         if(p_principal instanceof PrincipalBase)
         {
             return getPrincipalManagerImplFromPrincipalBase((PrincipalBase)p_principal);
         }
         else
         {
            PrincipalData l_princData = internalFindPrincipal(p_principal.getPrincipalID());

            if(l_princData != null)
            {
              l_return = InstanceManager.getPrincipalManagerInstance(l_princData.getPrincipalImplID());
            }

            if(l_return == null)
            {
               throw new WFSSecurityException("PrincipalManager:2677 - Could not find PrincipalManager impl associated with Principal: " + p_principal.getPrincipalID());
            }
         }

         return l_return;
     }

    /**
     * Returns the PrincipalManagerBase impl for a given PrincipalBase object.
     * @param p_principalBase	The PrincipalBase object to get the impl for.
     */
     public static PrincipalManagerBase getPrincipalManagerImplFromPrincipalBase(PrincipalBase p_principalBase)
                                         throws BridelinException
     {
         if(p_principalBase == null)
         {
            throw new NullPointerException("PrincipalManager:2691 - p_principalBase cannot be null.");
         }

         PrincipalManagerBase l_return = InstanceManager.getPrincipalManagerInstance(ManagerCache.getPrincipalImplID(p_principalBase.getPrincipalImplName()));

         if(l_return == null)
         {
            throw new WFSSecurityException("PrincipalManager:2700 - Could not find PrincipalManager impl associated with PrincipalBase: " + p_principalBase.getPrincipalID());
         }

         return l_return;
     }

    //////////
    //
    // Methods which map principal IDs to user objects
    //
    //////////

    /**
     * Checks if the specified user matches the context's user in terms of principalID
     * Used when checking for permissions.
     *
     * @param p_user the user
     * @param p_context the context (which should have been previously authenticated)
     *
     * @return true if the user's principalID matches the context's principalID.
     *
     * @throws BridelinException if the match operation fails
     */
    public static boolean doesUserMatchContext(UserBase p_user, Context p_context)
        throws BridelinException
    {
        boolean l_ret = false;
        if(p_user != null && p_context != null)
        {
            if (p_user.equals(p_context.getContextUser()))
            {
               l_ret = true;
            }
            else
            {
               l_ret = doPrincipalsMatchInternal(p_user.getPrincipalID(), p_context.getContextUser().getPrincipalID(), p_context);
            }
        }
        return l_ret;
    }

	/**
	 * This method tests if the given principal ID matches the unauthenticated principal.
	 *
	 * @param p_user		The user requesting access.
	 * @return boolean  	True only if the user is this unauthenticated principal.
	 */
	public static boolean isUnauthenticatedPrincipal(UserBase p_user) throws BridelinException
	{
        if (p_user==null)
        {
        	return false;
        }
              
         // handle default flag
         if (PrincipalManager.UNAUTHENTICATED_PRINCIPAL_ID.equals(p_user.getPrincipalID()))
         {
            return true;
         }
                    
         try
         {
            // Other IDs are compared against the core manager's unauthenticated principal, so
            // aliases of it are recognised as well.
            UserBase l_unauthUser = PrincipalManager.getBridelinCorePrincipalManagerImpl().getUnauthenticatedPrincipal();
            if(l_unauthUser == null)
            {
               return false;
            }
            else
            {
               return PrincipalManager.doPrincipalsMatch(p_user.getPrincipalID(), l_unauthUser.getPrincipalID());
            }
         }
         catch(InternalException l_ie)
         {
            throw new WFSSecurityException("PrincipalManager:3211", l_ie);
         }
	}

   /**
    * Checks if the specified principal IDs match in terms of principal ID; this method is for admin use only.
    *
    * @param p_firstPrincipalId the first principal id to compare
    * @param p_secondPrincipalId the second principal id to compare
    *
    * @return true if the principal IDs match.
    *
    * @throws BridelinException if the match operation fails
    */
   public static boolean doPrincipalsMatch(String p_firstPrincipalId, String p_secondPrincipalId)
         throws BridelinException
   {
      Context l_adminContext = null;
      try
      {
         l_adminContext = AdminUtil.getContextForAdmin("PrincipalManager:3219");

         return doPrincipalsMatchInternal(p_firstPrincipalId, p_secondPrincipalId, l_adminContext);
      }
      finally
      {
         if(l_adminContext != null)
         {
            l_adminContext.rollbackContext();
         }
      }
   }

   /*****************
    * Helper Methods
    *****************/

   /**
    * Tries to find the principal with the given ID.  Principal managers that recognise the ID format
    * are asked first; otherwise every principal manager is asked in the order of
    * InstanceManager.getPrincipalManagerKeys() and the first match is returned.
    *
    * @param p_principalID ID of the principal to find
    * @return the principal if found; null otherwise
    */
   protected static PrincipalData internalFindPrincipal(String p_principalID) throws BridelinException
   {
      //iterate through all principal managers, attempting to find the principal
      int[] l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();

      PrincipalData l_return = null;

      if ((l_princMgrImplKeys != null) && (l_princMgrImplKeys.length > 0))
      {
          for (int l_key : l_princMgrImplKeys)
          {
              PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);

              if(l_instance != null && l_instance.isKnownPrincipalID(p_principalID))
              {
                  Principal l_principal = l_instance.findPrincipal(p_principalID);

                  if(l_principal != null)
                  {
                      l_return = new PrincipalData(l_principal, l_key);
                  }

                  break;
              }
          }
      }

      // Every manager is tried in key order, and the first match wins. Null instances are skipped
      // here instead of throwing.
      if(l_return == null)
      {
          l_princMgrImplKeys = InstanceManager.getPrincipalManagerKeys();

          for (int l_key : l_princMgrImplKeys)
          {
              PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(l_key);

              if(l_instance != null)
              {
                 Principal l_principal = l_instance.findPrincipal(p_principalID);

                 if(l_principal != null)
                 {
                     l_return = new PrincipalData(l_principal, l_key);

                     break;
                 }
              }
          }
      }

      return l_return;
   }

    /**
     * Class used to wrap the Principal object and the implementation it was found on.
     */
    private static class PrincipalData
    {
        private Principal m_principal;
        private int m_principalImplID;

        public PrincipalData(Principal p_principal, int p_principalImplID)
        {
            m_principal = p_principal;
            m_principalImplID = p_principalImplID;
        }

        public Principal getPrincipal()
        {
            return m_principal;
        }

        public int getPrincipalImplID()
        {
            return m_principalImplID;
        }
    }

    /**
     * Checks if the specified principal IDs match in terms of principal ID; two different IDs match
     * when both identify users that share the same internal principal ID.
     *
     * @param p_firstPrincipalId the first principal id to compare
     * @param p_secondPrincipalId the second principal id to compare
     * @param p_context the context used for the internal ID lookups
     *
     * @return true if the principal IDs match.
     *
     * @throws BridelinException if the match operation fails
     */
   private static boolean doPrincipalsMatchInternal(String p_firstPrincipalId, String p_secondPrincipalId, Context p_context)
        throws BridelinException
   {
       if (p_firstPrincipalId!=null && p_secondPrincipalId!=null)
       {
          if(p_firstPrincipalId.equals(p_secondPrincipalId))
          {
             return true;
          }
          else
          {
            Principal l_firstPrincipal = PrincipalManager.findPrincipal(p_firstPrincipalId);
            Principal l_secondPrincipal = PrincipalManager.findPrincipal(p_secondPrincipalId);

            if((l_firstPrincipal instanceof UserBase) && (l_secondPrincipal instanceof UserBase))
            {
               int l_firstPrincipalInternalID = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL",
                                                                                        l_firstPrincipal,
                                                                                        p_context);

               int l_secondPrincipalInternalID = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL",
                                                                                         l_secondPrincipal,
                                                                                         p_context);

               return (l_firstPrincipalInternalID==l_secondPrincipalInternalID);
            }

         }

      }

      return false;
   }

   /**
    * This method deletes the given principalID from all roles for all virtual servers
    */
   private static void deleteUserFromAllRoles(String p_principalID, Context p_context)
      throws BridelinException
   {
      VirtualServer[] l_virtualServers = VirtualServerImpl.findVirtualServers();

      for(int l_vsIndex = 0; l_vsIndex < l_virtualServers.length; l_vsIndex++)
      {
         Role[] l_roles = RolesManager.getRoles(l_virtualServers[l_vsIndex],
                                                p_context);

         for(int l_roleIndex = 0; l_roleIndex < l_roles.length; l_roleIndex++)
         {
            String[]  l_principalIDs = l_roles[l_roleIndex].getPrincipalIDs();

            for(int l_principalIndex = 0; l_principalIndex < l_principalIDs.length; l_principalIndex++)
            {
               if(l_principalIDs[l_principalIndex].equals(p_principalID))
               {
                  l_roles[l_roleIndex].removePrincipalID(p_principalID, 0, p_context);

                  break;
               }
            }
         }
      }
   }

    //A location of "*" or "%" stands for all locations.
    private static boolean isWildcard(String p_location)
    {
        return p_location.equals("*") || p_location.equals("%");
    }

    /**
     * Null, empty or a wildcard location yields every manager available to the config. Any other
     * location yields only the managers mapped to it, or an empty set when the location is
     * unknown. A set is returned, so there is no ordering.
     */
    private static Collection<PrincipalManagerBase> getPrincipalManagersForLocation(String p_location, ContextConfigData p_config,
                                                      boolean p_includeUserLocations, boolean p_includeGroupLocations)
                                                      throws BridelinException
    {
        Collection<PrincipalManagerBase> l_principalMgrs = null;

        if(p_location == null || isWildcard(p_location) || p_location.equals(""))
        {
            l_principalMgrs = getFilteredPrincipalManagers(p_config, p_includeUserLocations, p_includeGroupLocations);
        }
        else
        {
            Map<String, List<PrincipalManagerBase>> l_locationToPrincipalManagerMap = getFilteredLocationToPrincipalManagerMap(p_config, p_includeUserLocations, p_includeGroupLocations);

            l_principalMgrs = new HashSet<PrincipalManagerBase>();

            List<PrincipalManagerBase> l_implList = l_locationToPrincipalManagerMap.get(p_location);

            if(l_implList != null)
            {
                l_principalMgrs.addAll(l_locationToPrincipalManagerMap.get(p_location));
            }
        }

        return l_principalMgrs;
    }

    /**
     * Reloads the principal ID cache and tells cluster partners to reload theirs.
     */
    public static void clearPrincipalCache() throws BridelinException
    {
        Context l_adminContext = null;

        try
        {
            //flush the cache
            PrincipalIDCache.reload();

            l_adminContext = AdminUtil.getContextForAdmin("PrincipalManager.clearPrincipalCache()");

            //tell all cluster partners that they need to reload the principalIDEntry cache as well
            CacheMaster.setReloadPrincipalIDs(l_adminContext);

            //commit and clear context
            l_adminContext.commitContext();
            l_adminContext = null;
        }
        finally
        {
            if(l_adminContext != null)
            {
                l_adminContext.rollbackContext();
            }
        }
    }

    /**
     * Removes the given principal ID from the principal ID cache and tells cluster partners to update their entry.
     */
    public static void removePrincipalFromCache(String p_principalID) throws BridelinException
    {
        Context l_adminContext = null; //Context object used by the admin API

        try
        {
            // The entry is evicted locally before the cluster update is queued. The update reaches
            // other nodes only if the commit succeeds.
            PrincipalIDCache.removeFromCache(p_principalID);

            l_adminContext = AdminUtil.getContextForAdmin("PrincipalManager.removePrincipalFromCache()");

            CacheMaster.setUpdatePrincipalIDEntry(p_principalID, l_adminContext);

            l_adminContext.commitContext();
            l_adminContext = null;
        }
        finally
        {
            if(l_adminContext != null)
            {
                l_adminContext.rollbackContext();
            }
        }
    }

    /**
     * Will return all groups of which the user is a member, including the memberships of all aliases of
     * the user.  The result is cached on the user object.
     */
    public static String[] getGroupMembership(UserBase p_user) throws BridelinException
    {
        String[] l_return = p_user.getCompleteGroupMembership();

        if(l_return == null)
        {
            JDBCConnection l_dbcon = null;

            try
            {
                try
                {
                    l_dbcon = JDBCConnectionPool.borrowBaseConnection();

                    //obtain the dataSet
                    PrincipalIDData[] l_dataSet = PrincipalIDCache.getPrincipalIDDataSet(p_user, l_dbcon);

                    //this should NOT do an update, lets roll back
                    l_dbcon.rollback();

                    //lets return this guy before we go off into eventland
                    JDBCConnectionPool.returnConnection(l_dbcon);
                    // Clearing the reference keeps the finally block from returning the connection
                    // to the pool a second time.
                    l_dbcon = null;

                    ArrayList<String> l_members = new ArrayList<String>(0);

                    String[] l_implReturn = p_user.getUserGroupMembership();

                    if(l_implReturn != null)
                    {
                        l_members.addAll(Arrays.asList(l_implReturn));
                    }

                    //iterate through each of the aliases
                    for(PrincipalIDData l_data : l_dataSet)
                    {
                        // The user's own entry is skipped because its groups were already added
                        // above.
                        if( ! l_data.getPrincipalID().equals(p_user.getPrincipalID()))
                        {
                            //look up the aliased user across the principal managers
                            UserBase l_instanceUser = PrincipalManager.findUser(l_data.getPrincipalID());

                            if(l_instanceUser != null)
                            {
                                String[] l_instanceReturn = (l_instanceUser).getUserGroupMembership();

                                if(l_instanceReturn != null)
                                {
                                    l_members.addAll(Arrays.asList(l_instanceReturn));
                                }
                            }
                            else
                            {
                               if(XSSLog.m_bBridelinUserTrace)
                               {
                                   XSSLog.log(23, "PrincipalManager:1951", "Unable to find user with principalID: " + l_data.getPrincipalID() + ", for impl: " + l_data.getPrincipalImplName());
                               }
                            }
                        }
                    }

                    l_return = ServletUtil.removeDuplicates(l_members.toArray(new String[l_members.size()]));

                    //store the locally computed result away for efficiency
                    p_user.setCompleteGroupMembership(l_return);
                }
                finally
                {
                    if(l_dbcon != null)
                    {
                        l_dbcon.rollback();

                        JDBCConnectionPool.returnConnection(l_dbcon);
                    }
                }
            }
            catch(SQLException l_sqe)
            {
                throw new WFSSecurityException("PrincipalManager:1942", l_sqe);
            }
        }

        return l_return;
    }

    /**
     * Returns the group membership digest of the given user.
     */
    public static String getGroupMembershipDigest(UserBase p_user) throws BridelinException
    {
        return p_user.internalGetGroupMembershipDigest();
    }

    /**
     * This method will clear the cached group membership of the user, and recalculate the digest.
     */
    public static String recalculateGroupMembershipDigest(UserBase p_user) throws BridelinException
    {
        //this will flush all caches for complete membership
        p_user.setCompleteGroupMembership(null);

        p_user.setUserGroupMembership(null);

        //to ensure the cache is flushed, clear in-memory cache for user as well
        GlobalUserCacheManager.flushCacheForUser(p_user.getPrincipalID());

        return PrincipalManager.getGroupMembershipDigest(p_user);
    }

    /**
     * Returns the preferred principal manager implementation for the context provided or the default principal manager implementation if a preferred implementation isn't specified.
     * @param p_config	The configuration information for the context making the request for the principal manager implementation.
     * @return The principalManagerBase implementation
     * @throws BridelinException
     */
    public static PrincipalManagerBase getPreferredPrincipalManagerImpl(ContextConfigData p_config)
        throws BridelinException
    {
        PrincipalManagerBase l_return = null;

        try
        {
            if(p_config != null)
            {
                String l_implName = WebApplicationManager.getWebApplicationModuleFromContextConfig(p_config).getPrincipalManager();

                if((l_implName != null) && !l_implName.equals(""))
                {
                  l_return = InstanceManager.findPrincipalManagerInstance(l_implName);
                }
                //not using a preferred impl for the web app
            }

            //use default
            if(l_return == null)
            {
                    l_return = InstanceManager.getDefaultPrincipalManagerBaseInstance();
            }

            return l_return;
        }
        catch(WFSSecurityException l_wse)
        {
            throw l_wse;
        }
        catch(BridelinException l_xe)
        {
            throw new WFSSecurityException("PrincipalManager:3044", l_xe);
        }
    }

    /**
     * Resolves the preferred principal manager named by the context's web application and whether
     * that application trusts other implementations. If the trust lookup throws, the exception is
     * swallowed and trust stays false, so only the preferred manager (plus the core manager when
     * group locations are wanted) ends up in the map.
     */
    private static Map<String, List<PrincipalManagerBase>> getFilteredLocationToPrincipalManagerMap(ContextConfigData p_config,
                                                                                              boolean p_includeUserLocations,
                                                                                              boolean p_includeGroupLocations) throws BridelinException
    {
        boolean l_trust = false;

        try
        {
            l_trust = ManagerCache.isConfigTrustOtherApplications(p_config);
        }
        catch(Exception l_e)
        {
            CustomLog.swallowExceptionWithoutLogging("Historical reasons, should be once checked and corrected", l_e);
        }

        String l_preferredMgrName = WebApplicationManager.getWebApplicationModuleFromContextConfig(p_config).getPrincipalManager();

        return getFilteredLocationToPrincipalManagerMap(l_preferredMgrName,
                                                        l_trust,
                                                        p_includeUserLocations,
                                                        p_includeGroupLocations);
    }

    /**
     *
     * @param p_preferredPrincipalManagerClassName The class name of the preferred principal manager
     * @param p_trustOtherImpls True or false if the impl should return other principal manager impls in addition to the preferred impl.
     * @param p_includeUserLocations If user locations should be returned in the map
     * @param p_includeGroupLocations If group locations should be returned in the map
     *
     * @return the location to PrincipalManagerBase impl map.  The preferred impl is always included when it exists; other
     *          impls are included if p_trustOtherImpls is true.  The BridelinCorePrincipalManager is included only when
     *          group locations are requested and tickets, global groups or contact lists are enabled.
     *
     * @throws BridelinException
     */
    private static Map<String, List<PrincipalManagerBase>> getFilteredLocationToPrincipalManagerMap(String p_preferredPrincipalManagerClassName,
                                                                                              boolean p_trustOtherImpls,
                                                                                              boolean p_includeUserLocations,
                                                                                              boolean p_includeGroupLocations) throws BridelinException
    {
        Map<String, List<PrincipalManagerBase>> l_principalManagerMap = new HashMap<String, List<PrincipalManagerBase>>();

        List<PrincipalManagerBase> l_toBeAdded = new LinkedList<PrincipalManagerBase>();

        // A null or unknown preferred class name simply leaves the preferred manager out. The map
        // is then built only from the other managers, or from the core manager alone.
        PrincipalManagerBase l_preferredMgr = InstanceManager.findPrincipalManagerInstance(p_preferredPrincipalManagerClassName);

        if(l_preferredMgr != null)
        {
            l_toBeAdded.add(l_preferredMgr);
        }

        if(p_trustOtherImpls)
        {
                Enumeration<PrincipalManagerBase> l_enum  = InstanceManager.getPrincipalManagerImpls();

            while(l_enum.hasMoreElements())
            {
                PrincipalManagerBase l_instance = l_enum.nextElement();

                // The preferred manager was already added above. Skipping it here keeps it from
                // appearing twice and keeps it at the head of every list.
                if(!l_instance.getClass().getName().equals(p_preferredPrincipalManagerClassName))
                {
                    //if the impl is the core implementation but group locations are not wanted or tickets, global groups
                    //and contact lists are all disabled, don't add this impl to the list.

                    BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();

                    // The core manager only serves group-style principals: tickets, global groups
                    // and contact lists. It is included only when group locations are requested
                    // and at least one of those features is on. Every other implementation is
                    // always included in this trusted branch.
                    if( ! l_instance.getClass().getName().equals(l_xyCoreInstance.getClass().getName()) ||
                        (p_includeGroupLocations && (Parameters.getTicketsEnabledFlag() || Parameters.isGlobalGroupsEnabled() || Parameters.isContactListsEnabled())))
                    {
                        l_toBeAdded.add(l_instance);
                    }
                }
            }
        }
        else if(p_includeGroupLocations) //only add this impl if we need group locations
        {
            //if we are using the core global group (or part of the bundle
            //to support tickets and bundles) we can add the impl to the
            //list
            if(Parameters.getTicketsEnabledFlag() || Parameters.isContactListsEnabled() || Parameters.isGlobalGroupsEnabled())
            {
                BridelinCorePrincipalManager l_xyCoreInstance =
                   PrincipalManager.getBridelinCorePrincipalManagerImpl();

                l_toBeAdded.add(l_xyCoreInstance);
            }
        }

        for(PrincipalManagerBase l_pmb : l_toBeAdded)
        {
            // A set is used so that a location reported as both a user and a group location is
            // counted once for this manager.
            HashSet<String> l_locationsSet = new HashSet<String>(0);

            if(p_includeUserLocations)
            {
                l_locationsSet.addAll(Arrays.asList(l_pmb.getUserLocations()));
            }

            if(p_includeGroupLocations)
            {
                l_locationsSet.addAll(Arrays.asList(l_pmb.getGroupLocations()));
            }

                for(String l_location : l_locationsSet)
                {
                    List<PrincipalManagerBase> l_mgrList = null;

                    if(!l_principalManagerMap.containsKey(l_location))
                    {
                        l_mgrList = new LinkedList<PrincipalManagerBase>();
                    }
                    else
                    {
                        l_mgrList = l_principalManagerMap.get(l_location);
                    }

                    // This guard stops the same manager from being listed twice under one location
                    // when the loop visits it more than once.
                    if(!l_mgrList.contains(l_pmb))
                    {
                        l_mgrList.add(l_pmb);
                    }

                    // Putting the list back each time is harmless for an existing key, and it is
                    // what registers a newly created list.
                    l_principalManagerMap.put(l_location, l_mgrList);
                }
            }
        

        return l_principalManagerMap;
    }

    /**
     * Copies the available managers into a set so that each manager is searched at most once.
     */
    private static Collection<PrincipalManagerBase> getFilteredPrincipalManagers(ContextConfigData p_config,
                                                                                 boolean p_includeUserLocations,
                                                                                 boolean p_includeGroupLocations)
                                         throws InternalException
    {
       Collection<PrincipalManagerBase> l_return = new HashSet<PrincipalManagerBase>();

       Enumeration l_mgrs = InstanceManager.getAvailablePrincipalManagers(p_config, p_includeUserLocations, p_includeGroupLocations);

       while(l_mgrs.hasMoreElements())
       {
          l_return.add((PrincipalManagerBase)l_mgrs.nextElement());
       }

       return l_return;
    }
}
