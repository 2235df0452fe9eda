package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.sql.SQLException;

/**
 * A class to run a DB2 version of the Docstore upgrade from 4.2 to 4.3.
 *
 */

public class DB2DocstoreUpgradeFrom42To43 extends DocstoreUpgradeFrom42To43
{
	
    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DB2DocstoreUpgradeFrom42To43.java,v 51.1 2005/11/15 01:02:36 jdoe Exp $");
    }


    /**
     * Constructor.
     */
    public DB2DocstoreUpgradeFrom42To43(ProgressAnnouncer p_announcer)
    {
        super(p_announcer);
    }
    


	/**
	 * Step through and rename any 'former' table.  We pass the version info
	 * that we need from the context
	 */
	protected void stepRenameTable( UpgradeContext p_context, SqlTable p_table, 
																	String p_versionPrefix ) 
	throws InstallModelException
	{
		try
		{
			// The XYF_PERMISSIONS package is created before XYF_CACHED_PRINCIPALS is renamed, the
			// same as in the 4.1 to 4.2 upgrade.
			if ( p_table.getName().equals("XYF_CACHED_PRINCIPALS") )
			{
				//run the create package statement of the XYF_PERMISSIONS table first
				String sql = (String)((DocstoreInstaller)((DatabaseInfoImpl)p_context.getDatabaseInfo())
						.getInstaller()).getCreateFilesPackageBodies().get(new String("XYF_PERMISSIONS"));
				p_context.getStatement().execute(sql);
			}

		// now rename the table
			String l_tableName = p_table.getName();
			p_context.getStatement().execute("RENAME TABLE " + l_tableName +
		             " TO " + InstallerUtil.truncateTableName(l_tableName, p_versionPrefix));
		}
		catch ( SQLException l_sqle )
		{
				// Both failure types are wrapped in InstallModelException with the table name for
				// the upgrade engine.
				throw new InstallModelException( "UPGRADE", "Illegal rename table: '" +
					p_table.getName() + "'", l_sqle   );
		}
		catch ( NoValueException l_nve )
		{
				throw new InstallModelException( "UPGRADE", "Illegal rename table: '" +
					p_table.getName() + "'", l_nve   );
		}
	}


	/**
	 * Re-create the table using the connection, statement
	 * from the UpgradeContext
	 */
	protected void stepRecreateTable( UpgradeContext p_context, SqlTable p_table, 
													 int p_first, int p_second, int p_third )
	throws NoValueException, SQLException
	{
		super.stepRecreateTable(p_context, p_table, p_first, p_second, p_third);

		// The package is created again after the parent has recreated XYF_CACHED_PRINCIPALS.
		if ( p_table.getName().equals("XYF_CACHED_PRINCIPALS") )
	{
		//create the package of the XYF_PERMISSIONS table 
			String sql = (String)((DocstoreInstaller)((DatabaseInfoImpl)p_context.getDatabaseInfo())
					.getInstaller()).getCreateFilesPackageBodies().get(new String("XYF_PERMISSIONS"));
			p_context.getStatement().execute(sql);
	}
	}
    
    

	/**
	 * Step through and rename any 'former' index.
	 */
	protected void stepRenameIndex( UpgradeContext p_context, SqlTable p_table,
		             						Index p_index, String p_versionPrefix) throws SQLException
	{
	// first, get the name of the existing index
		String l_formerName = p_index.getName();

	// now set the new name of the index
		p_context.getStatement().execute("RENAME INDEX " + l_formerName + " TO " +
            InstallerUtil.truncateIndexName(l_formerName,p_versionPrefix));
	}

}
