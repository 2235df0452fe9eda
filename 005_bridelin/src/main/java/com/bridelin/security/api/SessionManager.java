package com.bridelin.security.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.ManagerCache;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.webApplication.ContextConfigData;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.InternalUsersUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.HttpAuthenticator;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.api.UserAuthInfo;
import com.bridelin.webdav.api.BadRequestException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * <code>SessionManager</code> manages HTTP sessions
 * </p>
 * <p>
 * This class handles HTTP authentication and HTTP sessions. Calls are routed either to the ticket session manager
 * (when tickets are enabled and in use) or to the session manager configured for the web application module of
 * the request.
 * </p>
 */
public class SessionManager
{
    /**
     * Request attribute that, when set to "true" in any case, makes the ticket session manager be
     * skipped for session lookups.
     */
    protected static final String BYPASS_TICKET_SESSION_PROPERTY_NAME = "Bridelin.SessionManager.BypassTicketSessionFlag";
    
    protected static final String BYPASS_TICKET_SESSION_TRUE_VALUE    = "true";

    /**
     * Get a <code>UserBase</code> associated with a session ID at a path. This returns null if no user for that
     * session is found.
     * 
     * @param p_sessionID Session ID
     * @param p_req <code>HttpServletRequest</code> for the requested resource
     * @return <code>UserBase</code> of the user or null of no user logged-in
     * @throws BridelinException if a problem accessing sessions occurs
     */
    public static UserBase getUserFromSession( String p_sessionID, HttpServletRequest p_req )
            throws BridelinException
    {
        UserBase l_user = null;

        // Read before any lookup: a request that carries a ticket must never fall back to the
        // module's session manager, even if the ticket lookup finds no user.
        boolean l_requestHasTicket = TicketSessionManager.requestHasTicket( p_req );
        ServletContextConfigData l_config = ServletContextConfigData.getServletContextConfig( p_req );

        /*
         * The ticket session manager is consulted when tickets are enabled and the request is not marked to
         * bypass it. The module's session manager is only consulted if no user was found and the request
         * carries no ticket.
         */
        if ( Parameters.getTicketsEnabledFlag() )
        {
            String l_isBypassTkSessString = (String)p_req.getAttribute( BYPASS_TICKET_SESSION_PROPERTY_NAME );
            // A missing attribute or any value other than "true" means the ticket session manager
            // is consulted.
            if ( l_isBypassTkSessString == null
                    || !l_isBypassTkSessString.equalsIgnoreCase( BYPASS_TICKET_SESSION_TRUE_VALUE ) )
            {
                TicketSessionManager l_tm = InstanceManager.getTicketSessionManagerInstance();

                l_user = l_tm.getUserFromSession( p_sessionID, p_req );
            }
        }
        // With tickets disabled, l_user is still null here, so only the ticket check can stop the
        // fallback.
        if ( l_user == null && !l_requestHasTicket )
        {
            WebApplicationModule l_module = WebApplicationManager
                    .getWebApplicationModuleFromContextConfig( l_config );
            SessionManagerBase l_inst = InstanceManager.findSessionManagerInstance( l_module
                    .getSessionManager() );

            l_user = l_inst.getUserFromSession( p_sessionID, p_req );
        }

        if ( l_user != null )
        {
            if ( XSSLog.m_bBridelinSessionTrace )
                XSSLog.log( 26, "SessionManager:94",
                        "Found existing session for user " + l_user.getID() );
        }

        return l_user;
    }

