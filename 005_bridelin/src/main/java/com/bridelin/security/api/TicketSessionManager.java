package com.bridelin.security.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.ManagerCache;
import com.bridelin.security.SessionTimeoutCacheThread;
import com.bridelin.security.api.sql.SessionManagerBaseSql;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.webApplication.ServletContextConfigData;
import com.bridelin.util.WebdavUtil;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.util.api.UserAuthInfo;
import com.bridelin.webdav.api.BadRequestException;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This public API for Tickets to get a user from a request
 */
public class TicketSessionManager extends SessionManagerBase
{
	//Pattern used to determine a request contains cookie credentials
	private static final Pattern COOKIE_HEADER = Pattern.compile("^cookie:\\s*", Pattern.CASE_INSENSITIVE);
	//Pattern to split cookie lines into tokens
	private static final Pattern COOKIE_TOKEN = Pattern.compile("\\s*(.+?)\\s*=\\s*([^;]+)\\s*;?");

	/**
	 * Returns true if the request has found credentials for ticket. This does not do any validation, only a null string
	 * matching for the ticket credentials.
	 */
	public static boolean requestHasTicket(HttpServletRequest p_req)
	{
		return findTicketKeyInRequest(p_req) != null;
	}

	public String getSessionID(HttpServletRequest p_req) throws WFSSecurityException
	{
		// The request parameter takes precedence over the per-virtual-server cookie. Returns null
		// if neither is present.
		return ServletUtil.getStringParameter(p_req, TICKET_SESSIONID_PARAM, ServletUtil.getCookie(p_req, getSessionIDCookieName(p_req),null));
	}

	public UserBase getUserFromSession(String p_sessionID, HttpServletRequest p_req)
		throws BridelinException
	{
		//Try to recreate the ticket from the Session ID
		Ticket l_principal = null;
		// "-1" marks a cleared session, and removeSessionFromResponse writes that value.
		if(p_sessionID != null && !p_sessionID.equals(TICKET_INVALID_SESSION_ID) && !p_sessionID.equals(""))
		{
			// grab the bridelin servlet context
			String l_contextPath = p_req.getContextPath();
			ServletContextConfigData l_config = ServletContextConfigData.getServletContextConfig(l_contextPath);
			l_principal = getTicketFromSession(p_sessionID, l_config);
		}

		if(l_principal != null)
		{
			long l_idleTimeout = Parameters.getSessionIdleTimeoutSeconds();
			// A timeout of 0 or less turns idle tracking off. For example, 1800 seconds moves the
			// deadline to now plus 1,800,000 ms.
			if (l_idleTimeout > 0)
				SessionTimeoutCacheThread.updateIdleTimeout(p_sessionID, System.currentTimeMillis() + (l_idleTimeout*1000));

			//If the request has a different ticket key you can't reuse the session
			if(requestHasTicket(p_req))
			{
				String l_requestKey = findTicketKeyInRequest(p_req);
				String l_sessionKey = l_principal.getTicketKey();
				if(!l_requestKey.equals(l_sessionKey))
				{
					return null;
				}
			}
			UserBase l_user = l_principal.useTicket();
			return l_user;
		} //end if(l_principal != null)
		return null;
	}

