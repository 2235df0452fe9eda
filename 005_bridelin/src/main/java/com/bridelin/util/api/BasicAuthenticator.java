/*
 * Handles HTTP Basic authentication. It can challenge a client with a 401 and a realm, parse the
 * Authorization header into a user name and password, verify that user through the principal
 * manager of the request's web application module, and check a ticket's password against the Basic
 * password. getAuthInfo is the single parser that both getUser and validateTicket rely on.
 */
package com.bridelin.util.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.InstanceManager;
import com.bridelin.security.api.PrincipalManagerBase;
import com.bridelin.security.api.Ticket;
import com.bridelin.security.api.TicketAuthenticationException;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.webApplication.WebApplicationManager;
import com.bridelin.storageServer.api.webApplication.WebApplicationModule;
import com.bridelin.webdav.api.BadRequestException;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;

public class BasicAuthenticator {

    /**
     * Uses the request's server name as the realm and sets status 401 on the response. It also
     * returns that code so the caller can pass it on.
     */
    public int addAuthenticateHeader(BridelinServletContext p_context) throws BridelinException {
        HttpServletRequest l_req = p_context.getHttpServletRequest();
        HttpServletResponse l_res = p_context.getHttpServletResponse();

        String l_realm = l_req.getServerName();

        l_res.addHeader("WWW-Authenticate", getBasicAuthHeaderValue(l_realm));
        l_res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);

        return HttpServletResponse.SC_UNAUTHORIZED;
    }

    /**
     * Returns null when no Authorization header is sent. Otherwise the header must match
     * AUTH_HEADER, and its Base64-decoded UTF-8 payload must contain a colon; if either check
     * fails, BadRequestException is thrown.
     */
    public UserAuthInfo getAuthInfo(HttpServletRequest p_req) throws BridelinException {
        String l_header = p_req.getHeader("Authorization");
        if (l_header == null)
            return null;

        Matcher l_match = AUTH_HEADER.matcher(l_header);
        if (!l_match.matches())
            throw new BadRequestException("SessionManagerBase:39 -- Authentication header incorrectly formatted");

        String l_userPass = new String(Base64.decodeBase64(l_match.group(1).getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);

        Matcher l_credentialMatch = BASIC_CREDENTIAL.matcher(l_userPass);
        if (!l_credentialMatch.matches())
            throw new BadRequestException("SessionManagerBase:509 -- Basic authentication header incorrectly formatted");

        // The split happens at the first colon, so "user:pa:ss" yields user name "user" and
        // password "pa:ss"; an empty user name or password is accepted here.
        return UserAuthInfo.getUserNameAuthInfo(l_credentialMatch.group(1), l_credentialMatch.group(2), null);
    }

    /**
     * Parses the credentials and finds the module from the auth info's location and the request.
     * It then asks that module's principal manager for the user by login ID and passes the
     * password to the user as UTF-8 bytes for validation.
     */
    public UserBase getUser(HttpServletRequest p_req) throws BridelinException {

        UserAuthInfo l_auth = getAuthInfo(p_req);

        WebApplicationModule l_module = WebApplicationManager
                .getWebApplicationModuleFromParameter(l_auth.getLocation(), p_req);
        PrincipalManagerBase l_inst = InstanceManager.findPrincipalManagerInstance(l_module.getPrincipalManager());

        UserBase l_user = l_inst.findUserFromLoginID(p_req, l_auth.getUserName());
        l_user.validateAuthenticator(l_auth.getPassword().getBytes(StandardCharsets.UTF_8));

        return l_user;
    }

    public void validateTicket(HttpServletRequest p_req, Ticket p_ticket) throws BridelinException {

        String l_ticketPassword = p_ticket.getPassword();
        // A ticket with a null or empty password needs no Basic credentials and passes at once.
        if (l_ticketPassword == null || l_ticketPassword.equals(""))
            return;

        UserAuthInfo l_auth = getAuthInfo(p_req);

        // check if the ticket password matches what was given as a Basic password
        if (l_auth == null || !l_ticketPassword.equals(l_auth.getPassword())) {
            // Reached when no Authorization header was sent, or when its password differs from the
            // ticket's in an exact, case-sensitive comparison.
            throw new TicketAuthenticationException("TicketManager:295 Basic Auth Failed, incorrect password.", p_ticket);
        }
    }

    private String getBasicAuthHeaderValue(String p_realm) {
        return "BASIC realm=\"" + p_realm + "\"";
    }

    /**
     * CASE_INSENSITIVE lets "basic" or "BASIC" match as well; exactly one space must follow the
     * scheme, and group 1 takes the rest of the header.
     */
    private static final Pattern AUTH_HEADER = Pattern.compile("Basic (.*)", Pattern.CASE_INSENSITIVE );
    /**
     * The reluctant first group stops at the first colon, and the second group takes everything
     * after it.
     */
    private static final Pattern BASIC_CREDENTIAL = Pattern.compile("(.*?):(.*)");

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/api/BasicAuthenticator.java#7 $");
    }
}
