package com.bridelin.storageServer.api.installer;

/**
 * The JDBC driver class configured for a database could not be loaded.
 */
public class JDBCDriverNotFoundException extends InstallerClassNotFoundException
{
    /**
     * @param p_location The location where exception occurred.
     * @param p_driverClassName The driver class that could not be loaded.
     * @param p_cause The exception that caused this one.
     */
    public JDBCDriverNotFoundException( String p_location, String p_driverClassName, Throwable p_cause )
    {
        // The driver name serves as both message and class name; -1 because no database type is
        // known here.
        super( p_location, p_driverClassName, -1, p_cause );
    }
}