	public UserBase getUserFromAuthentication(HttpServletRequest p_req)
		throws TicketAuthenticationException, WFSSecurityException, BadRequestException
	{
		//Check that this request carries a ticket key to authenticate
		String l_ticketKey = findTicketKeyInRequest(p_req);
		// Returns null when the request carries no ticket key at all.
		if (l_ticketKey != null)
		{
			try
			{
				String l_contextPath = p_req.getContextPath();
				ServletContextConfigData l_config = ServletContextConfigData.getServletContextConfig(l_contextPath);
				int l_principalImplID = ManagerCache.getPrincipalImplID(l_config);
				Ticket l_ticket = Ticket.findByTicketKey(l_ticketKey, l_principalImplID);
				if(l_ticket == null)
				{
				    throw new TicketAuthenticationException("TicketManager:95 Bad Ticket Key Found "+l_ticketKey);
				}

				String l_passwordSet = l_ticket.getPassword();
				//null passwords mean the ticket needs no password, treat it like we sent the correct one
				if(l_passwordSet != null && !l_passwordSet.equals(""))
				{
					//Determine if there is a password.
					String l_sentPassword = findPasswordInRequest(p_req);
					// With no password in the attribute or parameters, the Authorization header or
					// a session cookie must vouch for the request.
					if ( l_sentPassword == null || l_sentPassword.equals("") )
					{
						validateViaAuthHeader(p_req, l_ticket);
					}
					else
					{
						// Compares without stopping at the first differing byte.
						if(!passwordsMatch(l_sentPassword, l_passwordSet))
						{
							throw new TicketAuthenticationException("TicketManager:90 Invalid Password sent with Ticket.", l_ticket);
						}
					}
				}
				if (XSSLog.m_bBridelinSessionTrace)
					XSSLog.log(26, "SessionManagerBase:750", "Successfully logged in with ticket ID "+l_ticket.getID());
				UserBase l_user = l_ticket.useTicket();
				return l_user;
			}
			catch (BridelinException l_xe)
			{
				// Keeps the declared exception types and wraps the rest.
				if (l_xe instanceof WFSSecurityException)
					throw (WFSSecurityException) l_xe;
				else if (l_xe instanceof TicketAuthenticationException)
					throw (TicketAuthenticationException) l_xe;
				else
					throw new WFSSecurityException("TicketManager:100", l_xe);
			}
		}
		return null;
	}

	public void addSessionToResponse(HttpServletRequest p_req, HttpServletResponse p_res, String p_sessionID)
	{
		if(p_sessionID != null) {
			// don't add the cookie if it already exists in the request's cookie map as is.
			// Nothing has changed; the cookie does not need to be added to the response.
			String l_cookieName = getSessionIDCookieName(p_req);
			String l_currentSID = ServletUtil.getCookie(p_req,l_cookieName,TICKET_INVALID_SESSION_ID);
			// A missing cookie reads as "-1", so a real session ID is always added.
			if(!p_sessionID.equals(l_currentSID)) {
				Cookie l_sessionCookie = new Cookie(l_cookieName, p_sessionID);
				l_sessionCookie.setPath("/");

				// -1 makes a browser-session cookie. When persistence is on, the cookie lasts the
				// session timeout in seconds.
				int l_maxAge = -1;
				if( Parameters.isMakeSessionCookiesPersistent() ) {
					l_maxAge = Parameters.getSessionTimeoutSeconds();
				}
				l_sessionCookie.setMaxAge( l_maxAge );

				// set this cookie to secure if we're on an SSL connection
				l_sessionCookie.setSecure( "https".equals( WebdavUtil.getScheme(p_req) ) );

				ServletUtil.addCookie( p_res, l_sessionCookie );
			}
		}
	}

	public void removeSessionFromResponse(HttpServletRequest p_req, HttpServletResponse p_res)
	{
		// Max age 0 tells the client to delete the cookie. The value "-1" is the invalid-session
		// marker.
		Cookie l_sessionCookie = new Cookie( getSessionIDCookieName( p_req ), TICKET_INVALID_SESSION_ID );
		l_sessionCookie.setPath( "/" );
		l_sessionCookie.setMaxAge( 0 );
		ServletUtil.addCookie( p_res, l_sessionCookie );
	}

//// Private Utility Methods

	private static boolean passwordsMatch(String p_sent, String p_expected)
	{
		Charset l_utf8 = Charset.forName("UTF-8");
		return MessageDigest.isEqual(p_sent.getBytes(l_utf8), p_expected.getBytes(l_utf8));
	}

