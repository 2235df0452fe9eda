package com.bridelin.util.api;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.Hex;
import com.bridelin.common.api.PlugInException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.InternalUser;
import com.bridelin.security.StaleNonceAuthenticationException;
import com.bridelin.security.api.AuthenticationException;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.TicketAuthenticationException;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.sql.DigestAuthenticatorSql;
import com.bridelin.webdav.api.BadRequestException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.iterators.ArrayIterator;
import org.apache.commons.lang.StringUtils;

/**
 *  This class is responsible for validating HTTP Digest authentication per rfc2617
 *
 */
public class DigestAuthenticator
{
    /**
     *  Adds the digest challenge to the response and sets the status to 401.
     */
    public int addAuthenticateHeader(BridelinServletContext p_context) throws BridelinException
    {
        HttpServletRequest l_req = p_context.getHttpServletRequest();
        HttpServletResponse l_res = p_context.getHttpServletResponse();    

        // add digest challenge to response headers.
        try
        {
            // The server name supplied by the request is used as the realm. A client must hash
            // with that same value, or the digest will not match.
            l_res.addHeader("WWW-Authenticate", getDigestChallenge(p_context, l_req.getServerName()));
        }
        catch(BridelinException l_xe)
        {
            // Callers only receive WFSSecurityException; any other BridelinException is wrapped in
            // one.
            if(l_xe instanceof WFSSecurityException)
                throw (WFSSecurityException)l_xe;
            else
                throw new WFSSecurityException("SessionImpl:23", l_xe);
        }

        l_res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        
        return HttpServletResponse.SC_UNAUTHORIZED;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // getAuthInfo()
    //
    ///////////////////////////////////////////////////////////////////////////
    /**
     *  Returns the UserName information for Digest authorization.
     *
     * @param p_req The HTTP request
     * @return The authorization information
     * @exception BridelinException If there is a BridelinException
     */
    public UserAuthInfo getAuthInfo(HttpServletRequest p_req) throws BridelinException
    {
        // 1.0.  get user information
        String l_authHeader = p_req.getHeader("Authorization");
        Hashtable l_directives = parseAuthHeader(l_authHeader);
        if(l_directives == null)
        {
            throw new BadRequestException("DigestAuthenticator:150  Missing directives");
        }

        String l_loginUsername = (String) l_directives.get("username");

        return UserAuthInfo.getUserNameAuthInfo(l_loginUsername, null, null);
    }

    /**
     *  Returns the Digest Challenge information.
     *
     * @param p_context  The servlet context
     * @param p_realm    The realm
     * @return      The digest challenge
     * @exception  BridelinException  if there is a BridelinException
     */
    public String getDigestChallenge(BridelinServletContext p_context, String p_realm) throws BridelinException
    {
        /************************************************************************************
          For HTTP/1.1 requests:

          WWW-Authenticate: Digest realm="testrealm@host.com",
                               qop="auth,auth-int",
                               nonce="dcd98b7102dd2f0e8b11d0f600bfb0c093",
                               opaque="5ccc069c403ebaf9f0171e9517f40e41"

          For HTTP/1.0 requests:

          WWW-Authenticate: Digest realm="testrealm@host.com", 
                               nonce="dcd98b7102dd2f0e8b11d0f600bfb0c093", 
                               opaque="5ccc069c403ebaf9f0171e9517f40e41"
         ************************************************************************************/
        boolean m_userPromptRequiredForThisAuth = true; // user prompt (stale=false) 
        if(p_context.getAuthFailed())
        {
            AuthenticationException l_ae = p_context.getAuthenticationException();
            if (l_ae != null)
            {
                if (l_ae instanceof StaleNonceAuthenticationException)
                {
                    // A stale nonce leads to stale=true, which tells the client to repeat the
                    // request with the new nonce and the same credentials. Every other failure
                    // leads to stale=false, which prompts for credentials again.
                    m_userPromptRequiredForThisAuth = false; // stale (stale=true)
                }
            }
        }

        boolean l_lastAuthUsedStaleNonce = !m_userPromptRequiredForThisAuth;

        // construct reply
        StringBuffer l_return = new StringBuffer("Digest realm=\"");
        l_return.append(p_realm);
        l_return.append("\", ");
        l_return.append("stale=");
        l_return.append((l_lastAuthUsedStaleNonce ? "true" : "false"));
        l_return.append(", ");
        // Each challenge issues a new nonce tied to the client address and stores it; a nonce is
        // accepted later only from that same address.
        String l_ipaddress = p_context.getHttpServletRequest().getRemoteAddr();
        String l_nonce = calculateNonce(l_ipaddress);
        l_return.append("nonce=\"");
        l_return.append(l_nonce);
        // The challenge offers only qop=auth with MD5, although the verifying code also accepts
        // auth-int and MD5-sess.
        l_return.append("\", qop=\"auth\", algorithm=\"MD5\"");

        if (XSSLog.m_bWebDavTrace)
            XSSLog.log(29, "DigestAuthenticator:125", "Digest challenge: " + l_return);

        return l_return.toString();
    }

		///////////////////////////////////////////////////////////////////////////
    //
    // getUser()
    //
		///////////////////////////////////////////////////////////////////////////
    /**
     * This method performs the principal digest authentication.
     * A digest is calculated based on request data and user object. 
     * If the calculated digest and sent digest do match, UserBase is returned.
     *
     * @param p_req The HTTP request
     * @return  The user object
     * @exception BridelinException If there is a BridelinException
     */
    public UserBase getUser(HttpServletRequest p_req) throws BridelinException
    {
        // extract directives from authorization digest
        String l_authHeader = p_req.getHeader("Authorization");
        Hashtable l_directives = parseAuthHeader(l_authHeader);
        if(l_directives == null)
        {
            throw new BadRequestException("DigestAuthenticator:150  Missing directives");
        }

        String l_nonce = (String) l_directives.get("nonce");
        // nonce is required (obviously)
        if (l_nonce==null || (l_nonce.equals("")))
        {
            // The username may be null here, because it has not been validated yet.
            UserAuthInfo l_auth = UserAuthInfo.getUserNameAuthInfo((String)l_directives.get("username"), null, null);
            throw new AuthenticationException("DigestAuthenticator:153 Missing nonce", l_auth.getUserName());
        }

        // 1.0.  get userID and authInfo from sent digest
        UserAuthInfo l_auth = UserAuthInfo.getUserNameAuthInfo((String)l_directives.get("username"),null, null);
        // note : we get authenticators later on.
        //        we do this to use the correct principalMGR instance.

        // get the web application module to be used for this request.
        WebApplicationModule l_module = WebApplicationManager.getWebApplicationModuleFromParameter(l_auth.getLocation(),p_req);

        // 2.0.  check digest
        String l_requestDigest = calculateRequestDigest(p_req, l_nonce, l_directives,l_module);
        if(l_requestDigest == null)
        {
            throw new AuthenticationException("DigestAuthenticator:160  Unable to calculate request digest", l_auth.getUserName());
        }
        String l_response = (String) l_directives.get("response");

        // The digest is checked before nonce freshness, so a stale result is only reported to a
        // client that actually knew the password. This lets the client retry silently with a new
        // nonce.
        if(l_requestDigest.compareToIgnoreCase(l_response) != 0)   // non-match
        {
            throw new AuthenticationException("DigestAuthenticator:165  Request Digest did not match",l_auth.getUserName());
        }

        // 3.0  nonce is in fact sent in the request to authenticate.  now check timestamp
        checkNonceFreshness(p_req, l_nonce, l_auth.getUserName()); // this throws exception if stale

        // 4.0  return the user object
        return getUser(p_req, l_auth.getUserName(),l_module);
    }


    /**
     *  This method is used to get the remote username.
     *
     * @param p_req The http servlet request
     * @return      The remote username
     * @exception BridelinException
     */
    public String getUsername(HttpServletRequest p_req) throws BridelinException
    {
        UserAuthInfo l_auth = getAuthInfo(p_req);
        return l_auth.getUserName();
    }

    /**
     *  This method validates the ticket based authentication.
     *
     * @param p_req The http servlet request
     * @param p_ticket The ticket to be validated
     * @exception BridelinException
     */
    public void validateTicket(HttpServletRequest p_req, Ticket p_ticket) throws BridelinException
    {
        // note : only digest authentication for ticket holders.
        // using method similar to digest authentication (see main impl. above)

        String l_ticketPassword = p_ticket.getPassword(); 
        if ((l_ticketPassword == null) || (l_ticketPassword .equals(""))) 
        { 
            // A ticket with no password skips digest checking entirely, and the method returns
            // without looking at the Authorization header.
            return;  // no password set for this ticket; no digest calc possible. 
        } 

        // syntax - "Authorization: Digest key=val, key="val", ..."
        String l_authHeader = p_req.getHeader("Authorization");

        // 1.0.  get user information
        Hashtable l_directives = parseAuthHeader(l_authHeader);
        if(l_directives == null)
        {
            throw new BadRequestException("DigestAuthenticator:150  Missing directives");
        }

        String l_nonce = (String) l_directives.get("nonce");
        // nonce is required (obviously)
        if (l_nonce==null || (l_nonce.equals("")))
        {
            throw new TicketAuthenticationException("DigestAuthenticator:153 Missing nonce", p_ticket);
        }

        // 2.0.  check digest
        String l_sentUsername=(String) l_directives.get("username");
        String l_response = (String) l_directives.get("response");

        // For tickets, HA1 uses the username the client sent together with the ticket password; no
        // user lookup takes place.
        String l_requestDigest = calculateRequestDigest(p_req, l_nonce, l_directives, l_sentUsername,l_ticketPassword);
        if(l_requestDigest == null)
        {
            throw new TicketAuthenticationException("DigestAuthenticator:160  Unable to calculate request digest", p_ticket);
        }

        if(l_requestDigest.compareToIgnoreCase(l_response) != 0)   // non-match
        {
            throw new TicketAuthenticationException("DigestAuthenticator:165  Request Digest did not match", p_ticket);
        }

        // 3.0  nonce is in fact sent in the request to authenticate.  now check timestamp
        checkNonceFreshness(p_req, l_nonce, l_sentUsername); // this throws exception if stale

        return; 
    }


  	/**
		 * checkNonceFreshness verifies that the nonce is known and not older than two minutes. 
		 **/
    private void checkNonceFreshness(HttpServletRequest p_req,String p_nonce,String p_userID) throws AuthenticationException, InternalException
    {
        JDBCConnection l_dbcon =null;

        try
        { 
            // The pool connection is only read here, so nothing is committed; the finally block
            // returns it on every path, including the stale throws below.
            l_dbcon = JDBCConnectionPool.borrowBaseConnection();
            DigestAuthenticatorSql l_digestAuthenticatorSql = (DigestAuthenticatorSql)l_dbcon.sqlClassLookup(m_className);

            // A nonce is only honoured for the same remote address that received the challenge,
            // because the lookup is keyed on both values; a client whose address changes gets a
            // "not found" result and is told the nonce is stale.
            long l_nonceTime = l_digestAuthenticatorSql.getNonceTime(p_req.getRemoteAddr(), p_nonce, l_dbcon);
            // A result of -1 means no row matched; this is reported as a stale nonce rather than a
            // failure, so the next challenge carries stale=true and the client can retry without
            // asking the user for a password again.
            if(l_nonceTime == -1)
            {
                // nonce was not found in table - assume is stale and force a re-request.
                throw new StaleNonceAuthenticationException("DigestAuthenticator:162 - Nonce not found in digest header "+ p_req.getHeader("Authorization"), p_userID);
            } 
            else
            {
                // nonce is in table - if is stale, force re-request
                long l_currentTime     = ServletUtil.getGMT().getTime();
                // The window is 120000 ms, and the comparison uses >=, so a nonce issued exactly
                // two minutes earlier is already rejected.
                long l_staleTimePeriod = 1000*60*2;       // 2 min
                if(l_currentTime - l_nonceTime >= l_staleTimePeriod)
                {
                    throw new StaleNonceAuthenticationException("DigestAuthenticator:166 - stale nonce", p_userID);
                }
            }
        } 
        finally
        {
            if (l_dbcon != null) JDBCConnectionPool.returnConnection(l_dbcon);
        }
    }


  	/**
		 * Computes the lowercase hex digest of the message with the given algorithm.
    */
    private String getMessageDigest(String p_msg,String p_algorithm) throws BridelinException
    {
        String l_return = null;

        try
        {
            MessageDigest l_digest = MessageDigest.getInstance(p_algorithm);
            l_digest.update(p_msg.getBytes(StandardCharsets.UTF_8));
            byte[] l_hash = l_digest.digest();
            // Hex is forced to lowercase because the digest strings are used as hash input, where
            // case matters; only the final comparison against the client's response ignores case.
            l_return = Hex.bytesToHex(l_hash).toLowerCase();
        }
        catch (NoSuchAlgorithmException l_nsae)
        {
            throw new InternalException("DigestAuthenticator:20", l_nsae);
        }

        return l_return;
    }

  	/**
		 * Converts the Authorization header into a Hashtable.
    * 
     * @param p_authHeader      The directive to be parsed
     * @return  The parsed directives, or null if there is no header or it is Basic
		 * @see java.util.Hashtable
    */
    private Hashtable<String, String> parseAuthHeader(String p_authHeader)
    {
        String        l_digestResponse = null;
        Hashtable<String, String>      l_return         = new Hashtable<>();

        // check for "DIGEST" designation in authHeader
        if(p_authHeader != null)
        {
            // The first five characters are compared without regard to case, so "basic" and
            // "BASIC" also return null. A header shorter than five characters makes substring
            // throw instead.
            if(p_authHeader.substring(0,5).compareToIgnoreCase("Basic") == 0)
                return null;
            else
                l_digestResponse = p_authHeader.substring(6).trim();

            // parse directives from sent digest
            if (StringUtils.isNotBlank(l_digestResponse))
            {
                String     l_key       	 = null;
                String     l_value     	 = null;
                Character  l_c              = null;

                // The parse runs as one pass over the characters: a key up to '=', then either a
                // quoted value up to the closing '"' or a bare value up to ','. For example,
                // 'username="bob", nc=00000001' yields username=bob and nc=00000001.
                ArrayIterator l_it = new ArrayIterator(l_digestResponse.toCharArray());
                while(l_it.hasNext())
                {
                    l_key       	 = null;
                    l_value     	 = null;


                    l_key = getCharsUntilControlChar(l_it,'=');

                    // Blanks after '=' are skipped so that the first real character decides
                    // whether the value is quoted. If the input ends here, the directives
                    // collected so far are returned and the last key is dropped.
                    l_c = getNextNotBlankChar(l_it);
                    if ( l_c == null ) 
                        return l_return;

                    // A quoted value ends at the next '"', so a quote inside a value is not
                    // supported. The text from the closing quote up to the next ',' is read and
                    // discarded.
                    if('"' == l_c.charValue())
                    {
                        l_value = getCharsUntilControlChar(l_it,'"');
                        // read to , and throw away 
                        getCharsUntilControlChar(l_it,',');
                    }
                    else
                    {
                        // The character already consumed while looking for a quote has to be put
                        // back at the front of a bare value.
                        l_value = l_c + getCharsUntilControlChar(l_it,',');
                    }

                    if (l_key != null && l_value != null) 
                        l_return.put(l_key.trim(),l_value.trim());
                }
            }
        }
        else
        {
            return null;
        }

        return l_return;
    }

    /**
     *  method to get the next characters in the string until the next
     * control character.
     * @param p_it    The iterator to be used
     * @param p_control  The control character
     * @return          the string
     */
    private String getCharsUntilControlChar(Iterator<Character> p_it, char p_control)
    {
        Character l_c;
        StringBuffer  l_retValue = new StringBuffer();

        while (p_it.hasNext())
        {
            l_c = p_it.next();

            // The control character is consumed but not returned. If it never appears, the rest of
            // the input is returned.
            if(l_c.charValue() == p_control) break;

            l_retValue.append(l_c);
        }

        return l_retValue.toString();
    }

    /**
     * getNextNotBlankChar
     *
     * @param Iterator p_it the iterator to be used
     * @return Character  or null if there are not more chars
     */
    private Character getNextNotBlankChar(Iterator<Character> p_it)
    {
        Character l_retValue=null;
        Character l_c;
        Character l_blank = Character.valueOf(' ');

        while (p_it.hasNext())
        {
            l_c = p_it.next();
            // Only the space character counts as blank here; tabs and other whitespace are
            // returned as content.
            if (!l_blank.equals(l_c))
            {
                l_retValue = l_c;
                break;
            }
        }

        return l_retValue;
    }

  	/**
		 * calculateRequestDigest hashes out the request digest based on sent hashtable.
		 **/
    private String calculateRequestDigest(HttpServletRequest p_req, String p_nonce, Hashtable p_directives,WebApplicationModule p_module) throws BridelinException
    {
        // grab username
        String l_username = (String)p_directives.get("username");
        if (l_username == null)
        {
            throw new BadRequestException("DigestAuthenticator:315 - directive username not found");
        }

        // get user from username to get authenticator
        UserBase l_user = getUser(p_req, l_username,p_module);
        if (l_user==null)
        {
            throw new BadRequestException("DigestAuthenticator:350 - no user found");
        }

        // The digest needs the stored password in clear, because HA1 is built from
        // username:realm:password.
        String l_authenticator = new InternalUser(l_user).getDecryptedPassword();
        return calculateRequestDigest(p_req, p_nonce, p_directives, l_username, l_authenticator);
    }

    /**
     * Directives are required.
     *  "response", "uri", "nonce", "realm", 
     *  or client failure is thrown.
     *
     * @param  p_req                The http servlet request
     * @param  p_nonce              The nonce
     * @param  p_directives         The directives
     * @param  p_username           The username
     * @param  p_authenticator      The password
     * @return                      The String calculated
     * @exception  BridelinException  If there is a BridelinException
     */
    private String calculateRequestDigest(HttpServletRequest p_req, String p_nonce, Hashtable p_directives,String p_username,String p_authenticator) throws BridelinException
    {
        // check whatever directives exist
        // first establish if using 1.0 or 1.1 auth
        String l_qop = (String) p_directives.get("qop");
        String l_nc = (String) p_directives.get("nc");
        String l_cnonce = (String) p_directives.get("cnonce");

        // When qop is present, the client is taking part in the qop form of the exchange, which
        // requires nc and cnonce because both go into the final hash. When qop is absent, the
        // older form is used and neither value is read.
        if (l_qop!=null)
        {
            // check qop
            if ((l_qop.compareToIgnoreCase("auth") != 0) && (l_qop.compareToIgnoreCase("auth-int") != 0))
            {
                throw new BadRequestException("DigestAuthenticator:289 - value of directive qop must be \"auth\" or \"auth-int\"");
            }
            // we MUST have l_nc here since we're doing 1.1
            if (l_nc==null)
            {
                throw new BadRequestException("DigestAuthenticator:291 - directive nc not found");
            }
            
            // we MUST have l_cnonce here since we're doing 1.1
            if (l_cnonce==null)
            {
                throw new BadRequestException("DigestAuthenticator:293 - directive cnonce not found");
            }
        }

        // checking remaining (required) directives
        // response
        String l_response = (String)p_directives.get("response");
        if (l_response == null)
        {
            throw new BadRequestException("DigestAuthenticator:298 - directive response not found");
        }

        // uri
        String l_uri = (String)p_directives.get("uri");
        if (l_uri == null)
        {
            throw new BadRequestException("DigestAuthenticator:302 - directive uri not found");
        }

        // This checks the nonce directive inside the table. The hash itself uses the p_nonce
        // argument, which callers take from the same table.
        String l_nonce = (String)p_directives.get("nonce");
        if (l_nonce == null)
        {
            throw new BadRequestException("DigestAuthenticator:306 - directive nonce not found");
        }
        
        // realm 
        String l_realm = (String)p_directives.get("realm");
        if (l_realm == null)
        {
            // The realm is taken from the client's directives and is not compared against the
            // realm that was sent in the challenge.
            throw new BadRequestException("DigestAuthenticator:310 - directive realm not found");
        }

        // *********** 1st part of algorithm ************
        String l_HA1 = null;
        StringBuffer l_A1 = new StringBuffer();
        String l_algorithm = (String) p_directives.get("algorithm");

        // if not passed, default is MD5
        if (l_algorithm==null)
        { 
            // A missing algorithm defaults to MD5. Any value other than MD5 or MD5-sess leaves HA1
            // null, and the PlugInException below is thrown.
            l_algorithm="MD5"; 
        }

        if (l_algorithm != null)
        {
            // HA1 = MD5(username ":" realm ":" password). For example, "bob:host:pw" is hashed to
            // a 32-character lowercase hex string.
            if ((l_algorithm.compareToIgnoreCase("MD5") == 0) || (l_algorithm.compareToIgnoreCase("MD5-sess") == 0) )
            {
                l_A1.append(p_username);
                l_A1.append(":");
                l_A1.append(l_realm);
                l_A1.append(":");
                l_A1.append(p_authenticator);
                
                l_HA1 = getMessageDigest(l_A1.toString(),"MD5");            
            }
            
            // For MD5-sess, HA1 is hashed a second time: MD5(HA1 ":" nonce ":" cnonce). This step
            // has to come after the first hash because it takes that hash as input.
            if (l_algorithm.compareToIgnoreCase("MD5-sess") == 0)
            {
                // convert l_HA1 to include sess for md5-sess algorithm
                int l_i = l_A1.length();
                l_A1.delete(0,l_i);
                l_A1.append(l_HA1);
                l_A1.append(":");
                l_A1.append(p_nonce);
                l_A1.append(":");
                l_A1.append(l_cnonce);

                l_HA1 = getMessageDigest(l_A1.toString(),"MD5");
            }
            else 
            if (l_algorithm.compareToIgnoreCase("MD5") != 0)
            {
                // unsupported digest type
                throw new PlugInException("digest algorithm \"" 
                + l_algorithm + "\" not supported");
            }
        }

        // *********** 2nd part of algorithm ************
        StringBuffer l_A2 = new StringBuffer();
        // A2 = method ":" uri. The uri is taken from the directive and is not compared with the
        // request line.
        l_A2.append(p_req.getMethod());
        l_A2.append(":");
        l_A2.append(l_uri);
        
        if ( (l_qop != null) && (l_qop.compareToIgnoreCase("auth-int") == 0) )
        {
            // qop=auth-int is not fully handled; the entity body itself is not hashed.
            // for auth-int resp-value is H(A2 ":" nonce ":" nc ":" cnonce ":" qop ":" H(entity-body))
            l_A2.append("H(entity-body)");
        }
        String debug_A2 = l_A2.toString();
        // note: resp-value must include H(A2), per algorithm (see spec).
        String l_HA2 = getMessageDigest(debug_A2,"MD5");      

        // *********** 3rd part of algorithm ************
        StringBuffer l_rd = new StringBuffer();
        // The response is MD5(HA1 ":" nonce [":" nc ":" cnonce ":" qop] ":" HA2). The values in
        // brackets are included only when qop was sent, so the order of the appends here must
        // match that layout exactly.
        l_rd.append(l_HA1);
        l_rd.append(":");
        l_rd.append(p_nonce);
        if (l_qop!=null)
        {
            l_rd.append(":");
            l_rd.append(l_nc);
            l_rd.append(":");
            l_rd.append(l_cnonce);
            l_rd.append(":");
            l_rd.append(l_qop);
        }
        l_rd.append(":");
        l_rd.append(l_HA2);

        // Note: spec does not place quotes on hashed stage, 
        String l_requestDigest = getMessageDigest(l_rd.toString(),"MD5");        

        return l_requestDigest;
    }


		///////////////////////////////////////////////////////////////////////////
    //
    // getUser()
    //
		///////////////////////////////////////////////////////////////////////////
  	/**
		 * method getUser()
		 *
     * @param p_req The http servlet request
     * @param p_loginUsername The username
		 * @param p_module The Webapplication module for the file
     * @return      The authorized user
     * @exception BridelinException If there is BridelinException
     */
    private UserBase getUser(HttpServletRequest p_req, String p_loginUsername,WebApplicationModule p_module) throws BridelinException
    {

        // The principal manager is chosen per web application module, so the same login name can
        // map to different users in different modules.
        PrincipalManagerBase l_inst = InstanceManager.findPrincipalManagerInstance(p_module.getPrincipalManager());

        // look up the user by login name
        UserBase l_user = l_inst.findUserFromLoginID(p_req, p_loginUsername);

        if (l_user == null)
        {
            throw new AuthenticationException("DigestAuthenticator:417 -  can't authenticate because user " 
            + p_loginUsername + " not found.", p_loginUsername);
        }

        return l_user;
    }

  	/**
		 * method calculateNonce
		 **/
    private String calculateNonce(String p_ipaddress) throws BridelinException
    {
        // calculate digest from:  
        //   - current time
        //   - random value
        //   - ip address

        long   l_timestamp   = ServletUtil.getGMT().getTime();
        int    l_random      = ServletUtil.getRandom();
        StringBuffer l_nonceValue  = new StringBuffer();
        String l_nonce       = null;

        try
        {
            l_nonceValue.append(l_timestamp);
            l_nonceValue.append(":");
            l_nonceValue.append(p_ipaddress);
            l_nonceValue.append(":");
            l_nonceValue.append(l_random);

            l_nonce = getMessageDigest(l_nonceValue.toString(),"MD5");

            JDBCConnection l_dbcon =null;

            try
            {
                l_dbcon = JDBCConnectionPool.borrowBaseConnection();
                DigestAuthenticatorSql l_digestAuthenticatorSql = (DigestAuthenticatorSql)l_dbcon.sqlClassLookup(m_className);

                l_digestAuthenticatorSql.setNonce(l_timestamp, p_ipaddress, l_nonce, l_dbcon);
                // The commit has to happen before the finally block, because the rollback there
                // would otherwise discard the stored nonce. After a successful commit, the
                // rollback has nothing left to undo.
                l_dbcon.commit();

            } 
            finally 
            {
                if (l_dbcon != null) 
                {
                    l_dbcon.rollback(); // to make sure we are done with the connection  
                    JDBCConnectionPool.returnConnection(l_dbcon);
                }              
            }
            return l_nonce;
        }
        catch (InternalException l_ie)
        {
            throw new InternalException("DigestAuthenticator:50",l_ie);
        }
				catch (SQLException l_sqle)
				{
					throw new InternalException("DigestAuthenticator:50",l_sqle);
				}
    }

    static
    {
        // Class Version Cache identifier
        ClassVersionCache.addClass( "$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/api/DigestAuthenticator.java#48 $" );
    }
    private static String m_className = "com.bridelin.util.api.DigestAuthenticator"; 
}
