package com.bridelin.installer.databases.mssql;

import com.bridelin.installer.databases.DatabaseInfoImpl;
import com.bridelin.storageServer.api.installer.InstallModel;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The parent class of the MSSQL global schema and docstore settings.
 */
public abstract class MSSQLDatabaseInfoImpl extends DatabaseInfoImpl
{
    public MSSQLDatabaseInfoImpl(InstallModel p_parent)
    {
        super(p_parent);
        // The jTDS driver class is set as the default for every MSSQL global schema and docstore
        // that builds on this class.
        getSettableDriverClassName().setDefault("net.sourceforge.jtds.jdbc.Driver");
        // 2 is the database type code of MSSQL.
        m_databaseType = 2;
    }

    /**
     * Grants the database user the right to execute the stored procedures of the docstore.
     *
     * @param p_dbcon connection to the docstore
     * @param p_username the database user of the docstore
     */
    public void executeGrantPermissions(Connection p_dbcon, String p_username) throws SQLException
    {
        // The statement is closed in finally, so it is released even when a grant fails. If the
        // first grant fails, the second one is not attempted.
        Statement l_stmt = p_dbcon.createStatement();
        try
        {
            // p_username is inserted into the statement text exactly as given, so it must already
            // be a valid database user name.
            l_stmt.execute("GRANT EXECUTE ON XYF_BLOB_WRITE TO " + p_username);
            l_stmt.execute("GRANT EXECUTE ON XYF_PERMISSIONS TO " + p_username);
        }
        finally
        {
            l_stmt.close();
        }
    }
}
