package com.bridelin.webui;

import com.bridelin.webview.WebviewUtil;

import java.net.IDN;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Helpers of the web user interface.
 */
public class WebuiUtil
{
    /**
     * Name of the request parameter that carries the security token.
     */
    public static final String SECURITY_TOKEN_PARAM = "stk";

    /**
     * Computes the security token of a session. Only call it for a session whose user has
     * been authenticated: the token proves that a request comes from that session.
     */
    public static String CALC_SECURITY_TOKEN_BE_CAREFUL(String p_sessionID)
    {
        return WebviewUtil.getSecurityToken(p_sessionID);
    }

    /**
     * @return the token as a further URL parameter, e.g. "&stk=0A1B..."
     */
    public static String getSecurityTokenParam(String p_securityToken)
    {
        // The token is appended without URL encoding, so it must already be URL-safe. The leading
        // "&" means it can only follow an existing query parameter.
        return "&" + SECURITY_TOKEN_PARAM + "=" + p_securityToken;
    }

    /**
     * A next action may only name an action of this application: a relative URL without a
     * scheme, host or absolute path, and without line breaks.
     */
    public static boolean isNextActionSafe(String p_nextAction)
    {
        // A null or empty next action is refused.
        if (p_nextAction == null || p_nextAction.length() == 0)
        {
            return false;
        }
        // A leading slash or backslash gives an absolute path, or another host when doubled. CR or
        // LF anywhere is refused outright.
        if (p_nextAction.startsWith("/") || p_nextAction.startsWith("\\")
            || p_nextAction.indexOf('\r') >= 0 || p_nextAction.indexOf('\n') >= 0)
        {
            return false;
        }
        // a ':' before the first '/', '?' or '#' starts a scheme (e.g. "http:" or "javascript:")
        int l_colon = p_nextAction.indexOf(':');
        // For example, "javascript:x" is refused, while "view?t=a:b" passes because its colon
        // comes after the '?'.
        if (l_colon >= 0)
        {
            String l_beforeColon = p_nextAction.substring(0, l_colon);
            if (l_beforeColon.indexOf('/') < 0 && l_beforeColon.indexOf('?') < 0 && l_beforeColon.indexOf('#') < 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * @return a value that differs on every call, to make URLs unique (e.g. against caching)
     */
    public static String getUniquifier()
    {
        // The time is written in base 36, followed by the counter. The counter keeps two calls in
        // the same millisecond apart; for example, a count of 36 is written as "10".
        return Long.toString(System.currentTimeMillis(), 36) + Long.toString(m_uniquifierCount.incrementAndGet(), 36);
    }

    /**
     * Turns a date order of ServletUtil.getDateOrder (e.g. "MDY") into the date format of the
     * pop-up calendar script, e.g. "M/d/yyyy", which matches PopupCalendar.timestampToString.
     */
    public static String getDateFormatFromDateOrder(String p_dateOrder)
    {
        StringBuilder l_format = new StringBuilder();
        // Each character of the order is one field, separated by '/'. Any character other than 'Y'
        // or 'M' becomes "d". "MDY" gives "M/d/yyyy", "YMD" gives "yyyy/M/d", and "" gives "".
        for (int i = 0; i < p_dateOrder.length(); i++)
        {
            if (i > 0)
            {
                l_format.append('/');
            }
            char l_field = p_dateOrder.charAt(i);
            l_format.append(l_field == 'Y' ? "yyyy" : (l_field == 'M' ? "M" : "d"));
        }
        return l_format.toString();
    }

    /**
     * Converts an internationalized domain name in an e-mail address to its ASCII form.
     * @throws IllegalArgumentException when the domain is not a valid domain name
     */
    public static String asciifyEmailAddress(String p_emailAddress)
    {
        int l_at = p_emailAddress.lastIndexOf('@');
        if (l_at < 0)
        {
            return p_emailAddress;
        }
        return p_emailAddress.substring(0, l_at + 1) + IDN.toASCII(p_emailAddress.substring(l_at + 1).trim());
    }

    private static final AtomicLong m_uniquifierCount = new AtomicLong();
}
