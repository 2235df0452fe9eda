package com.bridelin.storageServer.api.directoryService;

import com.bridelin.common.InternalException;
import com.bridelin.common.StringUtil;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.caches.FreshCache;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.SessionTimeoutCacheThread;
import com.bridelin.security.api.AuthenticationException;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.Principal;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.SessionManagerBase;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.NewUserTemplateSelector;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.userTemplates.NewUserTemplate;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.storageServer.directoryService.DirectoryServiceUtil;
import com.bridelin.storageServer.directoryService.DomainImpl;
import com.bridelin.storageServer.directoryService.LdapCaches;
import com.bridelin.storageServer.permissions.api.AccessControlEntry;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.BasicAuthenticator;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.api.UserAuthInfo;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.workflow.security.GlobalUserCacheManager;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class DirectoryServiceSessionManager extends SessionManagerBase 
{
	
	private BasicAuthenticator m_basicAuth = new BasicAuthenticator();
	
	/**
	 * This method uses the username, domain, and password to lookup
	 * a user in the directory service.  It authenticates the password,
	 * and returns the user object if authentication is successful.
	 *
	 * @param p_req  the HTTP request that triggered the login
	 * @return the authenticated user, or null if no user name was supplied
	 * @throws AuthenticationException  if authentication fails for any reason
	 * @throws WFSSecurityException if any other error occurs
	 * @throws BadRequestException
	 */
	public UserBase getUserFromAuthentication(HttpServletRequest p_req) throws AuthenticationException, WFSSecurityException, BadRequestException
	{		
		try
		{
			// get the authentication method
			List<AuthenticationMethod> l_authMethodList = new ArrayList<AuthenticationMethod>(1);
			// getAuthentication adds exactly one entry to this list, so reading index 0 below is
			// always safe.
			UserAuthInfo l_auth = getAuthentication(p_req, l_authMethodList);
			String l_username = l_auth.getUserName();
            String l_password = l_auth.getPassword();
			// The location is turned into a domain name. An empty result falls back to the default
			// user domain below.
			String l_domainName = WebApplicationManager.getLocationFromParameter(l_auth.getLocation());
	        
	        // if there is no user name, return null because there is no login attempt - if empty password, shortcircuit to Authentication Exception
	        if (StringUtils.isEmpty(l_username))
	        {
			    // A missing user name means no login attempt was made. Returning null lets the
			    // caller treat the request as anonymous rather than as a failure.
			    return null;
	        }else if(StringUtils.isEmpty(l_domainName)){
	            // If no domain was given, then we use the default user domain.
	            Domain l_defaultDomain = DomainImpl.getDefaultUserDomain();
	            // Without a default user domain, a login that gives no domain cannot be resolved,
	            // so it fails as a security error instead of an authentication failure.
	            if(l_defaultDomain == null)
	            	throw new WFSSecurityException("DirectoryServiceSessionManager:172 No default user domain configured");
				else l_domainName = l_defaultDomain.getName();
	        }
	        
			if (XSSLog.m_bBridelinUserTrace)
			{
				XSSLog.log(23, "DirectoryServiceSessionManager:170", "AUTHENTICATION PARAMS: username: " + l_username + " domainName: " + l_domainName);
			}
						
			// Make sure there's a password - a null password might authenticate but that would be bad.
			if (StringUtils.isEmpty(l_password))
			{
				p_req.setAttribute("errormsg", "FAILED_LOGIN_BAD_PASSWORD");
				XSSLog.log(23, "DirectoryServiceSessionManager:182", "Authentication failed because username (" + l_username + ") or password (" + l_password + ") is empty.");
				throw new AuthenticationException("DirectoryServiceSessionManager.getUserFromAuthentication():423 -  FAILED_LOGIN_BAD_PASSWORD ", l_username);
			}
			
            // get the appropriate principal manager for this context
            WebApplicationModule l_module = WebApplicationManager.getWebApplicationModuleFromParameter(l_auth.getLocation(), p_req);
            
            DirectoryServiceUser l_user = findUser(l_module, p_req, l_username, l_domainName, l_password);
			
			VirtualServer l_vServer = getVirtualServer(p_req);
			// Login policy for this virtual server is checked only after the password is verified,
			// so a user who is not allowed to log in still needs valid credentials to learn that.
			checkLoginAllowed(p_req, l_user, l_vServer);
			
			// if it all went so well
			if (XSSLog.m_bBridelinSessionTrace)
			{
				String l_userSourceString = "";
				// The method is only read when session tracing is on, and an unknown value fails
				// the login only in that case.
				AuthenticationMethod l_method = l_authMethodList.get(0);
				if (AuthenticationMethod.AUTHM_BASIC.equals(l_method))
				{
					l_userSourceString = " basic ";
				}
				else if (AuthenticationMethod.AUTHM_PARAMETERS.equals(l_method))
				{
					l_userSourceString = " URL parameters ";
				}
				else
				{
					// do not know how we got the user
					throw new AuthenticationException("DirectoryServiceSessionManager:179 -- Unknown authentication method.", l_user.getPrincipalID());
				}
				XSSLog.log(26, "SessionManagerBase:750", "Successfully logged in user " + l_user.getPrincipalID() + " with directory service" +  l_userSourceString + "authentication.");
			}
			
			// and return the newly logged in user
			return (UserBase)l_user;
		}
		catch (AuthenticationException l_ae)	{	throw l_ae;	}
		catch (BridelinException l_xe)
		{
			// AuthenticationException is rethrown unchanged by the catch above, so only other
			// security errors reach this rethrow, and everything else is wrapped.
			if (l_xe instanceof WFSSecurityException)
				throw (WFSSecurityException)l_xe;
			
			throw new WFSSecurityException("DirectoryServiceSessionManager:294", l_xe);
		}

	}
	
	/**
	* Gets a user from the session, and returns it.
	* 
	* @param p_sessionID the session ID
	* @return the user corresponding to the session
	* @throws BridelinException  if anything goes wrong
	*/
    public UserBase getUserFromSession(String p_sessionID, HttpServletRequest p_req) throws BridelinException
    {
        UserBase l_user=null;
        // Null, an empty string and "-1" all mean that no session exists, and each returns null
        // without any lookup.
        if(p_sessionID!=null && !p_sessionID.equals("-1") && !p_sessionID.equals("")){
        	l_user=getLdapUserFromSession(p_sessionID, p_req);
        	if(l_user != null) {
        		// verify that l_user belongs to this session
        		if(!isUserinReqSameAsSession(l_user, p_req)) {
        			// the request names a different user than the session
        			l_user = null;
        		}
        	} else {
           		// not found as a directory service user - fall back to the base session manager
                l_user = super.getUserFromSession(p_sessionID, p_req);		        		
        	}
        }
        return l_user;
    }
    
    
	public void deleteSession(String p_sessionID, HttpServletRequest p_req) throws WFSSecurityException
	{
    	if (XSSLog.m_bBridelinUserTrace)
    	{
    		XSSLog.log(23, "DirectoryServiceSessionManager.deleteSession():428", "p_sessionID: " + p_sessionID);
    	}
    	
    	try
    	{
    		// The session cache entry is removed only when a user is present. The base session is
    		// always deleted as well.
    		UserBase l_user = LdapCaches.getLdapCaches().getUserFromSessionCache(p_sessionID);
    		
	    	if (l_user != null)
	    	{
	    		LdapCaches.getLdapCaches().removeUserFromSessionCache(p_sessionID);
	    	}
	    	super.deleteSession(p_sessionID, p_req);
    	}
    	catch (Exception l_ex)
    	{
    		String l_msg = "DirectoryServiceSessionManager.deleteSession():332";
    		XSSLog.logException(0, l_msg, l_ex);
    		throw new WFSSecurityException(l_msg, l_ex);
    	}
    }
    
	
	/**
	 * This method adds the basic authentication header to the HTTP
	 * response so that the client is asked to log in.
	 *
	 * @param p_context  the servlet context of the request
	 * @return the HTTP status code
	 * @throws WFSSecurityException  if anything goes wrong
	 */
	public int generateHttpLoginResponse(BridelinServletContext p_context) throws WFSSecurityException 
	{
		// add HTTP header
		try {
			return m_basicAuth.addAuthenticateHeader(p_context);
		}
		catch (BridelinException l_exBridelin) {
			// wrap if necessary
			if( l_exBridelin instanceof WFSSecurityException )
				throw (WFSSecurityException)l_exBridelin;
			throw new WFSSecurityException("DirectoryServiceSessionManager:237", l_exBridelin);
		}
	}
	
	// cached result of an authentication, kept for a limited period to allow faster
    // authentication.
    private static class CachedAuthResult
    {
    	public String m_password;
    	public boolean m_userIsAuthenticated;
    }
    
    // how the credentials of a request were supplied
	private enum AuthenticationMethod
	{
		AUTHM_BASIC,
		AUTHM_PARAMETERS
	}
	
	/**
     * This method uses directory service to authenticate p_password
     * against parameter p_user's credentials
     *
     * @param p_user the user
     * @param p_password the password.
     * @return true if the user is authenticated, false otherwise.
     * @throws PlugInException if any error occurs.
     */
    public boolean authenticateUser(UserBase p_user, String p_password) throws PlugInException
    {
    	// The DN is the cache key, so two users can never share a cached authentication result.
    	String l_userDN = ServletUtil.httpURISafe2String(((DirectoryServiceUser)p_user).getDN());
    	boolean l_userIsAuthenticated = false;

    	// The result of this call is discarded and any failure is only logged, so a failing ID
    	// lookup never stops authentication.
    	try { p_user.getID(); }
    	catch (BridelinException l_e)
    	{
    		XSSLog.logException(25, "DirectoryServiceSessionManager:157", l_e);
    	}

    	// someone could put heavy load on a single user by repeatedly trying to login using that
    	// username and trying to fail.  To minimize this, we cache the results of the authentication
    	// for a short period of time
    	CachedAuthResult l_result = (CachedAuthResult)getAuthenticationCache(Parameters.getLdapAuthenticationCacheSeconds()).get(l_userDN);
    	// A cached result is reused only when the same password is presented again within the
    	// cache period, so repeated failing attempts for one DN stop reaching the directory
    	// service. A different password always goes to the directory and replaces the cached entry
    	// for that DN.
    	if (l_result != null && l_result.m_password.equals(p_password))
    	{
    		return l_result.m_userIsAuthenticated;
    	}

    	// ok, not in cache - look it up
        l_userIsAuthenticated =  DirectoryServiceUtil.authenticateUser(l_userDN, p_password);

        // save results to cache
        l_result = new CachedAuthResult();
        l_result.m_password = p_password;
        l_result.m_userIsAuthenticated = l_userIsAuthenticated;
        // Both successful and failed results are stored, so a wrong password keeps failing from
        // the cache until the entry expires or another password is tried.
        getAuthenticationCache(Parameters.getLdapAuthenticationCacheSeconds()).put(l_userDN, l_result);
    	
        // and return results
        return l_userIsAuthenticated;
    }
    
    protected void initializeUser(DirectoryServiceUser p_newUser, 
    		VirtualServer p_virtualServer)
	    	throws BridelinException
	{
    	Context l_context = null;
    	try
    	{
    	    l_context = AdminUtil.getContextForAdmin("DirectoryServiceSessionManager needs context to handle home directory");
    		/* Before attempting to name and create a new home directory
    		 * determine if the user already has a home directory name.
    		 * If so, the directory is only created (from the new user
    		 * template) when it does not exist yet; otherwise a name is
    		 * chosen and the directory is created.
    		 */
    	    String l_userHomeDirName = p_newUser.getHomeDirectoryName();
    	    // A null or empty home directory name means the user has none yet. Template settings
    	    // are applied only when a directory is newly created, never for an existing one.
    	    if (l_userHomeDirName == null || l_userHomeDirName.equals(""))
    	    {
    	        // need to name and create new user home directory
    	        nameAndCreateUserHomeDir(p_newUser, l_context);
                setUserParamsFromTemplate(p_newUser, l_context);
    	    }else{
    	        // does home directory exist?
                VirtualServer l_userHomeDirVirtServer = p_newUser.getHomeDirectoryVirtualServer();
    	        // Existence is checked on the user's own home directory server, but creation below
    	        // uses the server chosen by the new user template.
    	        FileSystemEntry l_dir = FileSystem.findEntry(l_userHomeDirVirtServer, l_userHomeDirName, false, l_context);
    	        if (l_dir == null)
    	        {
                    // the directory does not exist 
                    createNewUserHome(p_virtualServer, p_newUser, l_userHomeDirName, l_context);
                    setUserParamsFromTemplate(p_newUser, l_context);
    	        }
    	    }
    	    // Commit, then clear the reference so the finally block rolls back only when an
    	    // exception was thrown before the commit.
    	    l_context.commitContext();
    	    l_context = null;
    	} finally {
    		if (l_context != null)
    		{
    			l_context.rollbackContext();
    			l_context = null;
    		}
    	}
	}
    
	protected static void setUserParamsFromTemplate(DirectoryServiceUser p_newUser, Context p_context) throws WFSSecurityException, BridelinException
	{
	    NewUserTemplate l_newUserTemplate = NewUserTemplateSelector.getInstance().getSelectedNewUserTemplate(p_newUser, p_context);
        p_newUser.setUserDateTimeFormat(l_newUserTemplate.getDateTimeFormatCode());
        p_newUser.setUserLanguageCode(l_newUserTemplate.getLanguageCode(), p_context);
        p_newUser.setUserTimezoneCode(l_newUserTemplate.getTimezoneCode(), p_context);
	}
	
	/*
	 * This method determines a name for any new user's home directory and
	 * creates the directory under the home directory parent path of the
	 * selected new user template.  A setting of "/" will put the directory at the
	 * root level of the storage server, and a setting of "/subdir1" will put
	 * the new directory under "subdir1".
	 * 
	 * It first tries the user name without the domain, then (if the username has
	 * a domain) the full username, then the user name combined with the domain name.
	 * If all of them are taken, it throws an exception.
	 */
	protected static void nameAndCreateUserHomeDir(DirectoryServiceUser p_newUser, Context p_context) 
			throws WFSSecurityException, BridelinException
	{
		// check to see that modifying user's home directory is enabled
        PrincipalManagerBase l_instance = InstanceManager.getPrincipalManagerInstance(ManagerCache.getPrincipalImplID(p_newUser.getPrincipalImplName()));
        // When no manager matches the user's implementation name, the context's preferred
        // principal manager is used instead.
        if (l_instance == null)
        {
            // fall back to the preferred principal manager of the context
            ContextConfigData l_config = p_context.getContextConfigData();
            l_instance = PrincipalManager.getPreferredPrincipalManagerImpl(l_config);
        }

		// A principal manager that cannot set home directories fails this step before any
		// directory is created.
		if (!l_instance.isSetUserHomeDirectoryEnabled())
		{
		    String l_msg = "Unbable to set new user's home directory ";
		    XSSLog.log(0, "DirSvcSessonMgr.initializeUser():684", l_msg);
		    throw new PlugInException(l_msg);
		}

        // get parent directory and virtual server from the selected new user template
    	NewUserTemplate l_newUserTemplate = NewUserTemplateSelector.getInstance().getSelectedNewUserTemplate(p_newUser, p_context);
    	String l_parentDir = l_newUserTemplate.getHomeDirectoryParentPath();
		VirtualServer l_virtualServer = l_newUserTemplate.getHomeDirectoryVirtualServer();
		
		// full username as presented to us, with illegal characters replaced
		String l_fullUserName = StringUtil.replaceIllegalChars(p_newUser.getUsername());

		// strip off the domain first, because we want to use the actual user name, not the full username
		UserAuthInfo l_auth = UserAuthInfo.getUserNameAuthInfo(p_newUser.getUsername(), null, null);
		// attempt to create a user home directory using the user name only (strip off the full username)
		if (attemptToSetOrCreateNewUserHomeDir(l_virtualServer, StringUtil.replaceIllegalChars(l_auth.getUserName()), l_parentDir, p_newUser, p_context))
			return;
					
		// if the username has a domain, try again with the full username
		if ((l_auth.getLocation() != null) &&
				attemptToSetOrCreateNewUserHomeDir(l_virtualServer, l_fullUserName, l_parentDir, p_newUser, p_context))
		{
			return;
		}
		
		// try to create a user home directory using the user name and domain name
		String l_homeDirectoryName = l_auth.getUserName() + Parameters.getLdapDomainDelimiter() + p_newUser.getDomain().getName();
		if (attemptToSetOrCreateNewUserHomeDir(l_virtualServer, StringUtil.replaceIllegalChars(l_homeDirectoryName), l_parentDir, p_newUser, p_context))
			return;

		// if we get here, we were not able to create a home directory for the user - give up
		throw new WFSSecurityException("DirectoryServiceSessionManager:721 - Unable to set a home directory for the new user " + p_newUser);
	}
	
    /* 
     * This method creates the home directory for the new user from the selected
     * new user template and sets it as the user's home directory.  If the new
     * directory is owned by the new user, the owner's ACE is made undeletable.
     */
	
	protected static void createNewUserHome(VirtualServer p_homeDirectoryVirtualServer, UserBase p_newUser, String p_homeDirectory, Context p_Context) throws BridelinException
    {
		String l_fullHomeDirectoryPath = null;
		VirtualServer l_homeDirectoryVirtualServer = null;
    	try
    	{
	    	String l_homeDirName = p_homeDirectory;
 
	    	NewUserTemplate l_default =NewUserTemplateSelector.getInstance().getSelectedNewUserTemplate(p_newUser, p_Context);
	    	// only the base name is used; the directory is created under the template's parent path
	    	l_homeDirName = FileSystemUtil.getBaseName(l_homeDirName);

        	l_default.getHomeDirectoryTemplate().createForNewUser(l_default.getHomeDirectoryVirtualServer(), p_newUser, l_homeDirName, p_Context, l_default.getHomeDirectoryParentPath());
    		
        	// the home directory path will be 
        	// <home directory parent path> + "/" + <home directory name>
        	
        	// path to user's home directory
    		if(l_default.getHomeDirectoryParentPath().equals("/"))
    		{
    			// don't use <home directory parent path> + "/" + <home directory name> if 
    			//  <home directory parent path> is "/" because it will result in two
    			// slashes
    			l_fullHomeDirectoryPath = "/" + l_homeDirName;
    		}else{
    			l_fullHomeDirectoryPath = l_default.getHomeDirectoryParentPath() + "/" + l_homeDirName;
    		}
    		l_homeDirectoryVirtualServer = l_default.getHomeDirectoryVirtualServer();
    	}
    	catch(BridelinException l_xe){
		// we were unable to create the user's home directory
    		XSSLog.logException(28, "DirectoryServicesessionManager:794", l_xe);
    		// Creation failures are logged and rethrown. No home directory is set on the user in
    		// that case.
    		throw l_xe;
    	}
    	
    	// prevent the user from deleting his own home dir
    	try
    	{
	    	FileSystemEntry l_homeDir = FileSystem.findEntry(l_homeDirectoryVirtualServer, l_fullHomeDirectoryPath, true, p_Context);
	        
	    	if(l_homeDir != null)
	    	{
		    	if(l_homeDir instanceof FileSystemDirectory)
		    	{
	    	        // The owner ACE is locked only when the new user actually owns the created
	    	        // directory. Failures in this step are logged and do not undo the creation.
	    	        if(l_homeDir.getEntryOwnerPrincipalID().equals(p_newUser.getPrincipalID()))
	    	        {
	                	//change delete permissions
	               		AccessControlEntry l_accessControlEntry = l_homeDir.getAccessControlEntry("OWNER@PUBLIC");
		                l_accessControlEntry.setDeleteable(false);
	    	        }
		    	}

	    	}
    	}
    	catch(BridelinException l_xe)
    	{
		XSSLog.logException(25, "DirectoryServiceSessionManager:796", "Error removing owner delete permission from new home directory for user " + p_newUser.getPrincipalID(), l_xe);
    	}
    	// set the home directory in the user object
    	p_newUser.setHomeDirectory(l_fullHomeDirectoryPath, l_homeDirectoryVirtualServer);
    	
    	if (XSSLog.m_bBridelinUserTrace)
    	{
	    	XSSLog.log(23, "DirectoryServiceSessionManager:728 ", 
	    				"(initializeUser) p_newUser.getPrincipalID(): " + p_newUser.getPrincipalID() + 
	    				"   (initializeUser) p_homeDirName: " + p_homeDirectory);
    	}
    }
	
	
    protected static VirtualServer getVirtualServer(HttpServletRequest p_req)
    {
		VirtualServer l_virtualServer = null;
		
		String l_server = p_req.getServerName();
		int l_port = p_req.getServerPort();
		VirtualServer l_virtualServerFromReq = NetworkAddress.findVirtualServer(l_server, l_port);
		
		// A request that maps to no virtual server is logged and falls back to the default virtual
		// server, so this method never returns null through that branch.
		if (l_virtualServerFromReq == null)
		{
			String l_msg = "request does not identify a virtual server";
			XSSLog.log(0, "DirectoryServiceSessionManager.createSession():126", l_msg);
			l_virtualServer = VirtualServer.getDefaultVirtualServer();
		}
		else
		{
			l_virtualServer = l_virtualServerFromReq;
		}
		
		return l_virtualServer;
    }
    
    
    protected boolean isUserinReqSameAsSession(Principal p_principal, HttpServletRequest p_req) throws BridelinException 
    {
		boolean l_isUserinReqSameAsSession = true;
		
		UserAuthInfo l_auth = getAuthentication(p_req, null);
		// A request without credentials gives an empty name, which counts as a match, so only an
		// explicitly different user name rejects the session.
		String l_userName = (l_auth != null) ? l_auth.getUserName() : "";
      	if( p_principal != null )
       	{       		
       		if(!l_userName.equals("")){
       			if(!p_principal.getID().equals(l_userName)){
       				l_isUserinReqSameAsSession = false;
			    }
			}
		}
		
		return l_isUserinReqSameAsSession;
    }

    
    /**
     * Gets the authentication from the request:
     * 1) If the request has an "Authorization" header, basic authentication is used.
     * 2) Otherwise, the request parameters are used.
     * 
	 * @param p_req  the HTTP request
	 * @param p_authMethodList if not null, receives the authentication method used
	 * @return a UserAuthInfo object for the username and password
     */
    private UserAuthInfo getAuthentication(HttpServletRequest p_req, List<AuthenticationMethod> p_authMethodList) throws BridelinException
    {
		// 1) check for basic authentication
    	
        // check the authorization header
        String l_authHeader = p_req.getHeader("Authorization");
        UserAuthInfo l_authInfo = null;
        // An Authorization header always takes priority. Request parameters are not read when the
        // header is present, even if parsing the header yields nothing.
        if (l_authHeader != null)
        {
            // if there is a auth header then it will get used first
            l_authInfo = getHttpAuthentication(p_req);
            // track authentication method
            if (p_authMethodList != null)
            {
                p_authMethodList.add(AuthenticationMethod.AUTHM_BASIC);
            }
            return l_authInfo;
        }
        
        // there was no authorization header but there may be request parameters
        l_authInfo = getParamAuthentication(p_req);
        // track authentication method
        if (p_authMethodList != null)
        {
            p_authMethodList.add(AuthenticationMethod.AUTHM_PARAMETERS);
        }
        return l_authInfo;
    }
    
   
    /**
     * Gets user authentication information from the HTTP request.
     * 
     * @param p_req  the HTTP request
     * @return a UserAuthInfo object containing the user name and password
     */
    private UserAuthInfo getHttpAuthentication(HttpServletRequest p_req) throws BridelinException
    {
        return m_basicAuth.getAuthInfo(p_req);
    }
    
    /**
     * Gets user authentication information from the request parameters
     *  
     * @param p_req the HTTP request
     */
    private UserAuthInfo getParamAuthentication(HttpServletRequest p_req) throws BridelinException
    {
        // check the request parameters - module settings allow us to specify which variables are used for username/password
        ServletContextConfigData l_config = ServletContextConfigData.getServletContextConfig(p_req);

        // Look for username, domain and password parameters in multiple names - primary name is just first parameter tried.
        String l_username = ServletUtil.getStringParameter(p_req, getUserNameParamName(l_config), ServletUtil.getStringParameter(p_req, "username", "") );
    	// Each lookup falls back to the next name: the configured parameter first, then a fixed
    	// name. For the domain, the order is XY_domainName, then domain, then the configured
    	// location name. A missing value ends as an empty string.
    	String l_domainName = ServletUtil.getStringParameter(p_req, "XY_domainName", ServletUtil.getStringParameter(p_req, "domain", ServletUtil.getStringParameter(p_req, getLocationParamName(l_config), "")));
    	String l_password = ServletUtil.getStringParameter(p_req, getPasswordParamName(l_config), ServletUtil.getStringParameter(p_req, "password", "") );
        return UserAuthInfo.getUserNameAuthInfo(l_username, l_password, l_domainName);
    }
    
    // helper method for getUserFromAuthentication(), refactored due to size of that method
    private DirectoryServiceUser findUser(WebApplicationModule p_module, HttpServletRequest p_req, String p_userName, String p_domainName, String p_password) throws WFSSecurityException, AuthenticationException
	{
    	try
    	{
    	    // use the principal manager configured for the web application module
            PrincipalManagerBase l_principalManager = InstanceManager.findPrincipalManagerInstance(p_module.getPrincipalManager());

    	    // lookup the user in the directory service
    		DirectoryServiceUser l_user = (DirectoryServiceUser)l_principalManager.findUser(p_userName, p_domainName);
    		
    		// Unknown users and wrong passwords set different errormsg attributes, but both
    		// surface as AuthenticationException.
    		if (l_user == null)
    		{
                // the user does not exist
    			p_req.setAttribute("errormsg", "FAILED_LOGIN_NO_USER_EXISTS" );
				String l_msg = "DirectoryServiceSessionManager.getUserFromAuthentication():444 -  FAILED_LOGIN_NO_USER_EXISTS ";
				throw new AuthenticationException(l_msg, p_userName);
    		}
			
			// authenticate the password
			boolean l_userIsAuthenticated = authenticateUser(l_user, p_password);
			if( !l_userIsAuthenticated )
			{
				// password is incorrect
				p_req.setAttribute("errormsg", "FAILED_LOGIN_BAD_PASSWORD" );
				String l_msg = "DirectoryServiceSessionManager.getUserFromAuthentication():479 -  FAILED_LOGIN_BAD_PASSWORD ";
				throw new AuthenticationException(l_msg, p_userName);
			}
			
	        // clear the in memory cache for this user
	    	GlobalUserCacheManager.flushCacheForUser(l_user.getPrincipalID());
			
			// if we got here, we have a valid user - create a new session
			String l_sessionID = createSession(l_user, p_req);
			// Recording the new session ID here is what later lets getLdapUserFromSession reject
			// earlier session IDs for this user.
			l_user.setValidSessionID(l_sessionID);
			
			// The home directory name is filled in only when it is missing, so a name that is
			// already set is never overwritten at login.
			if(l_user.getHomeDirectoryName() == null || ("").equals(l_user.getHomeDirectoryName() ))
			{
				//Populate the homeDirectoryName variable.
				l_user.populateHomeDirectoryNameAndVirtualServer();
			}
	        
			// the session ID is the key of the session cache
			String l_userGroupDigest = PrincipalManager.getGroupMembershipDigest(l_user);
			// Any existing entry for this session ID is removed before the new user is added, so
			// the cache holds exactly one user per session ID.
			LdapCaches.getLdapCaches().removeUserFromSessionCache(l_sessionID);
		    LdapCaches.getLdapCaches().addUserToSessionCache(l_sessionID, l_user);
			
			// The digest is computed before the user enters the session cache and is passed to
			// later processing as a request attribute.
			p_req.setAttribute("newSessionGroupDigest", l_userGroupDigest);
			return l_user;
    	}
        catch (WFSSecurityException l_wse)
        {
            throw l_wse;
        }
        catch (BridelinException l_xe)
        {
            throw new WFSSecurityException("DirectoryServiceSessionManager:281", l_xe);
        }
	}
    
    
    // helper method for getUserFromSession(), refactored due to size of that method
    private UserBase getLdapUserFromSession( String p_sessionID, HttpServletRequest p_req ) throws WFSSecurityException
    {
        DirectoryServiceUser l_user=null;
        boolean l_userFoundInSessionCache = false;	// set to true if we find the user in the session cache
        boolean l_userFound = false;				// set to true if a user was found
		boolean l_sessionIsValid = false;			// will be set to true if session is valid
        
		// get the internal server
		VirtualServer l_internalServer = NetworkAddress.findVirtualServer(p_req);
		// A request that maps to no virtual server is rejected here. By contrast, getVirtualServer
		// falls back to the default server in that case.
		if(l_internalServer == null)
		{
		    throw new WFSSecurityException("DirectoryServiceSessionManager.getUserFromSession():317 -- No Virtual Server found for "+ p_req.getServerName() + ":" + p_req.getServerPort());
		}

	    // attempt to get the user from the cache.  
        // if the user was found, check with WFS to make sure that the p_sessionID that's 
        // being passed was the last p_sessionID to be issued to the user... if not, it's 
        // a session that should no longer be considered valid
	    
	    l_user = LdapCaches.getLdapCaches().getUserFromSessionCache(p_sessionID);
	    if (l_user != null)
	    {
	        l_userFound = true;
	        l_userFoundInSessionCache = true;
        }
	    else
	    {
	        // the user was not in the session cache - look the principal up again
	        // in the directory service, then ask the base session manager for the user
	        
            String l_contextPath = p_req.getContextPath();
            ServletContextConfigData l_config = ServletContextConfigData.getServletContextConfig(l_contextPath);
            
            int l_principalImplID = -1;
            try
            {
                l_principalImplID = ManagerCache.getPrincipalImplID(l_config);
            }
            catch (InternalException l_ie)
            {
                throw new WFSSecurityException("DirectoryServiceSessionManager:817", l_ie);
            }
            
            // Without a principal recorded for this session there is nothing to look up, and null
            // tells the caller that no directory user was found.
            String l_principalID = internalGetPrincipalIDFromSessionID(p_sessionID);
            if (l_principalID == null)
            {
                return null;
            }
            
            // Use the most up-to-date manager instance available to re-find the user
            PrincipalManagerBase l_principalMgr = InstanceManager.getPrincipalManagerInstance(l_principalImplID);
            // Only a directory service manager can re-find the principal, so any other manager
            // type is replaced by the default instance. If the default is also of another type,
            // the directory lookup is skipped.
            if(!(l_principalMgr instanceof DirectoryServicePrincipalManager)) {
                l_principalMgr = null;
            }
            
            if(l_principalMgr == null) {
                l_principalMgr = InstanceManager.getDefaultPrincipalManagerBaseInstance();
            }
            
            if(l_principalMgr instanceof DirectoryServicePrincipalManager){
                try
                {
                    ((DirectoryServicePrincipalManager)l_principalMgr).findPrincipalFromDirectoryService(l_principalID);
                }
                catch (WFSSecurityException l_wse)        { throw l_wse; }
                catch (BridelinException l_xe)            { throw new WFSSecurityException("DirectoryServiceSessionManager:330", l_xe); }
            }
	    }
		
	    // Only the base session manager is consulted when the session cache held no user.
	    // l_sessionIsValid is always false at this point, so the second condition reduces to a
	    // session cache miss.
	    if( l_user == null || (l_sessionIsValid==false && l_userFoundInSessionCache==false))
	    {
            // The user wasn't in the cache - call getUserFromSession for the p_sessionID that's been passed 
	        UserBase l_genericUser;
	        try
	        {
	            l_genericUser = super.getUserFromSession(p_sessionID, p_req);		        	
			}
	        catch (BridelinException l_xe)
	        {
	            if( l_xe instanceof WFSSecurityException  )
	                throw (WFSSecurityException)l_xe;
	            throw new WFSSecurityException("DirectoryServiceSessionManager:365", l_xe);
	        }
	            
	        if( l_genericUser != null &&
	                l_genericUser instanceof DirectoryServiceUser )
	        {
	            // A user recovered through the base session manager is treated as valid right
	            // away, and it skips the valid-session check below, which only applies to session
	            // cache hits.
	            l_user = (DirectoryServiceUser)l_genericUser;
	            l_userFound = true;
				l_sessionIsValid = true;	        
			}
	        else
	        {
	            l_userFound = false;
	        }
	    }
	    
	    // If the user came from the session cache, the session is only valid if it is the
	    // valid session in the WFS database for this user
	    String l_validSessionIDFromWFSDB = null;
	    // A cached user is accepted only when this session ID matches the one recorded as the
	    // user's valid session. An older session ID for the same user therefore returns null, and
	    // its cache entry is removed below.
	    if (l_userFoundInSessionCache)
	    {
	    	l_validSessionIDFromWFSDB = findValidSession(l_user);
        	if(l_validSessionIDFromWFSDB != null && p_sessionID != null &&
                l_validSessionIDFromWFSDB.equals(p_sessionID))
            {
            	l_sessionIsValid = true;
	    	}
	    }
	    
	    if (XSSLog.m_bBridelinUserTrace)
	    {
	        XSSLog.log(23, "DirectoryServiceSessionManager:369", "(getUserFromSessionCache) l_userFound: "+l_userFound + " l_userFoundInSessionCache: "+l_userFoundInSessionCache + "  l_validSessionIDFromWFSDB: "+l_validSessionIDFromWFSDB + " l_sessionIDFromCookie: "+p_sessionID+ "  l_sessionIsValid: "+l_sessionIsValid);
	    }
        
	    if( l_sessionIsValid )
	    {
        	// if the user was not found in the session cache, then it needs to be placed
            // into the session cache
            if(!l_userFoundInSessionCache)
            {
                // compute the group membership digest before adding the user to the cache
				try {
					// The digest result is unused, but it is computed before the user enters the
					// cache, and any failure stops the user from being cached or returned.
					PrincipalManager.getGroupMembershipDigest(l_user);
				}
				catch (WFSSecurityException l_wse)		{ throw l_wse; }
				catch (BridelinException l_xe) 			{ throw new WFSSecurityException("DirectoryServiceSessionManager:360", l_xe); }

                LdapCaches.getLdapCaches().addUserToSessionCache(p_sessionID, l_user);
            }
            
            l_user.setValidSessionID(p_sessionID);
            
	        // update session's idle timeout, if this option is not disabled
	        long l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();
	        // A timeout of zero or less disables idle tracking. Otherwise the deadline is an
	        // absolute time in milliseconds; 1800 seconds sets it 1800000 ms from now.
	        if( l_idleTimeout > 0 )
	        {
	            SessionTimeoutCacheThread.updateIdleTimeout(
						p_sessionID, (System.currentTimeMillis() + (l_idleTimeout*1000)));
			}
	        
	    	return (UserBase)l_user;
	    }  
	    
	    // session was not valid, so remove user from the session cache and forget we've ever seen them before
	    LdapCaches.getLdapCaches().removeUserFromSessionCache(p_sessionID);
    	if (l_userFound)
    	{
    		// l_user is non-null only when l_userFound is true, which guards this call against a
    		// null user.
    		l_user.setValidSessionID(null);
    	}
	    return null;
    }
    
    
    private static boolean attemptToSetOrCreateNewUserHomeDir(VirtualServer p_virtualServer, String p_homeDirectoryName, String p_parentPath, UserBase p_newUser, Context p_context) throws BridelinException
    {
		String l_homeDirectoryFullPath;
		// A null or empty parent path means root.
		if (p_parentPath == null || p_parentPath.equals(""))
		{
			// no parent path given - the directory will go under root
			p_parentPath = "/";
		}
		l_homeDirectoryFullPath = p_parentPath+"/"+p_homeDirectoryName;
		if(p_parentPath.equals("/"))
		{
			// don't use <home directory parent path> + "/" + <home directory name> if 
			//  <home directory parent path> is "/" because it will result in two
			// slashes
			l_homeDirectoryFullPath = "/" + p_homeDirectoryName;
		}
		
		// look for an existing entry at that path
		FileSystemEntry l_dir = FileSystem.findEntry(p_virtualServer, l_homeDirectoryFullPath, false, p_context);
		
        // A missing path is created, and it becomes the home directory.
        if (l_dir == null)
        {
            // the directory does not exist - create it
        	createNewUserHome(p_virtualServer, p_newUser, p_homeDirectoryName, p_context);
    		p_newUser.setHomeDirectory(l_homeDirectoryFullPath, p_virtualServer);
    		return true;
        }
        
		// the directory already existed - if it is already owned by this user, then use it as the user's home dir
		String l_dirOwnerID = l_dir.getEntryOwnerPrincipalID();
		// An existing directory is reused only if this user already owns it. Otherwise false tells
		// the caller to try the next name.
		if (l_dirOwnerID.equals(p_newUser.getPrincipalID()))
		{
			p_newUser.setHomeDirectory(l_homeDirectoryFullPath, p_virtualServer);
			if (XSSLog.m_bBridelinUserTrace)
			{
			    XSSLog.log(23, "DirectoryServiceSessionManager:871", "(attemptToSetOrCreateNewUserHomeDir)  This dir (" + l_homeDirectoryFullPath + ") is owned by new user, set this as user's home dir");
			}
			return true;
		}
		return false;
    }
    
    // cache holds user DN -> CachedAuthResult
    private static synchronized FreshCache getAuthenticationCache(long p_currentLdapAuthenticationCacheSeconds)
    {
    	// create a cache for storing authentication results - note if the Ldap Authentication Cache time changes,
    	// we throw out the old cache and set a new one
    	if (    m_authCache == null 
    			|| (p_currentLdapAuthenticationCacheSeconds * 1000L) != m_authCache.getStats().m_timeoutMillis )
	{
    		// Seconds are widened to long milliseconds before multiplying, so large settings
    		// cannot overflow int arithmetic; 300 seconds becomes 300000 ms.
    		m_authCache = new FreshCache( p_currentLdapAuthenticationCacheSeconds * 1000L );
	}
    	return m_authCache;
    }
    /**
     * This is shared by all instances and is only read or replaced through the synchronized
     * getAuthenticationCache.
     */
    private static FreshCache m_authCache;
    
    static
    {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/directoryService/DirectoryServiceSessionManager.java#109 $");
	}
}