    /**
     * Get sessionID from request.
     * 
     * @param p_req request from which to extract the sessionID
     * @return session ID associated with request
     * @throws WFSSecurityException
     */
    public static String getSessionID( HttpServletRequest p_req ) throws WFSSecurityException
    {
        String l_sessionID = null;

        try
        {
            ServletContextConfigData l_config = ServletContextConfigData
                    .getServletContextConfig( p_req );

            // we need to see if this is a request made with a ticket
            if ( Parameters.getTicketsEnabledFlag() )
            {
                String l_isBypassTkSessString = (String)p_req.getAttribute( BYPASS_TICKET_SESSION_PROPERTY_NAME );
                // Same bypass rule as in getUserFromSession.
                if ( l_isBypassTkSessString == null
                        || !l_isBypassTkSessString.equalsIgnoreCase( BYPASS_TICKET_SESSION_TRUE_VALUE ) )
                {
                    l_sessionID = InstanceManager.getTicketSessionManagerInstance().getSessionID( p_req );
                }
            }

            // A null from the ticket manager, whether it was bypassed or found nothing, falls
            // through to the module's session manager.
            if ( l_sessionID == null )
            {
                WebApplicationModule l_module = WebApplicationManager
                        .getWebApplicationModuleFromContextConfig( l_config );
                SessionManagerBase l_inst = InstanceManager.findSessionManagerInstance( l_module
                        .getSessionManager() );
                l_sessionID = l_inst.getSessionID( p_req );
            }

            return l_sessionID;
        }
        catch ( WFSSecurityException l_wse )
        {
            throw l_wse;
        }
        catch ( BridelinException l_xe )
        {
            throw new WFSSecurityException( "SessionManager:156", l_xe );
        }
    }

    /**
     * Gets <code>UserBase</code> associated with an object should only be accessed via HTTP
     * 
     * @param p_req <code>HttpServletRequest</code> associated with the HTTP request
     * @return user associated
     * @throws BridelinException if an authentication or database error occurs
     */
    public static UserBase getUserFromAuthentication( HttpServletRequest p_req ) throws BridelinException
    {
        UserBase l_user = null;

        try
        {
            ServletContextConfigData l_config = ServletContextConfigData
                    .getServletContextConfig( p_req );

            // Kept so that a ticket failure does not stop the normal authentication; it only
            // surfaces if that also yields no user.
            TicketAuthenticationException l_ticketAuthenticationException = null;

            if ( Parameters.getTicketsEnabledFlag() )
            {
                try
                {
                    l_user = InstanceManager.getTicketSessionManagerInstance().getUserFromAuthentication(
                            p_req );
                }
                catch ( TicketAuthenticationException e )
                {
                    // remembered and rethrown if no other authentication yields a user
                    l_ticketAuthenticationException = e;
                }
            }

            /*
             * No user from the ticket: try the session manager of the module named by the auth information.
             * If that fails as well and ticket authentication failed, the ticket error is rethrown.
             */
            if ( l_user == null )
            {
                UserAuthInfo l_auth = getAuthInfo( p_req );

                // The module is picked from the location in the auth info, not from the request's
                // context, so a login can target another application.
                WebApplicationModule l_module = WebApplicationManager.getWebApplicationModuleFromParameter(
                        l_auth.getLocation(), p_req );

                // Unless the context trusts other applications, auth info that names a different
                // module than the one being accessed is refused.
                if ( ( l_config != null ) && ( !ManagerCache.isConfigTrustOtherApplications( l_config ) ) )
                {
                    WebApplicationModule l_appModule = WebApplicationManager
                            .getWebApplicationModuleFromContextConfig( l_config );

                    if ( !l_module.equals( l_appModule ) )
                    {
                        throw new AuthenticationException( "SessionManager:196 - Untrusted application "
                                + "module: " + l_module.getName(), l_auth.getUserName() );
                    }
                }

                SessionManagerBase l_inst = InstanceManager.findSessionManagerInstance( l_module
                        .getSessionManager() );

                l_user = l_inst.getUserFromAuthentication( p_req );

                // A ticket failure that ends with no user is rethrown here; with a user from the
                // module it is dropped.
                if ( l_user == null && (l_ticketAuthenticationException != null) )
                {
                    throw l_ticketAuthenticationException;
                }
            }
        }
        catch ( BridelinException l_xe )
        {
            if ( XSSLog.m_bBridelinSessionTrace )
            {
                if ( l_xe instanceof AuthenticationException )
                {
                    XSSLog.log( 26, "SessionManager:147", new StringBuilder()
                            .append( "HTTP authentication failed" )
                            .append( " with reason " ).append( l_xe.getMessage() ).toString() );
                }
            }
            throw l_xe;
        }

        if ( XSSLog.m_bBridelinSessionTrace )
        {
            if ( l_user == null )
            {
                XSSLog.log( 26, "SessionManager:146",
                        "Attempted to authenticate HTTP user, but no auth info found" );
            }
            else
            {
                // This attribute is set only while session tracing is on, so nothing should rely
                // on it otherwise.
                p_req.setAttribute( "userAuthenticated", Boolean.TRUE );
                XSSLog.log( 26, "SessionManager:145",
                        "Authenticated HTTP request for user " + l_user.getPrincipalID() );
            }
        }

        return l_user;
    }

