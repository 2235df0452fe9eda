package com.bridelin.security;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.DirectoryEntry;
import com.bridelin.security.api.AuthenticationException;
import com.bridelin.security.api.AuthenticationVetoException;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.SessionManager;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.TicketAuthenticationException;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinCorePrincipalManager;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.util.XSSLog;
import com.bridelin.webdav.NoSuchVirtualServerException;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  <p>This class implements the basic Bridelin request/response context.  Note
 *  that this is not a "java.servlet.ServletContext", it is a Bridelin context
 *  which will allow the action objects to use Bridelin objects.
 *  
 *  <p>See the Javadoc for the BridelinServletContext API that this class
 *  implements for more information
 *
 *  @see com.bridelin.security.api.BridelinServletContext
 */
public class BridelinServletContextImpl extends ContextImpl implements BridelinServletContext
{

	/**
	 * Builds the per-request context and authenticates it at once, so by the time the constructor
	 * returns the context user, session ID and auth-failure state are all fixed for this request.
	 */
	public BridelinServletContextImpl(HttpServletRequest p_req, HttpServletResponse p_res, Properties p_prop)
	throws StorageServerException, InvalidRequestException
	{
		// The properties must be stored before setSessionUser runs, because that method reads the
		// ticket key and password from getProperties() and writes the login flag back.
		super(p_prop);

		m_req = p_req;
		m_res = p_res;

		// Authentication runs before the virtual server lookup, so a request for an unknown
		// virtual server can still have created a session and written it to the response before
		// the exception below is thrown.
		setSessionUser(p_req, p_res);

		m_server = NetworkAddress.findVirtualServer(p_req);
		if (m_server == null)
		{
			throw new NoSuchVirtualServerException("BridelinServletContextImpl:69",
			    this);
		}

		String l_contextPath = m_req.getContextPath();
		// The config is looked up by the request's context path; when none is registered, the
		// config inherited from the parent is left unchanged.
		ServletContextConfigData l_config = ServletContextConfigData.getServletContextConfig(l_contextPath);
		if (l_config!=null)
		{
			setContextConfigData(l_config);
		}
	} // constructor

	/**
	 *  Get the HttpServletRequest for this context.
	 *
	 *  @return  the request
	 */
	@Override
    public HttpServletRequest getHttpServletRequest()
	{
		return m_req;
	} // getHttpServletRequest

	/**
	 *  Get the HttpServletResponse for this context.
	 *
	 *  @return  the response
	 */
	@Override
    public HttpServletResponse getHttpServletResponse()
	{
		return m_res;
	} // getHttpServletResponse
    
    @Override
    public VirtualServer getVirtualServer()
    {
        return m_server;
    } // getVirtualServer

	/**
	 *  Checks whether or not the context's user can unlock the given
	 *  file system entry.  If the entry has no existing locks this
	 *  returns true; otherwise it returns whether the user owns a lock.
	 *  A user who cannot unlock the
	 *  entry may not be able to create, delete, or move that entry
	 *  if another user has locked it.
	 *
	 *  @param p_entry  the file system entry to check
	 *
	 *  @return  true if the user can unlock this file system
	 *           entry, false if not
	 *
	 *  @exception  BridelinException  an error occurred accessing the
	 *                               storage server
	 */
	@Override
    public boolean canUnlock(FileSystemEntry p_entry) throws BridelinException
	{
		// An unlocked entry can always be unlocked; the cast below assumes every locked entry
		// passed in is a DirectoryEntry, otherwise a ClassCastException results.
		if(p_entry.hasExistingLocks())
		{
			return doesUserOwnALock((DirectoryEntry) p_entry);
		}
		else
		{
			return true;
		} // if
	} // canUnlock

	/**
	 *  Gets if the conditions for this request are valid.  This
	 *  always returns true.
	 *
	 *  @param p_entry  the file system entry to check
     *
	 *  @return  true
	 *
	 *  @exception  com.bridelin.storageServer.api.InvalidRequestException  if one of the parameters is an
	 *      invalid value
	 *  @exception  com.bridelin.storageServer.api.StorageServerException  an error occurred accessing the
	 *      storage server
	 */
	@Override
    public boolean areConditionsValid(FileSystemEntry p_entry) throws StorageServerException,
	    InvalidRequestException
	{
		return true;
	} // areConditionsValid

