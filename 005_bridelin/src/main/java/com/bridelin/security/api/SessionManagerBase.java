package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.fileSystem.events.UserLoginSuccessfulEventImpl;
import com.bridelin.fileSystem.events.UserLoginUnsuccessfulEventImpl;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.SessionTimeoutCacheThread;
import com.bridelin.security.api.sql.SessionManagerBaseSql;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.HttpAuthenticator;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.api.UserAuthInfo;
import com.bridelin.webdav.api.BadRequestException;
import com.bridelin.workflow.security.GlobalUserCacheManager;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
* This class provides APIs for managing sessions (and therefore
* authenticating users via session cookies).
* Important note: Password verification via HTTP Authorization headers is delegated
* to the HttpAuthenticator.
* This class <em>is</em> responsible for maintaining active session rows in the corresponding database
* table, validating that a set of session cookies correspond to a current, valid session, retrieving
* the UserBase object referenced by a session cookie, etc.
*/
public class SessionManagerBase
{

   // PUBLIC APIS
   ////////////////

   /**
    * Returns the key that identifies a user for the life of a session.
    * This is a secure alternative to passing around user authentication
    * information (i.e. username/password) for every request.  Using the
    * session cookie as the source of the session key, this method determines
    * whether a session exists for a particular user.
    *
    * Returns the object representing the connected user or NULL if not connected.
    */
    public UserBase getUserFromSession(String p_sessionID, HttpServletRequest p_req) throws BridelinException
    {
        Principal l_principal = null;

        // Ensure that the session cookie string looks as expected,
        // and then pull out the session identifier for processing

        if (p_sessionID != null && !p_sessionID.equals(INVALID_SESSION_ID) && !p_sessionID.equals(""))
        {
            String l_principalID = internalGetPrincipalIDFromSessionID(p_sessionID);

            if (l_principalID != null)
            {
                l_principal = PrincipalManager.findPrincipal(l_principalID);
            }

            // users accessing via a ticket skip the check against the user named in the request

            if (l_principal instanceof UserBase && !Ticket.isUsingTicket((UserBase)l_principal))
            {
                // A session is rejected when a username parameter or Authorization header names a
                // different user. This stops one client's cookie from being paired with another
                // user's credentials.
                if (!isUserinReqSameAsSession(l_principal, p_req))
                {
                    l_principal=null;
                }
            }

            // update the idle timeout on the session if we found a valid principal
            if(l_principal!=null)
            {
                // The idle deadline is pushed forward only for a principal that passed the checks.
                // A timeout of zero or less turns off idle tracking.
                long l_timeout=Parameters.getSessionIdleTimeoutSeconds();
                if(l_timeout>0)
                {
                    long idleTimeout=System.currentTimeMillis()+(l_timeout*1000);

                    SessionTimeoutCacheThread.updateIdleTimeout(p_sessionID,idleTimeout);
                }
            }
        }

        // Since the APIs in this class are all based on UserBase,
        // we return null for any other kind of principal.

        if (l_principal instanceof UserBase)
            return (UserBase)l_principal;
        else
            return null; // unauthenticated session
    }

    /**
     * get the sessionid from the request
     */
    public String getSessionID(HttpServletRequest p_req) throws WFSSecurityException
    {
        // An explicit request parameter takes priority over the cookie. The cookie value is only
        // the fallback default.
        return ServletUtil.getStringParameter(p_req,SESSIONID_PARAM,
                                              ServletUtil.getCookie(p_req,getSessionIDCookieName(p_req),null));
    }