    /**
     * Create an HTTP session for a user and marks the request as having a session added
     * 
     * @param p_user user to create session for
     * @param p_req current HTTP request
     * @return sessionID
     * @throws BridelinException if a problem accessing sessions occurs
     */
    public static String createSession( UserBase p_user, HttpServletRequest p_req ) throws BridelinException
    {
        String l_sessionID = null;

        // The choice of manager follows the user, not the request: ticket users always get a
        // ticket session.
        if ( Ticket.isUsingTicket( p_user ) )
        {
            l_sessionID = InstanceManager.getTicketSessionManagerInstance().createSession( p_user, p_req );
        }
        else
        {
            ServletContextConfigData l_config = ServletContextConfigData.getServletContextConfig( p_req );
            WebApplicationModule l_module = WebApplicationManager
                    .getWebApplicationModuleFromContextConfig( l_config );
            SessionManagerBase l_inst = InstanceManager.findSessionManagerInstance( l_module
                    .getSessionManager() );

            l_sessionID = l_inst.createSession( p_user, p_req );
        }

        if ( XSSLog.m_bBridelinSessionTrace )
        {
            XSSLog.log( 26, "SessionManager:151", "Created new session "
                    + l_sessionID + " for user " + p_user.getPrincipalID() + "." );
        }

        // Set for both kinds of session, after the session exists.
        p_req.setAttribute( "sessionAdded", Boolean.TRUE );

        return l_sessionID;
    }

    /**
     * Create an HTTP session for a user, using the ticket session manager for ticket users and the default
     * session manager otherwise
     * 
     * @param p_user user to create session for
     * @return sessionID
     * @throws BridelinException if a problem accessing sessions occurs
     */
    public static String createSession( UserBase p_user ) throws BridelinException
    {
        String l_sessionID = null;

        if ( Ticket.isUsingTicket( p_user ) )
        {
            l_sessionID = InstanceManager.getTicketSessionManagerInstance().createSession( p_user );
        }
        else
        {
            // No request or context is given, so the default manager is used instead of a module's
            // own.
            l_sessionID = InstanceManager.getDefaultSessionManagerBaseInstance().createSession( p_user );
        }

        if ( XSSLog.m_bBridelinSessionTrace )
        {
            XSSLog.log( 26, "SessionManager:156", "Created new session "
                    + l_sessionID + " for user " + p_user.getPrincipalID() + "." );
        }

        return l_sessionID;
    }

    public static String createSession( UserBase p_user, ContextConfigData p_config ) throws BridelinException
    {
        String l_sessionID = null;

        // Ticket users go to the ticket manager, and the given config is then not used.
        if ( Ticket.isUsingTicket( p_user ) )
        {
            l_sessionID = InstanceManager.getTicketSessionManagerInstance().createSession( p_user );
        }
        else
        {
            WebApplicationModule l_module = WebApplicationManager
                    .getWebApplicationModuleFromContextConfig( p_config );
            SessionManagerBase l_inst = InstanceManager.findSessionManagerInstance( l_module
                    .getSessionManager() );

            l_sessionID = l_inst.createSession( p_user );
        }

        if ( XSSLog.m_bBridelinSessionTrace )
        {
            XSSLog.log( 26, "SessionManager:156", "Created new session "
                    + l_sessionID + " for user " + p_user.getPrincipalID() + "." );
        }

        return l_sessionID;
    }

    public static String findValidSession( UserBase p_user, ContextConfigData p_config )
            throws BridelinException
    {
        String l_sessionID = null;

        if ( Ticket.isUsingTicket( p_user ) )
        {
            l_sessionID = InstanceManager.getTicketSessionManagerInstance().findValidSession( p_user );
        }
        else
        {
            WebApplicationModule l_module = WebApplicationManager
                    .getWebApplicationModuleFromContextConfig( p_config );
            SessionManagerBase l_inst = InstanceManager.findSessionManagerInstance( l_module
                    .getSessionManager() );

            l_sessionID = l_inst.findValidSession( p_user );
        }

        return l_sessionID;
    }