	/**
	 *  Returns whether authentication failed on this context.  This
	 *  can be checked by action objects in order to return
	 *  authentication failure responses (e.g. a 401 or 407 for HTTP).
	 *
	 *  @return  true if authentication failed
	 */
	@Override
    public boolean getAuthFailed()
	{
		return m_authFailed;
	} // getAuthFailed

	/**
	 *  Sets whether authentication failed on this context.
	 *
	 *  @param p_authFailed  new value for the authentication failure status
	 */
	@Override
    public void setAuthFailed(boolean p_authFailed)
	{
		m_authFailed = p_authFailed;
	} // setAuthFailed

	/**
	 *  Returns the authentication exception that was caught by
	 *  this context (if applicable).  This can be checked by
	 *  differen actions in order to return different types of
	 *  authentication failure responses (e.g. a different response
	 *  for an authentication veto versus a simple bad password).
	 *
	 *  This will be null if no authentication exception was caught.
	 *
	 *  @return  the authentication exception caught or null if no
	 *           exception was caught
	 *  @see  #getAuthFailed
	 */
	@Override
    public AuthenticationException getAuthenticationException()
	{
		return m_authException;
	} // getAuthenticationException

	/**
	 *  Gets the session ID that was associated with this request or
	 *  the session ID that was created for this request.
	 *
	 *  @return  the session ID for the request
	 */
	@Override
    public String getSessionID()
	{
		return m_sessionID;
	} // getSessionID
	
	/**
	 *  Convenience method to return the protocol, server name, and port for this request
	 * 
	 * @return baseResourceURL
	 */
	@Override
    public String getBaseResourceURL()
    {
        HttpServletRequest l_req = getHttpServletRequest();        
        String l_protocol = l_req.getScheme();
        String l_host = l_req.getServerName();
        int l_port = l_req.getServerPort();
        StringBuffer l_strBuf = new StringBuffer(l_protocol + "://" +l_host);
        if(l_port>-1 && l_port!=80)
        {            
            l_strBuf.append(":");
            l_strBuf.append(l_port);
        }
        return l_strBuf.toString();
    }

	protected boolean m_baseOnPrincipalID = false;

	private HttpServletRequest m_req;
	private HttpServletResponse m_res;
    private VirtualServer m_server;
	private boolean m_authFailed;
	private AuthenticationException m_authException;
	private String m_sessionID;

