package com.bridelin.util.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.TicketAuthenticationException;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.webdav.api.BadRequestException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class/wrapper handles determination of the type of security for the current session   
 * and calls the appropriate security method.
 */
public class HttpAuthenticator
{
    static
    {
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/api/HttpAuthenticator.java#6 $" );
    }

    /**
     * Set the WWW-Authenticate header and a 401 error code.
     */
    public int addAuthenticateHeader( BridelinServletContext p_context ) throws BridelinException
    {
        // The response is fetched before the headers are added, and it receives the 401 status
        // below.
        HttpServletResponse l_res = p_context.getHttpServletResponse();

        // Which type does the server support?
        String l_authenticationType = Parameters.getAuthenticationType();

        // Add both to the WWW-Authenticate header as this allows the browser to select
        // which method it can support.
        if( l_authenticationType.equalsIgnoreCase( "Basic" ) )
        {
            // A Basic challenge is offered only when the configured type is Basic. A Digest
            // challenge is always added, so clients can choose.
            m_basicAuth.addAuthenticateHeader( p_context );
        }
        // This runs for every configured type, so Digest is always accepted alongside Basic.
        m_digestAuth.addAuthenticateHeader( p_context );

        // If this method is being called, we know that a successful login has not been made
        l_res.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
        return HttpServletResponse.SC_UNAUTHORIZED;
    }

    /**
     * Retrieve and return the {@link UserAuthInfo} from the request. The information
     * returned depends on the HTTP authentication method file server is configured to accept.
     *
     * @param p_req the {@link HttpServletRequest} to retrieve the authentication
     *        information from.
     *
     * @return the user information, or null if the request has no authorization header.
     */
    public UserAuthInfo getAuthInfo( HttpServletRequest p_req ) throws BridelinException
    {
        String l_header = p_req.getHeader( "Authorization" );

        if( l_header == null )
        {
            // Only a missing header returns null. A header that is present but unrecognised throws
            // below.
            return null;
        }

        Matcher l_match = AUTH_HEADER.matcher( l_header );
        if( l_match.matches() )
        {
            String l_type = l_match.group( 1 );
            // Which type does the server support?
            String l_authenticationType = Parameters.getAuthenticationType();
            // A Basic header is honoured only when the server is configured for Basic. Otherwise
            // it falls through to the BadRequestException.
            if( l_type.equalsIgnoreCase( "Basic" ) && l_authenticationType.equalsIgnoreCase( "Basic" ) )
            {
                return m_basicAuth.getAuthInfo( p_req );
            }
            else if( l_type.equalsIgnoreCase( "Digest" ) )
            {
                // Digest is accepted whatever the configured authentication type is.
                return m_digestAuth.getAuthInfo( p_req );
            }
        }

        // We got an invalid or malformed authorization header.
        throw new com.bridelin.webdav.api.BadRequestException( "HttpAuthenticator:64 - Invalid authorization header." );
    }

    /**
     * Get the User from the request using the authentication type (basic or digest) which has been
     * determined to be supported by both server and client.
     *
     * @param p_req the {@link HttpServletRequest} to retrieve the authentication
     *        information from.
     *
     * @return the user information.
     */
    public UserBase getUser( HttpServletRequest p_req ) throws BridelinException
    {
        String l_header = p_req.getHeader( "Authorization" );

        if( l_header == null )
        {
            // A missing header becomes an empty string, which cannot match AUTH_HEADER and
            // therefore reaches the exception below.
            l_header = "";
        }
        Matcher l_match = AUTH_HEADER.matcher( l_header );

        if( l_match.matches() )
        {
            String l_type = l_match.group(1);
            // Which type does the server support?
            String l_authenticationType = Parameters.getAuthenticationType();
            // Same selection rule as getAuthInfo: Basic only if configured, Digest always.
            if( l_type.equalsIgnoreCase( "Basic" ) && l_authenticationType.equalsIgnoreCase( "Basic" ) )
            {
                return m_basicAuth.getUser( p_req );
            }
            else if( l_type.equalsIgnoreCase( "Digest" ) )
            {
                return m_digestAuth.getUser( p_req );
            }
        }

        // We got an invalid or malformed authorization header.
        throw new com.bridelin.webdav.api.BadRequestException( "HttpAuthenticator:85 - Invalid authorization header." );
    }

    /**
     * Validate the request and its credentials match the Ticket passed in.
     * 
     * @param p_req The {@link HttpServletRequest} to validate.
     * @param p_ticket The {@link Ticket} to compare with.
     */
    public void validateTicket( HttpServletRequest p_req, Ticket p_ticket ) throws BridelinException
    {
        String l_header = p_req.getHeader( "Authorization" );

        if( l_header == null )
        {
            l_header = "";
        }
        Matcher l_match = AUTH_HEADER.matcher( l_header );

        if( l_match.matches() )
        {
            String l_type = l_match.group(1);
            // Which type does the server support?
            String l_authenticationType = Parameters.getAuthenticationType();
            // Same selection rule as getAuthInfo. Each branch returns, so only an unmatched or
            // rejected header reaches the throw.
            if( l_type.equalsIgnoreCase( "Basic" ) && l_authenticationType.equalsIgnoreCase( "Basic" ) )
            {
                m_basicAuth.validateTicket( p_req, p_ticket );
                return;
            }
            else if( l_type.equalsIgnoreCase( "Digest" ) )
            {
                m_digestAuth.validateTicket( p_req, p_ticket );
                return;
            }
        }

        // The header itself may carry credentials, so it is not part of the message
        throw new TicketAuthenticationException( "HttpAuthenticator:107 - Invalid authorization header.", p_ticket );
    }

    /**
     * Each HttpAuthenticator instance gets its own pair of authenticators, created when the
     * instance is constructed.
     */
    private BasicAuthenticator   m_basicAuth = new BasicAuthenticator();
    private DigestAuthenticator  m_digestAuth = new DigestAuthenticator();

    /**
     * The scheme is matched without case and must be followed by a space. The scheme name is
     * captured in group 1, and matches() requires the whole header to fit the pattern.
     */
    private static final Pattern AUTH_HEADER = Pattern.compile( "(Basic|Digest) .*" , Pattern.CASE_INSENSITIVE );
}