    /**
    * Returns the object representing a user described by HTTP Authorization headers,
    * or null if not found in authorization-related HttpServletRequest parameters.
    *
    * @throws WFSSecurityException if the user is validated but not "registered".
    * @throws AuthenticationException if the user is not validated by an Authentication method
    *         (Authorization headers or URL parameters) successfully
    */
    public UserBase getUserFromAuthentication(HttpServletRequest p_req)
            throws AuthenticationException, WFSSecurityException, BadRequestException
    {
        try
        {
            AuthenticationMethod l_authMethod = null;

            // Look for results from Authentication using either the Authorization header or the
            // username and password parameters.

            UserBase l_user = getUserFromAuthHeader(p_req);

            // The Authorization header is tried first. URL parameters are consulted only when
            // there is no header or no user came from it.
            if (l_user == null)
            {
                l_user = getUserFromURLParameters(p_req);

                if (l_user != null)
                {
                    l_authMethod = AuthenticationMethod.AUTHM_PARAMETERS;
                }
            }
            else
            {
                // This can be null when the header is not Basic or Digest, or when Basic is used
                // but not configured. In that case the trace branch below throws.
                l_authMethod = getAuthenticationMethodFromRequest(p_req);
            }

            if (l_user != null)
            {
                VirtualServer l_internalServer = NetworkAddress.findVirtualServer(p_req);

                if (l_internalServer == null)
                {
                    throw new WFSSecurityException("SessionManagerBase:172 -- request does not identify a virtual server");
                }

                // we've got a (validated but possibly unregistered) user from either...
                //      - an Authorization header or...
                //      - username and password parameters

                validateUser(p_req, l_user, l_internalServer);

                if (XSSLog.m_bBridelinSessionTrace)
                {
                    String l_authMethodString = "";

                    if (AuthenticationMethod.AUTHM_BASIC.equals(l_authMethod))
                    {
                        l_authMethodString = " with basic authentication header.";
                    }
                    else if (AuthenticationMethod.AUTHM_DIGEST.equals(l_authMethod))
                    {
                        l_authMethodString = " with digest authentication header.";
                    }
                    else if (AuthenticationMethod.AUTHM_PARAMETERS.equals(l_authMethod))
                    {
                        l_authMethodString = " with URL parameters.";
                    }
                    else
                    {
                        // Reached only while session tracing is on, so an unrecognised method
                        // fails the login only when tracing is enabled.
                        throw new AuthenticationException("SessionManagerBase:224 -- Unknown authentication method.", l_user.getPrincipalID());
                    }

                    XSSLog.log(26, "SessionManagerBase:750", "Successfully logged in user " +
                            l_user.getPrincipalID() + l_authMethodString);
                }
            }

            return l_user;
        }
        catch (WFSSecurityException l_exSecurity)
        {
            // Security exceptions are rethrown unchanged, so the general BridelinException handler
            // below wraps only the other kinds.
            throw l_exSecurity;
        }
        catch (BridelinException l_exBridelin)
        {
            throw new WFSSecurityException("SessionManagerBase:238", l_exBridelin);
        }
    }



    /**
    * destroy a session that matches the passed-in p_sessionID.
    */
    public void deleteSession(String p_sessionID, HttpServletRequest p_req) throws WFSSecurityException
    {
        JDBCConnection l_dbcon = null;
        // Records whether the commit succeeded. If it did not, the finally block rolls back before
        // the connection returns to the pool.
        boolean l_committed = false;

        try
        {
           try
             {
                l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup(m_className);
                l_sessionFactorySql.deleteSessionRow(l_dbcon, p_sessionID);
                l_dbcon.commit();
                l_committed = true;
             }
           finally
             {
                if (l_dbcon != null)
                   {
                      // A failed delete or commit is rolled back, so a pooled connection never
                      // carries a half-finished transaction.
                      if (l_committed==false) l_dbcon.rollback();
                      JDBCConnectionPool.returnConnection(l_dbcon);
                   }
             }
        }
        catch (InternalException l_ie)
          {
               throw new WFSSecurityException("SessionManagerBase:287", l_ie);
        }
        catch (SQLException l_sqle)
          {
        throw new WFSSecurityException("SessionManagerBase:289 - could not commit connection removing session", l_sqle);
             }


    }

    /**
    *  return the current number of session rows.
    */
    public int getActiveSessionCount() throws WFSSecurityException, BridelinException
    {


        JDBCConnection l_dbcon = null;
        int l_sessions = 0;

        try
        {
            try
            {
                l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup(m_className);
                l_sessions = l_sessionFactorySql.currentSessionRows(l_dbcon);
            }

            finally
            {
                if (l_dbcon != null)
                {
                    JDBCConnectionPool.returnConnection(l_dbcon);
                }
            }
        }
        catch (InternalException l_ie)
        {
            throw new WFSSecurityException("SessionManagerBase:284", l_ie);
        }

        return l_sessions;

    }