	/**
	 * Search order is the last path segment, then the "ticket" parameter, then "XY_ticket", then
	 * the request attribute. Only a key from the path has its "t_" stripped.
	 */
	private static String findTicketKeyInRequest(HttpServletRequest p_req)
	{
		String l_uri = p_req.getRequestURI();
		String l_ticketKey = null;
		boolean l_found = false;

		if (l_uri != null)
		{
			// "/app/_xy-t_abc/" becomes "/_xy-t_abc". This splits into "/_xy" and "t_abc", which
			// yields "abc".
			if (l_uri.endsWith("/"))
				l_uri = l_uri.substring(0, l_uri.length()-1);

			int l_lastSlash = l_uri.lastIndexOf("/");
			// When the only slash is at index 0, the whole URI is kept as the segment.
			if (l_lastSlash > 0)
				l_uri = l_uri.substring(l_lastSlash, l_uri.length());

			// The last path segment starts with "/_xy-" and has a "-" separated token starting with "t_"
			if(l_uri.startsWith("/_xy-"))
			{
				StringTokenizer l_strTok = new StringTokenizer(l_uri, "-");
				// The first token with the prefix wins.
				while(!l_found && l_strTok.hasMoreTokens())
				{
					String l_thisToken = l_strTok.nextToken();
					if(Ticket.isTicketKey(l_thisToken))
					{
						l_ticketKey = l_thisToken.substring(2);
						l_found = true;
					}
				}
			}
		}
		if( l_ticketKey == null )
		{
			l_ticketKey = ServletUtil.getStringParameter( p_req, "ticket",
				ServletUtil.getStringParameter( p_req, "XY_ticket", null ) );
		}
		if(l_ticketKey == null)
		{
			// not found so look for the attribute: Bridelin.Ticket.TicketKey
			l_ticketKey = (String)p_req.getAttribute(Ticket.TICKET_KEY_PROPERTY_NAME);
		}

		return l_ticketKey;
	}

	private static String findPasswordInRequest(HttpServletRequest p_req)
	{
		ServletContextConfigData l_config = ServletContextConfigData.getServletContextConfig(p_req);
		// The request attribute takes precedence over the "password" parameter, which takes
		// precedence over the configured parameter name.
		String l_password = (String)p_req.getAttribute(Ticket.TICKET_PASSWORD_PROPERTY_NAME);
		if(l_password == null) {
			l_password = ServletUtil.getStringParameter(p_req, "password",
				ServletUtil.getStringParameter(p_req, ManagerCache.getConfigPasswordParamName(l_config), null));
		}
		return l_password;
	}

	/**
	 * Returns null when no row matches or the ticket has expired. Columns: 1 ticket internal ID, 2
	 * owner internal ID, 3 display name, 4 key, 5 password, 6 expiration.
	 */
	private Ticket getTicketFromSession(String p_sessionID, ServletContextConfigData p_appModule) throws WFSSecurityException, BridelinException
	{
		JDBCConnection l_dbcon = null;
		JDBCResultSetWrapper l_rset = null;
		Ticket l_ticket = null;
		try
		{
		try
		{

			l_dbcon = JDBCConnectionPool.borrowBaseConnection();
			try
			{
				SessionManagerBaseSql l_sessionFactorySql = (SessionManagerBaseSql) l_dbcon.sqlClassLookup(m_className);

				l_rset = l_sessionFactorySql.findTicketBySession(l_dbcon, p_sessionID);

				if (l_rset.next()) {

					Timestamp l_expiration = l_rset.getTimestamp(6);

					// A null expiration never expires. Otherwise it is compared with the current
					// GMT time.
					if ( l_expiration != null && l_expiration.before( ServletUtil.getGMT() ) )
					{ // Ticket is expired
						return null;
					}

					// that grouping table keeps only the internal IDs - have to get the other needed pieces from the cache
					int l_principalImplID = ManagerCache.getPrincipalImplID(p_appModule);
					// The ticket's own ID is resolved against the core manager, and the owner's ID
					// against the application's manager.
					int l_ticketPrincipalImplID = ManagerCache.getPrincipalImplID(PrincipalManager.getBridelinCorePrincipalManagerImpl().getPrincipalImplClassName());
					String l_principalID =  PrincipalIDCache.getPrincipalID("BRIDELIN_POOL",
						l_rset.getInt(1),
						l_ticketPrincipalImplID,
						l_dbcon).getPrincipalID();
					String l_ownerPrincipalID = PrincipalIDCache.getPrincipalID("BRIDELIN_POOL",
						l_rset.getInt(2),
						l_principalImplID,
						l_dbcon).getPrincipalID();
					String l_displayName = l_rset.getString(3);
					String l_groupKey = l_rset.getString(4);
					String l_password = l_rset.getString(5);

					UserBase l_owner = new UserBase(l_ownerPrincipalID);
					// The display name also serves as the ID.
					l_ticket = new Ticket(l_principalID, l_displayName, l_owner, l_displayName, l_password, l_groupKey, l_expiration);
				}// end if (l_rset.next())
			}
			finally
			{
				// The result set is closed before the connection goes back to the pool.
				if(l_rset != null) l_rset.close();
			}
		}
		finally
		{
			if (l_dbcon != null) JDBCConnectionPool.returnConnection(l_dbcon);
		}
	    	}
	    	catch(InternalException l_ie)
	    	{
			// Only InternalException is wrapped. Other failures propagate as they are.
			throw new WFSSecurityException("TicketManager:210 - could not find Ticket session", l_ie );
	    	}

		return l_ticket;
	}

