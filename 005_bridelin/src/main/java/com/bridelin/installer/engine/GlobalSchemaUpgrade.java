/*
 * Base for upgrades of the global schema. It offers the step helpers that parameter and sequence
 * steps call, plus an entry point that runs the upgrade on a plain UpgradeContext. Rows are
 * written in one of two ways. Some use SQL looked up in the installer's map of insert statements,
 * keyed by table name, a slash and the item name. Others use fixed INSERT or UPDATE text bound
 * through prepared statements on the global schema connection. Only stepCreateSequence uses the
 * primary connection and commits; the other helpers do not commit.
 */
package com.bridelin.installer.engine;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.api.BridelinException;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.databases.TableHandler;
import com.bridelin.storageServer.admin.ParameterData;
import com.bridelin.storageServer.api.installer.DatabaseInfo;
import com.bridelin.storageServer.api.installer.GlobalSchemaInfo;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * <p>Performs common functions for global schema upgrade operations.</p>
 *
 * @version $Revision: 51.5 $
 */
public abstract class GlobalSchemaUpgrade extends Upgrade
{
    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/engine/GlobalSchemaUpgrade.java,v 51.5 2006/05/18 17:29:07 devuser1 Exp $");
    }

    /**
     * Constructor to allow a reference to the progress announcer by subclasses.
     */
    public GlobalSchemaUpgrade(ProgressAnnouncer p_announcer)
    {
        super(p_announcer);
    }
    
    /**
     * <p>Add the named parameter to the Bridelin metadata database with its default value.</p>
     */
    protected void stepAddParameter(UpgradeContext p_context, String p_paramName)
        throws SQLException, NoValueException
    {
    	DatabaseInfo l_dbInfo = p_context.getDatabaseInfo();
    	// Needs the context's DatabaseInfo to be a DatabaseInfoImpl whose installer is a
    	// GlobalSchemaInstaller; for parameter p the key is XY_SERVER_GROUP_PARAMETERS/p.
    	String l_sql = (String) ((GlobalSchemaInstaller)((DatabaseInfoImpl)l_dbInfo).getInstaller()).getInsertBridelinRows().get("XY_SERVER_GROUP_PARAMETERS/" + p_paramName);
    	PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
        l_stmt.execute();
    }

    /**
     * <p>Add the named parameter to the Bridelin metadata database with its default value.</p>
     */
    protected void stepAddParameterPre5160(UpgradeContext p_context, String p_paramName)
        throws SQLException, NoValueException, InstallModelException
    {
        try
        {
            // The default is found by name through the parameter index and turned to text with
            // String.valueOf, so it is always bound as a string.
            String l_defaultValue = String.valueOf(ParameterData.getDefaultValue(ParameterData.getParameterIndex(p_paramName)));
            // Every row goes into group 'default' with OVERRIDEABLE set to 'Y'; this form writes
            // the value into PARAMETER_VALUE, while stepAddParameterPre4331 uses VALUE.
            String l_sql = "INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, OVERRIDEABLE, PARAMETER_VALUE) "
                           + "VALUES ('default', ?, 'Y', ?)";

        	PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
            l_stmt.setString(1, p_paramName);
            l_stmt.setString(2, l_defaultValue);
            l_stmt.execute();
        }
        catch (InternalException l_ie)
        {
            // An InternalException raised in the block is printed, then wrapped with the parameter
            // name; SQLException is left to the caller.
            l_ie.printStackTrace();
            throw new InstallModelException("UPGRADE",
                                            "Illegal parameter: '" + p_paramName + "'",
                                            l_ie);
        }
    }

    /**
     * <p>Add the named parameter to the Bridelin metadata database with its default value.</p>
     */
    protected void stepAddParameterPre4331(UpgradeContext p_context, String p_paramName)
        throws SQLException, NoValueException, InstallModelException
    {
        try
        {
            String l_defaultValue = String.valueOf(ParameterData.getDefaultValue(ParameterData.getParameterIndex(p_paramName)));
            // Same as stepAddParameterPre5160 except that the value column is named VALUE.
            String l_sql = "INSERT INTO XY_SERVER_GROUP_PARAMETERS (GROUP_NAME, PARAMETER_NAME, OVERRIDEABLE, VALUE) "
                           + "VALUES ('default', ?, 'Y', ?)";
            PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
            l_stmt.setString(1, p_paramName);
            l_stmt.setString(2, l_defaultValue);
            l_stmt.execute();
        }
        catch (InternalException l_ie)
        {
            l_ie.printStackTrace();
            throw new InstallModelException("UPGRADE",
                                            "Illegal parameter: '" + p_paramName + "'",
                                            l_ie);
        }
    }
    
    
    /**
     * <p>Rename the named parameter to the Bridelin metadata database.</p>
     */
    protected void stepRenameParameter(UpgradeContext p_context, String p_oldParamName, String p_newParamName)
        throws SQLException, NoValueException, InstallModelException
    {
        // There is no GROUP_NAME filter, so rows with the old name are renamed in every group. If
        // none match, executeUpdate returns 0 and nothing reports it.
        String l_sql = "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_NAME = ? WHERE PARAMETER_NAME = ?";
        PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
        l_stmt.setString(1, p_newParamName);
        l_stmt.setString(2, p_oldParamName);
        l_stmt.executeUpdate();

    }  


    protected void stepAddSequence(UpgradeContext p_context, String p_sequenceName)
    throws SQLException, NoValueException
    {
    	DatabaseInfo l_dbInfo = p_context.getDatabaseInfo();
    	// The key is XY_SEQUENCES/ plus the sequence name, and the statement runs on the global
    	// schema connection.
    	String l_sql = (String) ((GlobalSchemaInstaller)((DatabaseInfoImpl)l_dbInfo).getInstaller()).getInsertBridelinRows().get("XY_SEQUENCES/" + p_sequenceName);
    	PreparedStatement l_stmt = p_context.getBridelinDbPreparedStatement(l_sql);
    	l_stmt.execute();
    }
    
      
    protected void stepCreateSequence(UpgradeContext p_context, String p_tableName) 
    throws SQLException, NoValueException
    {
        //add row into XY_SEQUENCES for table

		DatabaseInfo l_dbInfo = p_context.getDatabaseInfo();
		// Same map and key form as stepAddSequence, but keyed by the table name.
		String l_sql = (String)((GlobalSchemaInstaller)((DatabaseInfoImpl)l_dbInfo).getInstaller()).getInsertBridelinRows().get("XY_SEQUENCES/" + p_tableName);
		
		// Runs on the primary connection, which for a DocstoreUpgradeContext is the files
		// database, and commits that connection straight away.
		Connection l_conn = p_context.getPrimaryDbConnection();
		p_context.getPreparedStatement(l_conn, l_sql).execute();
		l_conn.commit();
    }
           
    
    public void upgrade(GlobalSchemaInfo p_dbInfo)
        throws BridelinException
    {
        // p_dbInfo must be a DatabaseInfoImpl; its connection serves as the global schema
        // connection.
        Connection l_connection = ((DatabaseInfoImpl)p_dbInfo).getConnection();
        TableHandler l_tableHandler = ((DatabaseInfoImpl)p_dbInfo).getTableHandler();
        upgrade(l_connection, p_dbInfo, l_tableHandler);
    }


    public void upgrade(Connection p_bridelinDBCon, GlobalSchemaInfo p_globalSchemaInfo, TableHandler p_tableHandler)
        throws InstallModelException, NoValueException, BridelinException
    {
        // A plain UpgradeContext is enough because the global schema upgrade uses only the Bridelin
        // connection.
        UpgradeContext l_upgradeContext = new UpgradeContext(this,p_bridelinDBCon, p_globalSchemaInfo, p_tableHandler);
        // Hands the context to the inherited upgrade(UpgradeContext).
        upgrade(l_upgradeContext);
    }
}