    /**
    * based on the user, find and return the session key for the user
    */
    public String findValidSession(UserBase p_user) throws WFSSecurityException
    {
        JDBCResultSetWrapper l_rset = null;
        JDBCConnection l_dbcon = null;
        String l_sessionID = null;

        try
        {
            try
            {
                    l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                    SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup(m_className);
                    int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_user, l_dbcon);
                    int l_principalImplID = p_user.getPrincipalImplID();
                    // The match is on the internal principal number, the implementation ID and the
                    // current group digest. A change in any of them means no key is returned.
                    l_sessionID=l_sessionFactorySql.getSessionKey(l_dbcon, l_principal, l_principalImplID, PrincipalManager.getGroupMembershipDigest(p_user));
                    // The commit comes before the finally block, which always rolls back, so the
                    // rollback there has no committed work to undo.
                    l_dbcon.commit();

                    if (l_sessionID != null)
                    {
                        //update the idle session timeout
                        long l_timeout = Parameters.getSessionIdleTimeoutSeconds();

                        if(l_timeout>0)
                        {
                            SessionTimeoutCacheThread.updateIdleTimeout(l_sessionID, System.currentTimeMillis() + (l_timeout * 1000));
                        }
                    }

                    return l_sessionID;
            }
                finally
            {
                    if (l_rset != null)
                    {
                    l_rset.close();
                }
                    if (l_dbcon != null)
                {
                    // Rollback always runs here, even after a commit, so the connection goes back
                    // to the pool with no open transaction.
                    l_dbcon.rollback();
                    JDBCConnectionPool.returnConnection(l_dbcon);
                }
                }

        }
            catch (SQLException l_sqe)
        {
                throw new WFSSecurityException("SessionManagerBase:296", l_sqe);
        }
            catch (InternalException l_ie)
        {
                throw new WFSSecurityException("SessionManagerBase:288", l_ie);
        }
            catch (BridelinException l_xe)
        {

                if ( l_xe instanceof WFSSecurityException)
                {
                        throw (WFSSecurityException)l_xe;
           }
                else
                {
                        throw new WFSSecurityException("SessionManagerBase:291", l_xe);
        }

        }
    }


    /**
    * Same as {@link #createSession(UserBase)}; the request is not used.
    * @param p_user User object to log in with
    * @throws WFSSecurityException
    * @return String identifying the user
    */
    public String createSession(UserBase p_user, HttpServletRequest p_req) throws WFSSecurityException
    {
        return createSession(p_user);
    }


    /**
    * Called when a user's session needs to be updated, based on the incoming request.
    * Not to be used when the user is actually supposed to be anonymous.
    * If the user has a currently active session, it's reused; otherwise a new session is created.
    * @param p_user User object to log in with
    * @throws WFSSecurityException
    * @return String identifying the user
    */
    public String createSession(UserBase p_user) throws WFSSecurityException
    {
        // Reuses an existing session for this user and group digest when one exists. A new row is
        // inserted only when none is found.
        String l_encryptedSessionID;
        l_encryptedSessionID=findValidSession(p_user);

        if (l_encryptedSessionID==null)
        {
            l_encryptedSessionID=internalCreateSession(p_user);
        }

        return l_encryptedSessionID;
    }

    /**
    * Returns an integer value that can be used by HttpServletResponse.sendError.
    * Sets the HTTP header "WWW-Authenticate" via the HttpAuthenticator.
    * @param p_context context of the current request.
    */
    public int generateHttpLoginResponse(BridelinServletContext p_context) throws WFSSecurityException
    {
        try
        {
            return m_httpAuthenticator.addAuthenticateHeader(p_context);
        }
        catch (BridelinException l_exBridelin)
        {
            if (l_exBridelin instanceof WFSSecurityException)
            {
                throw (WFSSecurityException) l_exBridelin;
            }
            else
            {
                throw new WFSSecurityException("SessionManagerBase:434", l_exBridelin);
            }
        }
    }


    /**
    * Add a cookie containing the session id to the response, so that it will be available for
    * use in the future.  The cookie is persistent only if session cookies are configured to be.
    * @param p_req HttpServletRequest object for the current session, used to name the cookie.
    * @param p_res HttpServletResponse to which the session ID should be stored as a cookie.
    * @param p_sessionID String to send to the client as a cookie.  Ignored if null.
    */
    public void addSessionToResponse(HttpServletRequest p_req, HttpServletResponse p_res, String p_sessionID)
    {
        if (p_sessionID == null)
        {
            return;
        }

        // The default "-1" ensures a missing cookie never equals a real session ID, so a cookie is
        // then always written.
        String l_currentSID = ServletUtil.getCookie(p_req,getSessionIDCookieName(p_req),INVALID_SESSION_ID);

        // A cookie is sent only when the client's current value differs, which avoids resending
        // the same cookie on every response.
        if (!p_sessionID.equals(l_currentSID))
        {
            Cookie l_sessionCookie = new Cookie(getSessionIDCookieName(p_req), p_sessionID);
            l_sessionCookie.setPath("/");

            // The value -1 makes the browser discard the cookie when it closes. Only the
            // persistent setting gives it a lifetime, equal to the session timeout in seconds.
            int l_maxAge = -1;
            if (Parameters.isMakeSessionCookiesPersistent())
            {
                l_maxAge = Parameters.getSessionTimeoutSeconds();
            }
            l_sessionCookie.setMaxAge(l_maxAge);

            // The cookie is marked Secure only when the request came over https.
            l_sessionCookie.setSecure("https".equals(WebdavUtil.getScheme(p_req)));
            l_sessionCookie.setHttpOnly(true);

            ServletUtil.addCookie(p_res, l_sessionCookie);
        }
    }


    /**
    * Invalidate a previously-established session, by setting the sessionid cookie in the given servlet.
    * After calling this method, the sessionid cookie will probably still exist on the client side,
    * but it will be invalid for future use.
    * It should only be called in the case that a real, authenticated user session timed out
    * or had its sessionid cookie zapped.
    */
    public void removeSessionFromResponse(HttpServletRequest p_req, HttpServletResponse p_res)
    {
        // The value is overwritten with the invalid marker as well as expired, so even if the
        // browser keeps it, getUserFromSession will ignore it.
        Cookie l_sessionCookie = new Cookie(getSessionIDCookieName(p_req), INVALID_SESSION_ID);
        l_sessionCookie.setPath("/");
        l_sessionCookie.setMaxAge(0); // tell browser to immediately remove cookie
        l_sessionCookie.setHttpOnly(true);
        ServletUtil.addCookie(p_res, l_sessionCookie);
    }

    /**
    * Converts a session ID (as returned by createSession) into a PrincipalID.
    * @param p_sessionID String returned from createSession
    * @return String corresponding to the session id
    * @throws WFSSecurityException
    */
    public String getPrincipalIDFromSessionID(String p_sessionID) throws WFSSecurityException
    {
       return internalGetPrincipalIDFromSessionID(p_sessionID);
    }


    /**
    * Determines if a cross-server login should be allowed or not.  If this
    * method does not throw an exception, it is safe to assume that the login is allowed.
    *
    * @throws CrossServerAuthenticationException if the login is not allowed
    */
    public void checkLoginAllowed(HttpServletRequest p_req, UserBase p_user, VirtualServer p_server) throws WFSSecurityException
    {
        String l_userLocation=null;
        String l_userID=null;
        // With a null user or server nothing is checked and the login is allowed.
        if(p_user==null||p_server==null)
        {
            //we shouldn't be here.
            return;
        }
        try
        {
            BridelinCorePrincipalManager l_xyCoreInstance =
                    PrincipalManager.getBridelinCorePrincipalManagerImpl();

            // The unauthenticated principal is never subject to the cross-server rule.
            if(!p_user.getPrincipalID().equals(l_xyCoreInstance.getUnauthenticatedPrincipal().getPrincipalID()))
            {
                l_userLocation=p_user.getLocation();
                l_userID=p_user.getID();
                String l_serverLocation=p_server.getName();

                //fail the login if the cross-server login policy is turned off, and the locations don't match and there is a location
                if(!Parameters.getCrossServerLoginEnabledFlag()&&
                    (l_userLocation==null||l_serverLocation==null||!l_userLocation.equals(l_serverLocation)))
                {
                    if (XSSLog.m_bInfo)
                    {
                        XSSLog.log(27, "SessionManagerBase:768", "Cross-server login policy forbids " + p_user.getPrincipalID() + " from logging in.");
                    }

                    // We have a virtual server which does not belong to the user's location, while cross-server access is denied
                    throw new CrossServerAuthenticationException("SessionManagerBase:782 - cross-server login disallowed", l_userID);
                }
            }
        }
        catch(WFSSecurityException l_ex)
        {
            throw l_ex;
        }
        catch(BridelinException l_xe)
        {
            throw new WFSSecurityException("SessionManagerBase:588",l_xe);
        }
    }

    /**
     * Raises a successful or unsuccessful User Login event and commits it.
     *
     * @throws AuthenticationVetoException if the event is vetoed
     */
    public void raiseUserLoginEvent(HttpServletRequest p_req, boolean p_authenticationSucceeded, UserBase p_user, String p_userID)
            throws WFSSecurityException
    {
        // Record success or failure as an event.
        ContextImpl l_context=null;

        String l_ipAddress=null;
        VirtualServer l_internalServer=null;

        // record the VirtualServer and IP address when there is a request
        if(p_req!=null)
        {
            l_internalServer = NetworkAddress.findVirtualServer(p_req);
            l_ipAddress=p_req.getRemoteAddr();
        }

        try
        {
            try
            {
                // A success event needs both a user and a true flag. Anything else is recorded as
                // a failure under an admin context.
                if(p_user!=null && p_authenticationSucceeded)
                {
                    l_context=(ContextImpl)ContextFactory.create(p_user, null);

                    // This path reads the request without a null check, so a successful login
                    // event needs a request.
                    String l_contextPath=p_req.getContextPath();
                    ServletContextConfigData l_configData=ServletContextConfigData.getServletContextConfig(l_contextPath);
                    String l_encodedLocation=ServletUtil.getStringParameter(p_req, getLocationParamName(l_configData), null);

                    WebApplicationModule l_module=WebApplicationManager.getWebApplicationModuleFromParameter(l_encodedLocation, p_req);

                    // notify that a user logged in
                    l_context.addEvent(new UserLoginSuccessfulEventImpl(p_user, l_module, l_configData, l_internalServer, l_ipAddress, true), false);
                }
                else
                {
                    // the user was not validated, so the event is added in an admin context.
                    l_context=(ContextImpl)AdminUtil.getContextForAdmin(l_ipAddress);

                    l_context.addEvent(new UserLoginUnsuccessfulEventImpl(p_userID, l_internalServer, l_ipAddress, true), false);
                }

                l_context.commitContext();
                // Cleared after a successful commit, so the finally block rolls back only when
                // adding the event or committing failed.
                l_context=null; // so we don't get a rollback.

            }
            finally
            {
                // if the context commit did not work for any reason, then we need to rollback.
                if(l_context!=null)
                {
                    try
                    {
                        l_context.rollbackContext();
                    }
                    catch(BridelinException l_xe)
                    {
                        // A failed rollback is only logged, so the original exception still
                        // reaches the caller.
                        XSSLog.logException(0, "somewhere", "Rollback failed", l_xe);
                    }
                }
            }
        }
        catch(VetoEventException l_vee)
        {
            throw new AuthenticationVetoException("SessionManagerBase:607", p_userID, l_vee);
        }
        catch(BridelinException l_xe)
        {
            XSSLog.logException(0, "SessionManagerBase:610", "Failed to process events due to ", l_xe);
            throw new WFSSecurityException("SessionManagerBase:612", l_xe);
        }
    }

    /**
    *
    * Returns true if the user found in the request is the same as the
    * principal passed in.   This is used to compare the user passed in the
    * parameters or Authorization header to the user obtained from the session.
    * This method will return false if they differ.
    *
    *
    */
    protected boolean isUserinReqSameAsSession( Principal p_principal, HttpServletRequest p_req) throws BridelinException
    {
        ServletContextConfigData l_config = ServletContextConfigData.getServletContextConfig(p_req);
        boolean l_return = true;

        // creating authinfos to aid in the username extraction
        String l_usernameParamValue = ServletUtil.getStringParameter(p_req, getUserNameParamName(l_config), "");
        UserAuthInfo l_authAuth = m_httpAuthenticator.getAuthInfo(p_req);
        UserAuthInfo l_paramAuth = UserAuthInfo.getUserNameAuthInfo(l_usernameParamValue, null, null);

        if (p_principal != null)
        {
            try
            {
                // The username parameter wins over the header. The header is compared only when no
                // parameter is given, and a request with neither keeps the session user.
                if (l_paramAuth.getUserName().equals("") == false)
                {
                    // we have a userid in a parameter
                    // we verify that that user is the same as the one in the session
                    if (p_principal.getID().equals(l_paramAuth.getUserName()) == false)
                    {
                        // principal found in the param does not match principal from session.
                        l_return = false;
                    }
                }
                else
                {
                    // we don't have user name as a parameter.  see if there is one in the header.
                    if (l_authAuth != null)
                    {
                        // we have a user in the auth object
                        if (p_principal.getID().equals(l_authAuth.getUserName()) == false)
                        {
                            // principal found in the header does not match principal from session.
                            l_return = false;
                        }
                    }
                }
            }
            catch (BridelinException l_xe)
            {
                if (l_xe instanceof WFSSecurityException)
                {
                    throw (WFSSecurityException) l_xe;
                }
                else
                {
                    throw new WFSSecurityException("SessionManagerBase:198 - couldn't find the user. ", l_xe);
                }
            }
        }
        return l_return;
    }





   // PROTECTED APIS
   ////////////////

   protected static String internalGetPrincipalIDFromSessionID(String p_sessionID) throws WFSSecurityException
    {
    // looks up the session row and maps it to the principal ID

    JDBCResultSetWrapper l_rset = null;
    JDBCConnection l_dbcon = null;
    String l_return = null;

    try
      {
        try
          {
            l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup(m_className);
            l_rset = l_sessionFactorySql.find(l_dbcon,p_sessionID);

            // Only the first matching row is used. Columns 3 and 4 hold the internal principal
            // number and implementation ID, which the cache turns back into a principal ID.
            if (l_rset.next())
               {
              l_return = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL", l_rset.getInt(3), l_rset.getInt(4), l_dbcon).getPrincipalID();
               }

            // The result set is closed and set to null on the normal path, so the finally block
            // closes it only when an exception interrupted this sequence.
            l_rset.close();
            l_rset = null;

            return l_return;
          }
        finally
          {
            if (l_rset != null)
               l_rset.close();

            if (l_dbcon != null)
               {
              // This is a read-only lookup. Rolling back always ends the transaction before the
              // connection returns to the pool.
              l_dbcon.rollback();
                  JDBCConnectionPool.returnConnection(l_dbcon);
           }
          }
      }
    catch (SQLException l_sqe)
      {
        throw new WFSSecurityException("SessionManagerBase:1009", l_sqe);
      }
    catch (InternalException l_ie)
    {
        throw new WFSSecurityException("SessionManagerBase:1011", l_ie);
    }
    }

   /////////

   protected String getUserNameParamName(ServletContextConfigData p_config)
   {
        String l_ret = ManagerCache.getConfigUserNameParamNameFrom(p_config);
        // The configured names are used when set. Otherwise the defaults "XY_username",
        // "XY_password" and "XY_location" apply.
        return l_ret == null ? "XY_username" : l_ret;
   }

   protected String getPasswordParamName(ServletContextConfigData p_config)
   {
        String l_ret = ManagerCache.getConfigPasswordParamName(p_config);
        return l_ret == null ? "XY_password" : l_ret;
   }

    protected String getLocationParamName(ServletContextConfigData p_config)
    {
        String l_ret = ManagerCache.getConfigLocationParamName(p_config);
        return l_ret == null ? "XY_location" : l_ret;
    }


   ////////

   protected HttpAuthenticator m_httpAuthenticator = new HttpAuthenticator();

   // PRIVATE AND INTERNAL APIS
   //////////////////////////////

   private UserBase getUserFromAuthHeader(HttpServletRequest p_req)
      throws BridelinException
   {
        String l_authHeader = p_req.getHeader("Authorization");
        UserBase l_user = null;  // returned null to the caller...

        //  note: getUser() handles authentication method independently
        if (l_authHeader != null)
            l_user = m_httpAuthenticator.getUser(p_req); // throws WFSSecurityException

        return l_user;
   }


    private UserBase getUserFromURLParameters(HttpServletRequest p_req)
        throws BridelinException
    {
        ServletContextConfigData l_config = ServletContextConfigData.getServletContextConfig(p_req);

        // The configured parameter name is preferred. The plain "username" and "password"
        // parameters are fallbacks, and either defaults to empty.
        String l_userID = ServletUtil.getStringParameter(p_req,
                                                         getUserNameParamName(l_config), ServletUtil.getStringParameter(p_req, "username", ""));
        String l_password = ServletUtil.getStringParameter(p_req,
                                                           getPasswordParamName(l_config), ServletUtil.getStringParameter(p_req, "password", ""));

        // userID can be empty, if there's just a password in the parameters
        if (l_userID.equals(""))
            return null;

        try
        {
            UserBase l_user = PrincipalManager.findUserFromLoginID(p_req, l_userID);
            // The password is checked as UTF-8 bytes. A failure is thrown as a security exception
            // instead of returning a user.
            l_user.validateAuthenticator(l_password.getBytes(StandardCharsets.UTF_8));
            return l_user;

        }
        catch (BridelinException p_xe)
        {
            if (p_xe instanceof WFSSecurityException)
            {
                throw (WFSSecurityException)p_xe;
            }
            else
            {
                throw new WFSSecurityException("SessionManagerBase:663 - The User "+l_userID+"couldn't be found", p_xe);

            }
        }
    }
   /////////

   private UserBase validateUser(HttpServletRequest p_req,
                  UserBase p_user,
                  VirtualServer p_requestVirtualServer) throws AuthenticationException, WFSSecurityException
   {
      try
  {
    checkLoginAllowed(p_req, p_user, p_requestVirtualServer);  // throws WFSSecurityException

    // The user must be registered. A validated user who is not registered is refused.
    if (p_user.isRegistered() == true)
      return p_user;
    else
      throw new WFSSecurityException("SessionManagerBase:892 - unregistered user may not log in");
  }
      catch (BridelinException l_xe)
  {
    if (l_xe instanceof WFSSecurityException)
      throw (WFSSecurityException)l_xe;
    else if (l_xe instanceof AuthenticationException)
      throw (AuthenticationException)l_xe;
    else
      throw new WFSSecurityException("SessionManagerBase:745", l_xe);
  }
   }


   /////////

   private String internalCreateSession(UserBase p_user)
      throws WFSSecurityException
   {
       JDBCConnection l_dbcon = null;
       boolean l_committed = false;

      try
  {
    try
    {
      l_dbcon = JDBCConnectionPool.borrowBaseConnection();
      SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql)l_dbcon.sqlClassLookup(m_className);
      int l_sessionInt = SequenceGenerator.getNextval("idg_sessions");
      // The session key is the encrypted sequence number in hex, a dash, then a random suffix. For
      // example sequence value 42 encrypts the bytes of "42" and appends "-" plus
      // ServletUtil.getRandom(). The integer stays the row key, and the string is what the client
      // holds.
      String l_encryptedSessionID = Hex.bytesToHex(m_encryptionRoutine.encrypt(Integer.toString(l_sessionInt).getBytes(StandardCharsets.UTF_8))) + "-" + ServletUtil.getRandom();
      int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_user, l_dbcon);
      int l_principalImplID = p_user.getPrincipalImplID();

      // Cached data for this user is flushed before the new row is inserted, so later lookups see
      // the state that goes with the new session.
      GlobalUserCacheManager.flushCacheForUser(p_user.getPrincipalID());

      // The group membership digest is stored with the row. findValidSession looks up sessions by
      // this same digest, so a user whose groups have changed gets a new session rather than an
      // old one.
      l_sessionFactorySql.insertSessionRow(l_dbcon, l_sessionInt, l_principal, l_encryptedSessionID, PrincipalManager.getGroupMembershipDigest(p_user), l_principalImplID);
      // Commit comes before the idle timeout is registered, so the timeout cache only ever holds
      // keys whose rows were committed.
      l_dbcon.commit();
      // Set only after commit succeeds. The finally block uses it to decide whether to roll back.
      l_committed = true;

            long l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();
            if(l_idleTimeout > 0)
            {
                // The idle deadline is an absolute time in milliseconds. For example, a 1800
                // second timeout gives now + 1,800,000 ms.
                long idleTimeout = System.currentTimeMillis() + (l_idleTimeout * 1000);
                SessionTimeoutCacheThread.updateIdleTimeout(l_encryptedSessionID, idleTimeout);
            }

            return l_encryptedSessionID;
    }
    finally
    {
      if (l_dbcon != null)
          {
              // was the commit successful?  Rollback if not!
              if (l_committed==false)
              {
                  l_dbcon.rollback();
              }
              // no other cleanup to do!
              JDBCConnectionPool.returnConnection(l_dbcon);
        }
    }
  }
      catch (InternalException l_ie)
  {
    throw new WFSSecurityException("SessionManagerBase:324", l_ie);
  }
      catch (SQLException l_sqle)
  {
    throw new WFSSecurityException("SessionManagerBase:326 - could not commit connection adding session", l_sqle);
  }
      catch (BridelinException l_xe)
  {
    if (l_xe instanceof WFSSecurityException)
    {
        throw (WFSSecurityException)l_xe;
    }
    else
    {
        throw new WFSSecurityException("SessionManagerBase:329 - error creating session id", l_xe);
    }
       }

   }

   private static enum AuthenticationMethod { AUTHM_BASIC, AUTHM_DIGEST, AUTHM_PARAMETERS }

   /**
    * A convenience function, used to describe the login in log messages.
    * @param p_req Request to check for Authorization header.
    * @return The method by which this request is being authenticated. Possible values
    * are AUTHM_BASIC, AUTHM_DIGEST, and null.
    */
    private AuthenticationMethod getAuthenticationMethodFromRequest(HttpServletRequest p_req)
    {
        String l_header = p_req.getHeader("Authorization");
        String l_authenticationType = Parameters.getAuthenticationType();

        if (l_header == null)
        {
            l_header = "";
        }
        // The whole header must start with Basic or Digest followed by a space, in any case.
        // Otherwise no method is reported.
        Matcher l_match = AUTH_HEADER.matcher(l_header);

        if (l_match.matches())
        {
            String l_type = l_match.group(1);

            // Basic counts only when the configured authentication type is also Basic. Digest is
            // accepted whatever the configuration.
            if (l_type.equalsIgnoreCase("Basic") && l_authenticationType.equalsIgnoreCase("Basic"))
            {
                return AuthenticationMethod.AUTHM_BASIC;
            }
            else if (l_type.equalsIgnoreCase("Digest"))
            {
                return AuthenticationMethod.AUTHM_DIGEST;
            }

        }
        return null;
    }

    private String getSessionIDCookieName(HttpServletRequest p_req)
    {
        VirtualServer l_vs=NetworkAddress.findVirtualServer(p_req);
        // The cookie name includes the virtual server's hash code, so each virtual server uses its
        // own session cookie. This needs the request to resolve to a virtual server.
        return "BridelinSessionID"+l_vs.hashCode();
    }


   ////////

   private EncryptionRoutine m_encryptionRoutine = Parameters.getEncryptionRoutine();
   /**
    * This marker is written into cleared cookies and rejected by getUserFromSession.
    */
   private static final String INVALID_SESSION_ID="-1";
   /**
    * This key selects the database-specific SQL helper for every session query in this class.
    */
   private static String m_className = "com.bridelin.security.api.SessionManagerBase";
   private static final String SESSIONID_PARAM="XY_sessionid";

   /** Detects Authorization headers in HTTP requests. Group 1 represents the http authorization method. */
   // Case-insensitive matching.
    private static final Pattern AUTH_HEADER = Pattern.compile("(Basic|Digest) .*", Pattern.CASE_INSENSITIVE);

   static { ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/SessionManagerBase.java#146 $"); }


}
