/*
 * Stand-in for the com.oakgrovesystems process-mediation library, which no registry serves.
 * Written from the calling project's use of it; it is not the library's own code.
 */
package com.oakgrovesystems.reactor.processMediation;

import com.oakgrovesystems.reactor.ReactorObjectId;

import java.util.Map;

/**
 * A named value of a process: a short, searchable index value and an unlimited large value.
 */
public class Operand extends ProcessMediationObject
{
    /** Longest index value kept; longer text belongs in the large value. */
    private static final int MAX_INDEX_VALUE_LENGTH = 2000;

    private String m_indexValue;
    private String m_largeValue;
    private ReactorObjectId m_process;

    public String getIndexValue()
    {
        return m_indexValue;
    }

    public void setIndexValue(String p_value) throws OperandLengthException
    {
        if (p_value != null && p_value.length() > MAX_INDEX_VALUE_LENGTH)
            throw new OperandLengthException("Operand " + getLabel() + " value has " + p_value.length()
                + " characters, more than " + MAX_INDEX_VALUE_LENGTH);
        m_indexValue = p_value;
    }

    public String getLargeValue()
    {
        return m_largeValue;
    }

    public void setLargeValue(String p_value)
    {
        m_largeValue = p_value;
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