	private void setSessionUser(HttpServletRequest p_req, HttpServletResponse p_res)
	throws StorageServerException, InvalidRequestException
	{
		UserBase l_user = null;
		// Reset so the constructor never reports a failure left from an earlier state; it becomes
		// true only in the AuthenticationException handler.
		m_authFailed = false; //clear this flag before authenticating
		boolean l_removeSession = false;

		// Pass any ticket key and password from the context properties on
		// to the request so that ticket authentication can use them.
		Properties l_props = getProperties();
		String l_ticketKey = (String)l_props.get("Bridelin.Ticket.TicketKey");
		String l_ticketPassword = (String)l_props.get("Bridelin.Ticket.Password");
		// Only non-null values are copied, so an attribute already on the request is never
		// overwritten with null.
		if(l_ticketKey!=null)
		{
			p_req.setAttribute("Bridelin.Ticket.TicketKey",l_ticketKey);
		} // if
		if(l_ticketPassword!=null)
		{
			p_req.setAttribute("Bridelin.Ticket.Password",l_ticketPassword);
		} // if

		try
		{
			m_sessionID = SessionManager.getSessionID(p_req);
			if(m_sessionID!=null)
			{
				//Bound variables from session..
				l_user = SessionManager.getUserFromSession(m_sessionID, p_req);
				// A session ID with no user behind it is treated as stale: it is dropped and
				// authentication is tried again from the request credentials.
				if(l_user!=null)
				{
					if(XSSLog.m_bBridelinSessionTrace)
					{
						XSSLog.log(26, "BridelinServletContextImpl:232",
						    "User is " + l_user + ", principalID "
						    + l_user.getPrincipalID());
					} // if
				}
				else //no user found for this session id
				{
					// Mark the request so that later code knows the session
					// was removed.
					p_req.setAttribute("sessionRemoved", Boolean.TRUE);
					
					if(XSSLog.m_bBridelinSessionTrace)
					{
						XSSLog.log(26, "BridelinServletContextImpl:215", "Session not found " + m_sessionID);
					} // if
					// Together with the null ID, this tells the response step to clear the stale
					// session unless a new login below replaces it.
					l_removeSession = true;
					m_sessionID = null;
				} // if
			} // if
			//at this point, either we have no session in the request (no m_sessionID found)
			//or that session had no user (and we got a null returned)

			if(l_user==null)
			{
				try
				{
					l_user = SessionManager.getUserFromAuthentication(p_req);

					if(l_user!=null)
					{
						// The login event is raised before the session exists; the new session ID
						// then replaces any stale one, so the response step adds it instead of
						// removing.
						SessionManager.raiseUserLoginEvent(p_req, true, l_user, l_user.getID());

						m_sessionID = SessionManager.createSession(l_user, p_req);
						// Mark the user as logged in with credentials.
						l_props.put("Bridelin.LoggedInWithCredentials", "true");
						// Set the value into the contextImpl.
						setProperties(l_props);
					}
					else
					{
						// Value is false (no session)
						l_props.put("Bridelin.LoggedInWithCredentials", "false");
						setProperties(l_props);
					}
				}
				catch (AuthenticationException l_ae)
				{
					//raise failed login
					SessionManager.raiseUserLoginEvent(p_req, false, null, l_ae.getUserID());

					// Remember the failure so callers can respond to it.
					m_authException = l_ae;
					// A failed login does not abort the request; the context continues as the
					// unauthenticated principal, and callers must check getAuthFailed to send a
					// challenge.
					setAuthFailed(true);
					if(XSSLog.m_bBridelinUserTrace)
					{
						String l_msg = null;
						if(l_ae instanceof StaleNonceAuthenticationException)
						{
							l_msg = "Digest login failure due to expired "
							    + "nonce.  Rechallenging.";
						}
						else if(l_ae instanceof TicketAuthenticationException)
						{
							l_msg = "Bad Password for Ticket.";
						}
						else if(l_ae instanceof AuthenticationVetoException)
						{
							l_msg = "Login failure (vetoed)\n";
						}
						else
						{
							l_msg = "Login failure (bad password)\n";
						} // if
						XSSLog.logException(23,
						    "BridelinServletContextImpl:252", l_msg, l_ae);
					} // if
				} // catch(com...AuthenticationException)
			}

			// Fall back to the unauthenticated principal if no user was found.
			BridelinCorePrincipalManager l_xyCoreInstance = PrincipalManager.getBridelinCorePrincipalManagerImpl();
			// The context user is never left null: with no session user and no credentials it
			// falls back to the unauthenticated principal.
			setUser(l_user==null?l_xyCoreInstance.getUnauthenticatedPrincipal():l_user);
			//Prep the request for a use of the TicketSessionManager if needed
			p_req.setAttribute("XY_useTicketSessionMgrToModifySession",
					Boolean.valueOf(Ticket.isUsingTicket(getContextUser())));

			//update the session in the response
			if(l_removeSession && m_sessionID==null)
			{
				SessionManager.removeSessionFromResponse(p_req,p_res);
			}
			else
			{
				SessionManager.addSessionToResponse(p_req,p_res,m_sessionID);
			} // if
		} // try
		catch (BridelinException l_pie)
		{
			if(XSSLog.m_bBridelinUserTrace)
			{
				XSSLog.logException(23, "BridelinServletContextImpl:253",
				    "Error authenticating user"
				    + " or establishing session. Returning invalid request to"
				    + " client",
				    l_pie);
			} // if
			// Every BridelinException from session or principal handling surfaces as
			// InvalidRequestException, with the original kept as the cause.
			throw new InvalidRequestException(
			    "BridelinServletContextImpl:89 - " + l_pie.getMessage(), l_pie,
			    this);
		} // catch(BridelinException)
	} // setSessionUser

	static
	{
		ClassVersionCache
		    .addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/BridelinServletContextImpl.java#80 $");
	} // static init
} // class BridelinServletContextImpl
