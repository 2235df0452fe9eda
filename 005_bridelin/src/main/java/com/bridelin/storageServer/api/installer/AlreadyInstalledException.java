package com.bridelin.storageServer.api.installer;

/**
 * The database schema or document store is already installed.
 */
public class AlreadyInstalledException extends InstallModelException
{
    /**
     * @param p_location The location where exception occurred.
     * @param p_message Exception message string or message key.
     */
    public AlreadyInstalledException( String p_location, String p_message )
    {
        // Both arguments pass unchanged to InstallModelException; this class only marks the case.
        super( p_location, p_message );
    }
}
