package com.bridelin.storageServer.api.thumbnail;

import com.bridelin.common.api.ClassVersionCache;

/**
 * A result of external command execution. Return value, standard out and standard error.
 */
public class ExecResultInfo
{
    /**
     * Ctor
     * @param p_stdOut
     * @param p_stdErr
     * @param p_returnValue
     */
    public ExecResultInfo(String p_stdOut, String p_stdErr, int p_returnValue)
    {
        // Null output streams are kept as the empty-string defaults, so getStdOut and getStdErr
        // never return null.
        if (p_stdErr != null)
            m_stdErr = p_stdErr;
        if (p_stdOut != null)
            m_stdOut = p_stdOut;
        m_returnValue = p_returnValue;
    }

    public String getStdOut()
    {
        return m_stdOut;
    }

    public String getStdErr()
    {
        return m_stdErr;
    }

    public int getReturnValue()
    {
        return m_returnValue;
    }

    private String m_stdErr = "";
    private String m_stdOut = "";
    /**
     * Only a default; every constructor call replaces it with the supplied return value.
     */
    private int m_returnValue = -1;

    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/api/thumbnail/ExecResultInfo.java#2 $");
    }

}
