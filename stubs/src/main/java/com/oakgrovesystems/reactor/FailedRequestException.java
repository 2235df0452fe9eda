/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor;

/**
 * A reactor request that could not be carried out.
 */
public class FailedRequestException extends Exception
{
    private final int m_code;
    private final String m_userMessage;
    private final String m_debugInfo;

    public FailedRequestException(int p_code, String p_message, String p_userMessage, String p_debugInfo)
    {
        super(p_message);
        m_code = p_code;
        m_userMessage = p_userMessage;
        m_debugInfo = p_debugInfo;
    }

    public int getCodeNumber()
    {
        return m_code;
    }

    public String getUserMessage()
    {
        return m_userMessage;
    }

    public String getDebugInfo()
    {
        return m_debugInfo;
    }
}
