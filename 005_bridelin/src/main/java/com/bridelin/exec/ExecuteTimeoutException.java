package com.bridelin.exec;

/**
 * Thrown when an external command runs longer than its timeout and is killed.
 */
public class ExecuteTimeoutException extends ExecuteException
{
    /**
     * The process has already been killed, so no exit code is read.
     */
    public ExecuteTimeoutException(String p_message)
    {
        super(p_message);
    }
}
