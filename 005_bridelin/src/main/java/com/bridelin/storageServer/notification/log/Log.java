/*
 * Logging contract for the error, info and trace levels, each with an enabled check; each call
 * takes a location and a message, and error can also take a Throwable.
 */
package com.bridelin.storageServer.notification.log;

public abstract interface Log
{
    public abstract boolean isErrorEnabled();

    public abstract boolean isInfoEnabled();

    public abstract boolean isTraceEnabled();

    public abstract void error(String p_strLoc, String p_strMsg);

    public abstract void error(String p_strLoc, String p_strMsg, Throwable p_e);

    public abstract void info(String p_strLoc, String p_strMsg);

    public abstract void trace(String p_strLoc, String p_strMsg);
}
