package com.bridelin.storageServer.api.installer;

/**
 * A connection to the database could not be made with the settings given.
 */
public class CanNotConnectException extends InstallModelException
{
    /**
     * @param p_location The location where exception occurred.
     * @param p_message Exception message string.
     */
    public CanNotConnectException( String p_location, String p_message )
    {
        // For a failure described only by a message.
        super( p_location, p_message );
    }

    /**
     * @param p_location The location where exception occurred.
     * @param p_cause The exception that caused this one.
     */
    public CanNotConnectException( String p_location, Throwable p_cause )
    {
        // Passes the original exception as cause so its stack trace is kept.
        super( p_location, p_cause );
    }
}
