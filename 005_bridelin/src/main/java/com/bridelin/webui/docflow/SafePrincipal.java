package com.bridelin.webui.docflow;

import com.bridelin.security.api.Principal;
import com.bridelin.security.api.UserBase;

/**
 * A principal ID together with the principal it names, if that could be found; it can be
 * used for principals that may no longer exist. The no-argument form stands for the system
 * (NO_USER@PUBLIC), e.g. as the author of comments the server writes.
 */
public class SafePrincipal
{
    /**
     * The system ID is paired with a null principal, so getPrincipal returns null and isUser
     * returns false.
     */
    public static final String SYSTEM_PRINCIPAL_ID = "NO_USER@PUBLIC";

    public SafePrincipal()
    {
        this(SYSTEM_PRINCIPAL_ID, null);
    }

    public SafePrincipal(String p_principalID, Principal p_principal)
    {
        m_principalID = p_principalID;
        m_principal = p_principal;
    }

    /**
     * @return the principal ID as given, also when no principal was found for it
     */
    public String getRawPrincipalId()
    {
        return m_principalID;
    }

    /**
     * @return the principal, or null when it was not found
     */
    public Principal getPrincipal()
    {
        return m_principal;
    }

    public boolean isUser()
    {
        // instanceof is false for null, so a principal that was not found never counts as a user.
        return m_principal instanceof UserBase;
    }

    private final String m_principalID;
    private final Principal m_principal;
}
