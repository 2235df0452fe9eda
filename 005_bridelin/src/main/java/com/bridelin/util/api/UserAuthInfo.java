package com.bridelin.util.api;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.storageServer.api.Parameters;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserAuthInfo
{
    private String m_userName;
    private String m_password; 
    private String m_location;

    /**
     * ALIAS/USERNAME takes priority, then username plus domain delimiter; the explicit location is
     * used only when neither form is present.
     */
    public static UserAuthInfo getUserNameAuthInfo(final String p_userName,final String p_password, final String p_explicitLocation)
    {
        if (p_userName != null)
        {
            // The lazy second group has to reach the end of the string, so the split is at the
            // last slash: "a/b/c" gives alias "a/b" and user "c".
            Matcher l_matcher = INLINE_DIRECTORY.matcher(p_userName);
            if (l_matcher.matches())
            {
                return new UserAuthInfo(l_matcher.group(2), p_password, l_matcher.group(1));
            }
            else
            {
                String[] l_userDomain = parseUsernameAtDomain(p_userName);
                if (l_userDomain != null)
                {
                    return new UserAuthInfo(l_userDomain[0], p_password, l_userDomain[1]);
                }
            }
        }
        return new UserAuthInfo(p_userName, p_password, p_explicitLocation);
    }

    public UserAuthInfo(final String p_userName, final String p_password, final String p_location)
    {
        m_userName = p_userName;
        m_password = p_password;
        m_location = p_location;
    }

    public String getUserName()
    {
        return m_userName;
    }
    
    public String getPassword()
    {
        return m_password;
    }
    
    public String getLocation()
    {
        return m_location;
    }
    
    @Override
    public String toString()
    {
        // Only the password is masked; a null password is shown as null.
        return "UserAuthInfo { userName: '" + getUserName() + "', password: '" + (getPassword() == null ? null : "********") + "', location: '" +getLocation() + "'}";
    }

    /**
   * Parses the given username@domain string into username and domain
   * @param p_usernameAtDomain
   * @return String[] first entry is username, second the domain - or null if the username@domain string could not be parsed
   */
    private static String[] parseUsernameAtDomain(String p_usernameAtDomain)
    {
        String l_domainDelimiter = Parameters.getLdapDomainDelimiter().trim();
        // The delimiter is trimmed and the last occurrence is used, so "u@x@dom" gives user "u@x"
        // and domain "dom".
        int l_atIndex = p_usernameAtDomain.lastIndexOf(l_domainDelimiter);
        if (l_atIndex != -1)
        {
            return new String[]{p_usernameAtDomain.substring(0,l_atIndex),p_usernameAtDomain.substring(l_atIndex + l_domainDelimiter.length(),p_usernameAtDomain.length())};
        }
        return null;
    }

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/util/api/UserAuthInfo.java#6 $");
    }

    // A user name of the form ALIAS/USERNAME, where ALIAS is a user storage alias,
    // means the user should be looked up in the directory with the given alias.
    private static final Pattern INLINE_DIRECTORY = Pattern.compile("(.*)/(.*?)");

}
