package com.bridelin.webview;

import com.bridelin.util.api.ServletUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The desktop email client a user sends mail with when the native email method (1) is chosen.
 * The choice is kept per browser in the "BridelinEmailClient" cookie.
 */
public class NativeEmailClientModel
{
    public static final String COOKIE_NAME = "BridelinEmailClient";

    /**
     * @return the chosen client key, or null if none was chosen in this browser
     */
    public static String getEmailClient(HttpServletRequest p_req)
    {
        // Null when the browser sends no such cookie.
        return ServletUtil.getCookie(p_req, COOKIE_NAME, null);
    }

    public static void setEmailClient(HttpServletResponse p_res, String p_client)
    {
        Cookie l_cookie = new Cookie(COOKIE_NAME, p_client);
        // Kept across browser sessions and for the whole site.
        l_cookie.setMaxAge(Integer.MAX_VALUE);
        // Path "/" makes the cookie sent for every path of the site, not only the page that set
        // it.
        l_cookie.setPath("/");
        ServletUtil.addCookie(p_res, l_cookie);
    }

    /**
     * @return the known clients, key to display name, in the order they are offered
     */
    public static Map<String, String> getEmailClients()
    {
        return EMAIL_CLIENTS;
    }

    private static final Map<String, String> EMAIL_CLIENTS;
    static
    {
        // Insertion order is the order the clients are offered in.
        Map<String, String> l_clients = new LinkedHashMap<String, String>();
        l_clients.put("outlook", "Microsoft Outlook");
        l_clients.put("thunderbird", "Mozilla Thunderbird");
        l_clients.put("applemail", "Apple Mail");
        l_clients.put("other", "Other");
        // Unmodifiable because the same map is handed to every caller; a put throws
        // UnsupportedOperationException.
        EMAIL_CLIENTS = Collections.unmodifiableMap(l_clients);
    }

    private NativeEmailClientModel() { }
}
