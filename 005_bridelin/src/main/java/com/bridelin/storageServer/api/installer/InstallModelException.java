package com.bridelin.storageServer.api.installer;

import com.bridelin.common.api.BridelinException;

/**
 * Base exception for failures while installing, upgrading or inspecting a Bridelin installation.
 * The location names the code point that raised it; the message is either a message key or text.
 */
public class InstallModelException extends BridelinException
{
    /**
     * @param p_location The location where exception occurred.
     * @param p_message Exception message string or message key.
     */
    public InstallModelException( String p_location, String p_message )
    {
        // Location and message are joined with one space, e.g. "Setup.run" and "db.missing" give
        // "Setup.run db.missing". A null part prints as "null".
        super( p_location + " " + p_message );
    }

    /**
     * @param p_location The location where exception occurred.
     * @param p_cause The exception that caused this one.
     */
    public InstallModelException( String p_location, Throwable p_cause )
    {
        // Unlike the other constructors, the location alone becomes the message here.
        super( p_location, p_cause );
    }

    /**
     * @param p_location The location where exception occurred.
     * @param p_message Exception message string or message key.
     * @param p_cause The exception that caused this one.
     */
    public InstallModelException( String p_location, String p_message, Throwable p_cause )
    {
        super( p_location + " " + p_message, p_cause );
    }
}