    public static String findValidSession( UserBase p_user ) throws BridelinException
    {
        String l_sessionID = null;

        if ( Ticket.isUsingTicket( p_user ) )
        {
            l_sessionID = InstanceManager.getTicketSessionManagerInstance().findValidSession( p_user );
        }
        else
        {
            l_sessionID = InstanceManager.getDefaultSessionManagerBaseInstance().findValidSession( p_user );
        }

        return l_sessionID;
    }

    /**
     * Adds existing session to HTTP response
     * 
     * @param p_req Current HTTP request
     * @param p_res HTTP response to add session to
     * @param p_sessionID Session to add to response
     */
    public static void addSessionToResponse( HttpServletRequest p_req, HttpServletResponse p_res,
            String p_sessionID )
    {
        // Resolved from the context path; a failure is only logged so that the session is still
        // written by the default manager.
        ServletContextConfigData l_config = ServletContextConfigData
                .getServletContextConfig( p_req.getContextPath() );
        SessionManagerBase l_inst = null;

        try
        {
            WebApplicationModule l_module = WebApplicationManager
                    .getWebApplicationModuleFromContextConfig( l_config );
            l_inst = InstanceManager.findSessionManagerInstance( l_module.getSessionManager() );
        }
        catch ( BridelinException l_xe )
        {
            // only logged; the default session manager is used below
            XSSLog.logException( 28, "SessionManager:326", l_xe );
        }

        // Only a Boolean true counts; any other value or type leaves the module manager in charge.
        Object l_useTicketSessMgrObj = p_req.getAttribute( "XY_useTicketSessionMgrToModifySession" );
        boolean l_useTicketSessMgrBool = false;
        if ( l_useTicketSessMgrObj != null && l_useTicketSessMgrObj instanceof Boolean )
        {
            l_useTicketSessMgrBool = ( (Boolean)l_useTicketSessMgrObj ).booleanValue();
        }

        // The ticket manager is used only when tickets are enabled and the request asked for it.
        if ( Parameters.getTicketsEnabledFlag() && l_useTicketSessMgrBool )
        {
            InstanceManager.getTicketSessionManagerInstance()
                    .addSessionToResponse( p_req, p_res, p_sessionID );
        }
        else if ( l_inst != null )
        {
            l_inst.addSessionToResponse( p_req, p_res, p_sessionID );
        }
        else
        {
            /*
             * If we had a problem getting the proper module out of the context and the proper manager's
             * instance just go with a default session manager.
             */
            InstanceManager.getDefaultSessionManagerBaseInstance()
                    .addSessionToResponse( p_req, p_res, p_sessionID );
        }
    }

    /**
     * Delete session for current user
     * 
     * @param p_sessionID Session ID
     * @param p_req Current HTTP request
     * @throws BridelinException if a problem accessing sessions occurs
     */
    public static void deleteSession( String p_sessionID, HttpServletRequest p_req ) throws BridelinException
    {
        ServletContextConfigData l_config = ServletContextConfigData
                .getServletContextConfig( p_req.getContextPath() );
        WebApplicationModule l_module = WebApplicationManager
                .getWebApplicationModuleFromContextConfig( l_config );
        SessionManagerBase l_inst = InstanceManager
                .findSessionManagerInstance( l_module.getSessionManager() );

        // With tickets enabled the session is deleted from both managers, since getSessionID may
        // have returned an ID from either.
        if ( Parameters.getTicketsEnabledFlag() )
        {
            InstanceManager.getTicketSessionManagerInstance().deleteSession( p_sessionID, p_req );
        }

        // Runs even after a ticket delete, so the module's manager never keeps the session.
        l_inst.deleteSession( p_sessionID, p_req );

        if ( XSSLog.m_bBridelinSessionTrace )
        {
            XSSLog.log( 26, "SessionManager:186", "Deleted session "
                    + p_sessionID );
        }
    }

