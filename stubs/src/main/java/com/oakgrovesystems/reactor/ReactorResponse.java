/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor;

import java.io.Serializable;

/**
 * Outcome of a reactor request: code 200 on success; 400 and above mark a failure (420 means the
 * object was not found).
 */
public class ReactorResponse implements Serializable
{
    private int m_code = 200;
    private String m_message = "OK";
    private String m_debugInfo = "";

    public boolean failed()
    {
        return m_code >= 400;
    }

    /**
     * Marks this response as failed.
     */
    public void setFailure(int p_code, String p_message, String p_debugInfo)
    {
        m_code = p_code;
        m_message = p_message;
        m_debugInfo = p_debugInfo;
    }

    public int getCodeNumber()
    {
        return m_code;
    }

    public String getMessage()
    {
        return m_message;
    }

    public String getDebugInfo()
    {
        return m_debugInfo;
    }

    public String toString()
    {
        return m_code + " " + m_message + (m_debugInfo == null || m_debugInfo.isEmpty() ? "" : " (" + m_debugInfo + ")");
    }
}
