package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.storageServer.api.installer.DocstoreInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * <p>An <code>UpgradeContext</code> for upgrading docstore information.</p>
 *
 * @version $Revision: 51.1 $
 */
public class DocstoreUpgradeContext extends UpgradeContext
{
    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/DocstoreUpgradeContext.java,v 51.1 2005/11/15 01:02:45 devuser1 Exp $");
    }

    /** Connection to the docstore database */
    private Connection m_filesDBCon;

    /** Files schema username */
    private String     m_filesUsername;

    /** Name of the docstore that is being upgraded */
    private String     m_docStoreName;

    /**
     * The Bridelin connection goes to the base context; the files connection, username and docstore
     * name are kept here.
     */
    public DocstoreUpgradeContext(Upgrade p_upgrade, Connection p_filesDBCon, Connection p_bridelinDBCon, String p_filesUsername, String p_docStoreName, DocstoreInfo p_dbInfo, TableHandler p_tableHandler)
    {
        super(p_upgrade, p_bridelinDBCon, p_dbInfo, p_tableHandler);

        m_filesDBCon     = p_filesDBCon;
        m_filesUsername  = p_filesUsername;
        m_docStoreName   = p_docStoreName;
    }

    /** {@inheritDoc} */
    public Connection getPrimaryDbConnection()
    {
        return getFilesDbConnection();
    }

    /** {@inheritDoc} */
    public Connection getFilesDbConnection()
    {
        return m_filesDBCon;
    }

    public PreparedStatement getFilesDbPreparedStatement(String p_sql) throws SQLException
    {
        // Prepared through the base context helper so files statements are built the same way as
        // Bridelin ones.
        return getPreparedStatement(getFilesDbConnection(), p_sql);
    }

    public String getFilesUsername()
    {
        return m_filesUsername;
    }

    public String getDocStoreName()
    {
        return m_docStoreName;
    }
}