    /**
     * Get count of active sessions
     * 
     * @return Number of active sessions
     * @throws BridelinException
     */
    public static int getActiveSessionCount() throws BridelinException
    {
        // Counts only sessions of the default manager, not those of other modules or of tickets.
        return InstanceManager.getDefaultSessionManagerBaseInstance().getActiveSessionCount();
    }

    public static int getActiveSessionCount( ContextConfigData p_config ) throws BridelinException
    {
        WebApplicationModule l_module = WebApplicationManager
                .getWebApplicationModuleFromContextConfig( p_config );
        SessionManagerBase l_inst = InstanceManager.findSessionManagerInstance( l_module
                .getSessionManager() );

        return l_inst.getActiveSessionCount();
    }

    /**
     * Generate the http login response through the session manager of the module named by the request's auth
     * information, or of the context's module otherwise
     * 
     * @param p_context <code>BridelinServletContext</code> of the request
     * @return the response code produced by the session manager
     * @throws BridelinException
     */
    public static int generateHttpLoginResponse( BridelinServletContext p_context ) throws BridelinException
    {
        // get the web app module and session manager from our context
        ContextConfigData l_config = p_context.getContextConfigData();
        WebApplicationModule l_module = WebApplicationManager
                .getWebApplicationModuleFromContextConfig( l_config );

        UserAuthInfo l_auth = getAuthInfo( p_context.getHttpServletRequest() );

        WebApplicationModule l_authModule = WebApplicationManager.getWebApplicationModuleFromParameter( l_auth
                .getLocation(), p_context.getHttpServletRequest() );

        // we found a module by auth location info and it wasn't the same as the one we were accessing
        // so we forward the auth data to it
        if ( !l_authModule.equals( l_module ) )
            l_module = l_authModule;

        SessionManagerBase l_inst = InstanceManager.findSessionManagerInstance( l_module
                .getSessionManager() );

        return l_inst.generateHttpLoginResponse( p_context );
    }

    /**
     * Remove existing session from HTTP response
     * 
     * @param p_req Current HTTP request
     * @param p_res HTTP response to remove session from
     * @throws BridelinException
     */
    public static void removeSessionFromResponse( HttpServletRequest p_req, HttpServletResponse p_res )
            throws BridelinException
    {
        // Ticket session first, then the module's, so no session from either remains in the
        // response.
        if ( Parameters.getTicketsEnabledFlag() )
        {
            InstanceManager.getTicketSessionManagerInstance().removeSessionFromResponse( p_req, p_res );
        }

        ServletContextConfigData l_config = ServletContextConfigData
                .getServletContextConfig( p_req.getContextPath() );
        WebApplicationModule l_module = WebApplicationManager
                .getWebApplicationModuleFromContextConfig( l_config );
        SessionManagerBase l_inst = InstanceManager
                .findSessionManagerInstance( l_module.getSessionManager() );

        l_inst.removeSessionFromResponse( p_req, p_res );
    }

    /**
     * Returns the user identifier for the user associated with a given session ID.
     * 
     * @param p_sessionID The session ID of the user
     * @return The principal ID of the user associated with the given session ID
     * @throws WFSSecurityException If there was a database error
     */
    public static String getPrincipalIDFromSessionID( String p_sessionID ) throws WFSSecurityException
    {
        // Looks only in the default session manager; ticket and module sessions are not searched.
        return InstanceManager.getDefaultSessionManagerBaseInstance().getPrincipalIDFromSessionID(
                p_sessionID );
    }