	private void validateViaAuthHeader(HttpServletRequest p_req, Ticket p_ticket) throws BridelinException
	{
		// basic auth-schemes:
		//		1) password sent in the Authorization header
		//		2) password sent in an attribute or parameter of the request
		//  		3) password sent in a HTTP cookie
		// therefore first ask if the authorization header is valid
		//

		try
		{
			// The Authorization header is tried first. Its failure is kept and rethrown if no
			// cookie fallback succeeds.
			m_httpAuthenticator.validateTicket( p_req, p_ticket);
		}
		catch (TicketAuthenticationException l_ex)
		{
			// Then check HTTP cookies
			UserAuthInfo l_auth = m_httpAuthenticator.getAuthInfo( p_req );
			String l_password = null;
			// if there's no authentication information at all on the request, rethrow l_ex.
			if (l_auth == null)
				throw l_ex;
			else
				l_password = l_auth.getPassword();
			if (l_password == null)
				throw l_ex;

			// check for cookie auth info
			Matcher l_headerMatch = COOKIE_HEADER.matcher(l_password);
			if(l_headerMatch.find())
			{
				// Look for our session token in the cookie string
				l_password = l_password.substring(l_headerMatch.end());
				String l_sessionTokenName = getSessionIDCookieName(p_req);
				// In "a=1; BridelinTicketSessionID42=xyz", group 1 is the cookie name and group 2
				// is "xyz".
				Matcher l_cookieToken = COOKIE_TOKEN.matcher(l_password);
				while (l_cookieToken.find())
				{
					String l_name = l_cookieToken.group(1);
					if(l_sessionTokenName.equals(l_name))
					{
						// If we agree on a user from the token, we are happy. Otherwise throw a TAE
						if(getUserFromSession(l_cookieToken.group(2), p_req) == null)
						{
							throw l_ex;
						}
						// we're validated
						return;
					}
				}
			}
			// if we didn't use cookie authentication and didn't return, the ticket is not validated
			throw l_ex;
		}
	}

	private String getSessionIDCookieName(HttpServletRequest p_req)
	{
		VirtualServer l_vs = NetworkAddress.findVirtualServer( p_req );
		// The name differs per virtual server; a hash of 42 gives "BridelinTicketSessionID42".
		return "BridelinTicketSessionID" + l_vs.hashCode();
	}

	private static final String TICKET_INVALID_SESSION_ID = "-1";

	private static final String TICKET_SESSIONID_PARAM = "XY_ticket_essionid";

	private static String m_className = "com.bridelin.security.api.SessionManagerBase";

    static {
	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/releases/7.2.134/wfs/src/com/bridelin/security/api/TicketSessionManager.java#1 $");
    }
}
