package com.bridelin.storageServer.api.installer;

import com.bridelin.installer.util.InstallerUtil;

/**
 * A class the installer needs, usually a JDBC driver, could not be loaded. It carries the class
 * name and, when known, the database type whose driver jar should hold it (-1 when unknown).
 */
public class InstallerClassNotFoundException extends InstallModelException
{
    /**
     * @param p_location The location where exception occurred.
     * @param p_message Exception message string.
     * @param p_cause The ClassNotFoundException, whose message names the missing class.
     */
    public InstallerClassNotFoundException( String p_location, String p_message, Throwable p_cause )
    {
        super( p_location, p_message, p_cause );
        // A ClassNotFoundException message names the missing class, so the name is taken from the
        // cause. With no cause it stays null, and the database type keeps its -1 default.
        m_className = p_cause == null ? null : p_cause.getMessage();
    }

    /**
     * @param p_location The location where exception occurred.
     * @param p_className The class that could not be loaded.
     * @param p_databaseType The database type id whose driver holds the class, -1 if unknown.
     * @param p_cause The exception that caused this one.
     */
    public InstallerClassNotFoundException( String p_location, String p_className, int p_databaseType, Throwable p_cause )
    {
        // The class name doubles as the message, so getMessage reads "<location> <className>".
        super( p_location, p_className, p_cause );
        m_className = p_className;
        m_databaseType = p_databaseType;
    }

    /**
     * @param p_location The location where exception occurred.
     * @param p_className The class that could not be loaded.
     * @param p_databaseTypeName The internal database type name whose driver holds the class.
     * @param p_cause The exception that caused this one.
     */
    public InstallerClassNotFoundException( String p_location, String p_className, String p_databaseTypeName, Throwable p_cause )
    {
        // A null type name maps to -1 without calling the lookup.
        this( p_location, p_className, p_databaseTypeName == null ? -1 : InstallerUtil.getDatabaseTypeInt( p_databaseTypeName ), p_cause );
    }

    /** The name of the class that could not be loaded. */
    public String getClassName()
    {
        return m_className;
    }

    /** The database type id whose driver should hold the class, or -1 if unknown. */
    public int getDatabaseTypeInt()
    {
        return m_databaseType;
    }

    private String m_className;
    /**
     * -1 means the database type is unknown; only the constructors that take a type change it.
     */
    private int m_databaseType = -1;
}