    /**
     * Raises a user login event through the session manager of the request's web application module.
     * 
     * @param p_req Current HTTP request
     * @param p_authenticationSucceeded whether the authentication succeeded
     * @param p_user the user that logged in, may be null
     * @param p_username the user name used for the login
     * @throws WFSSecurityException if the user could not be found
     */
    public static void raiseUserLoginEvent( HttpServletRequest p_req, boolean p_authenticationSucceeded,
            UserBase p_user, String p_username ) throws WFSSecurityException
    {
        // find the XWAR we are using
        ServletContextConfigData l_config = ServletContextConfigData
                .getServletContextConfig( p_req.getContextPath() );
        SessionManagerBase l_inst = null;
        UserBase l_user = null;

        try
        {
            WebApplicationModule l_module = WebApplicationManager
                    .getWebApplicationModuleFromContextConfig( l_config );
            l_inst = InstanceManager.findSessionManagerInstance( l_module.getSessionManager() );
        }
        catch ( BridelinException l_xe )
        {
            // only logged; the default session manager is used below
            XSSLog.logException( 28, "SessionManager:434", l_xe );
        }

        try
        {
            // A null p_user with a failed lookup gives a NullPointerException in the message built
            // below.
            l_user = InternalUsersUtil.findUncachedVersionOfUser( p_user );
        }
        catch ( BridelinException l_xe )
        {
            throw new WFSSecurityException( "Error getting user: " + p_user.getPrincipalID(), l_xe );
        }

        // A null p_user is allowed and passes a null user on to the event.
        if ( p_user != null && l_user == null )
        {
            throw new WFSSecurityException( "Could not find user: " + p_user.getPrincipalID() );
        }

        // The login event is always raised, through the default manager if the module's could not
        // be resolved.
        if ( ( l_inst != null ) )
        {
            l_inst.raiseUserLoginEvent( p_req, p_authenticationSucceeded, l_user, p_username );
        }
        else
        {
            /*
             * If we had a problem getting the proper module out of the context and the proper manager's
             * instance just go with a default session manager.
             */
            InstanceManager.getDefaultSessionManagerBaseInstance().raiseUserLoginEvent( p_req,
                    p_authenticationSucceeded, l_user, p_username );
        }
    }

    /**
     * <p>
     * Marks the specified request as one that should not have its session handled by the ticket session manager.
     * This call sets the flag that is consulted by {@link #getUserFromSession(String, HttpServletRequest) } and {@link #getSessionID(HttpServletRequest) } .
     * </p>
     * 
     * @param p_req The request that needs to be dealt with
     * @param p_res The response associated with the request
     * @param p_removeFromResponse Set to <code>true</code> to also have the ticket session manager remove its
     *        session from the response.
     * @throws WFSSecurityException If there was an error getting the ticket session manager instance or
     *         adjusting the response.
     */
    public static void bypassTicketSessionForRequest( HttpServletRequest p_req, HttpServletResponse p_res,
            boolean p_removeFromResponse ) throws WFSSecurityException
    {
        // Only affects this request; the attribute is gone with it.
        p_req.setAttribute( BYPASS_TICKET_SESSION_PROPERTY_NAME, BYPASS_TICKET_SESSION_TRUE_VALUE );
        if ( p_removeFromResponse )
        {
            // only the ticket session manager's session is removed here
            InstanceManager.getTicketSessionManagerInstance().removeSessionFromResponse( p_req, p_res );
        }
    }

    /**
     * Pull the auth information out of the HttpServletRequest with the Bridelin httpAuthFilter
     * */
    protected static UserAuthInfo getAuthInfo( HttpServletRequest p_req ) throws BridelinException
    {
        // Header auth comes first; a malformed header is treated like a missing one.
        try
        {
            UserAuthInfo l_auth = m_httpAuthenticator.getAuthInfo( p_req );
            if ( l_auth != null )
            {
                return l_auth;
            }
        }
        catch ( BadRequestException l_bre )
        {
            // fall back to the request parameters below
        }

        // No valid Authorization header found so check the request parameters
        ServletContextConfigData l_config = ServletContextConfigData
                .getServletContextConfig( p_req.getContextPath() );

        String l_userName = ServletUtil.getStringParameter( p_req, ManagerCache
                .getConfigUserNameParamNameFrom( l_config ), null );
        String l_location = ServletUtil.getStringParameter( p_req, ManagerCache
                .getConfigLocationParamName( l_config ), null );

        // No password is taken from parameters; the name and location may both be null when the
        // parameters are absent.
        return UserAuthInfo.getUserNameAuthInfo( l_userName, null, l_location );
    }

    /**
     * Shared by all requests through getAuthInfo.
     */
    private static HttpAuthenticator m_httpAuthenticator = new HttpAuthenticator();

    // Class initializer
    //
    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/SessionManager.java#74 $" );
    }

    /**
     * The class constructor is declared private so that the class cannot be derived from.
     */
    private SessionManager()
    {
    }
}
