package com.bridelin.exec;

/**
 * Thrown when an external command cannot be started or its run fails.
 */
public class ExecuteException extends Exception
{
    /**
     * Used when no underlying exception exists, e.g. when the command was never run.
     */
    public ExecuteException(String p_message)
    {
        super(p_message);
    }

    /**
     * Keeps the IOException or InterruptedException that stopped the start or the wait.
     */
    public ExecuteException(String p_message, Throwable p_cause)
    {
        super(p_message, p_cause);
    }
}
