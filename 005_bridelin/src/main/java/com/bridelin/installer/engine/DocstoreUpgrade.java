/*
 * Base for upgrades of a single docstore. The DocstoreInfo entry point pulls five things out of
 * the info object: the files connection, the global schema connection, the docstore name, the
 * files username and the table handler. The second overload wraps them in a DocstoreUpgradeContext
 * and runs the inherited upgrade(UpgradeContext) on it. That context returns the files connection
 * as its primary connection, so steps using the primary connection act on the docstore database.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.storageServer.api.installer.DocstoreInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;

/**
 * <p>Performs the common function of a docstore upgrade.</p>
 *
 * @version $Revision: 51.1 $
 */
public abstract class DocstoreUpgrade extends Upgrade
{
    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/DocstoreUpgrade.java,v 51.1 2005/11/15 01:02:45 devuser1 Exp $");
    }

    /**
     * Docstore upgrades run against two databases: the docstore's files database and the global
     * Bridelin schema.
     */
    protected DocstoreUpgrade(ProgressAnnouncer p_announcer)
    {
        super(p_announcer);
    }

    public void upgrade(DocstoreInfo p_dbInfo) throws BridelinException
    {
        // Both p_dbInfo and its global schema info must be DatabaseInfoImpl instances, or these
        // casts throw ClassCastException.
        Connection l_filesDBCon = ((DatabaseInfoImpl)p_dbInfo).getConnection();
        Connection l_bridelinDBCon = ((DatabaseInfoImpl)p_dbInfo.getGlobalSchemaInfo()).getConnection();
        String l_docstoreName = p_dbInfo.getDocstoreName().getValue();
        String l_filesUsername = p_dbInfo.getUsername().getValue();
        TableHandler l_tableHandler = ((DatabaseInfoImpl)p_dbInfo).getTableHandler();

        // In this call the username comes before the docstore name, the reverse of the order they
        // were read above.
        upgrade(l_filesDBCon, l_bridelinDBCon, l_filesUsername, l_docstoreName, p_dbInfo, l_tableHandler);
    }


    public void upgrade(Connection p_filesDBCon, Connection p_bridelinDBCon, String p_filesUsername, String p_docStoreName, DocstoreInfo p_dbInfo, TableHandler p_tableHandler)
    throws InstallModelException, NoValueException, BridelinException
    {
        UpgradeContext l_upgradeContext = new DocstoreUpgradeContext(this, p_filesDBCon, p_bridelinDBCon, p_filesUsername, p_docStoreName, p_dbInfo, p_tableHandler);
        upgrade(l_upgradeContext);
    }
}
