package com.bridelin.exec;

import java.io.File;

/**
 * Creates the Exec objects that run external commands.
 */
public class ExecFactory
{
    /**
     * One shared instance; the factory holds no state.
     */
    private static final ExecFactory m_instance = new ExecFactory();

    public static ExecFactory getInstance()
    {
        return m_instance;
    }

    public Exec getExec(String[] p_processSpec)
    {
        // No extra environment, the current directory and no timeout.
        return new Exec(p_processSpec, null, null, null);
    }

    /**
     * @param p_timeout timeout in milliseconds; null or a negative value waits without limit
     */
    public Exec getExec(String[] p_processSpec, Long p_timeout)
    {
        return new Exec(p_processSpec, null, null, p_timeout);
    }

    /**
     * @param p_env environment entries "NAME=value" added to the inherited ones; may be null
     * @param p_workingDir the directory to run in; null runs in the current directory
     */
    public Exec getExec(String[] p_processSpec, String[] p_env, File p_workingDir, Long p_timeout)
    {
        return new Exec(p_processSpec, p_env, p_workingDir, p_timeout);
    }
}
