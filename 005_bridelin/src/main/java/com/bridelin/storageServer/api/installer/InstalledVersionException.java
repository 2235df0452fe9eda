package com.bridelin.storageServer.api.installer;

/**
 * The installed module versions do not allow the operation.
 */
public class InstalledVersionException extends InstallModelException
{
    /**
     * @param p_location The location where exception occurred.
     * @param p_message Exception message string or message key.
     */
    public InstalledVersionException( String p_location, String p_message )
    {
        // Adds no state; its type alone lets callers tell version conflicts from other install
        // failures.
        super( p_location, p_message );
    }
}
