package com.bridelin.storageServer.api.installer;

/**
 * The installed version cannot be upgraded by this installer.
 */
public class UnsupportedVersionException extends InstallModelException
{
    /**
     * @param p_location The location where exception occurred.
     * @param p_message Exception message string or message key.
     */
    public UnsupportedVersionException( String p_location, String p_message )
    {
        // Adds no state over InstallModelException; its type alone marks this case.
        super( p_location, p_message );
    }
}
