package com.bridelin.storageServer.api.installer;

/**
 * A step the operation depends on has not been done yet.
 */
public class NotReadyException extends InstallModelException
{
    /**
     * @param p_location The location where exception occurred.
     * @param p_message Exception message string or message key.
     */
    public NotReadyException( String p_location, String p_message )
    {
        // Declared by getGlobalSchema and newDocumentStore when an earlier install step is
        // missing.
        super( p_location, p_message );
    }
}
