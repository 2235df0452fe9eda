/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import com.oakgrovesystems.reactor.ReactorObjectId;

import java.util.Map;

/**
 * Runs code when an event of the given name happens to its process. With source code type 1 the
 * source code is the name of a class implementing PolicyAction.
 */
public class Policy extends ProcessMediationObject
{
    /** Source code type: the source code names a Java class. */
    static final int SOURCE_JAVA_CLASS = 1;

    private String m_eventName;
    private String m_sourceCode;
    private int m_sourceCodeType;
    private ReactorObjectId m_process;

    public String getEventName()
    {
        return m_eventName;
    }

    public void setEventName(String p_eventName)
    {
        m_eventName = p_eventName;
    }

    public String getSourceCode()
    {
        return m_sourceCode;
    }

    public void setSourceCode(String p_sourceCode)
    {
        m_sourceCode = p_sourceCode;
    }

    public int getSourceCodeType()
    {
        return m_sourceCodeType;
    }

    public void setSourceCodeType(int p_type)
    {
        m_sourceCodeType = p_type;
    }

    public ReactorObjectId getProcess()
    {
        return m_process;
    }

    public void setProcess(ReactorObjectId p_process)
    {
        m_process = p_process;
    }

    ReactorObjectId owner()
    {
        return m_process;
    }

    void remap(Map<String, String> p_ids)
    {
        super.remap(p_ids);
        m_process = map(m_process, p_ids);
    }
}
