package com.bridelin.installer.upgrades;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.NoValueException;
import com.bridelin.common.dbAbstract.Index;
import com.bridelin.common.dbAbstract.SqlTable;
import com.bridelin.installer.DatabaseInfoImpl;
import com.bridelin.installer.DocstoreInfoInternal;
import com.bridelin.installer.ProgressAnnouncer;
import com.bridelin.installer.engine.DocstoreInstaller;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.installer.util.InstallerUtil;
import com.bridelin.storageServer.api.installer.InstallModelException;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A class to run a DB2 version of the Docstore upgrade from 4.1 to 4.2.
 *
 */

public class DB2DocstoreUpgradeFrom41To42 extends DocstoreUpgradeFrom41To42
{
	
    static
    {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/installer/upgrades/DB2DocstoreUpgradeFrom41To42.java,v 51.2 2006/03/21 01:59:07 jdoe Exp $");
    }


    /**
     * Constructor.
     */
    public DB2DocstoreUpgradeFrom41To42(ProgressAnnouncer p_announcer)
    {
        super(p_announcer);
    }
    
    /**
	 * Rename the XYF_NAMESPACES table using the V410_ prefix
	 */
	public void stepRenameNamespaceTable(UpgradeContext p_context)
	throws Exception
	{
		String l_tableName = "XYF_NAMESPACES";		
	    // The new name comes from the "V410_" prefix, so later steps can read the 4.1 namespace
	    // data from the renamed table.
	    p_context.getStatement().execute("RENAME TABLE " + l_tableName + " TO " + InstallerUtil.truncateTableName(l_tableName,"V410_"));
	}
	/**
	 * Manually add the short string column to the
	 * XYF_FILE_PROPERTIES table.
	 */	
	public void stepAddShortString(UpgradeContext p_context)
	throws SQLException
	{		
		StringBuffer stmt = new StringBuffer();
		stmt.append("ALTER TABLE XYF_FILE_PROPERTIES");
		// VARCHAR(900) matches the width the other string casts in this upgrade use, such as the
		// STRING columns in XYF_FILE_INDEXED_PROPS.
		stmt.append(" ADD SHORT_STRING_VALUE VARCHAR(900)");

	    p_context.getStatement().execute(stmt.toString());
	}
	/**
	 * Create a temp table that has namespace, prop name, and prop id. Used to lookup prop ids
	 */
	public void stepCreatePropTempTable(UpgradeContext p_context)
	throws Exception
	{
		Statement stmt = p_context.getStatement();	
		
		String tableName = "V410_PROP_TEMP";	
		StringBuffer createTable = new StringBuffer();
		createTable.append("CREATE TABLE ").append(tableName).append(" ");
		createTable.append("(NAMESPACE_ID INT, ");
		createTable.append(" PROPERTY_NAME VARCHAR(2000), ");
		// This table has no keys or indexes; it only serves to look up PROP_DEF_ID by namespace
		// and property name.
		createTable.append(" PROP_DEF_ID INT)");
		stmt.execute(createTable.toString());
	}


	/**
	 * Step to reinsert the data copied by the installer
	 * into XYF_FILE_INDEXED_PROPS.
	 */
	public void stepRepopulateXYF_FIPTable2(UpgradeContext p_context) 
	throws Exception
	{
		StringBuffer l_sql = new StringBuffer();
		l_sql.append("INSERT INTO XYF_FILE_INDEXED_PROPS (");
		l_sql.append("FILE_ID,VERSION_NUMBER,STRING1,STRING2,STRING3,STRING4,STRING5,");
		l_sql.append("LONG1,LONG2,LONG3,LONG4,LONG5,");
		l_sql.append("TIMESTAMP1,TIMESTAMP2,TIMESTAMP3,TIMESTAMP4,TIMESTAMP5");
		// Only three of the five string, long and timestamp slots existed in the old table. Slots
		// 4 and 5 are filled with NULL, cast because DB2 needs a type for NULL in a select list.
		l_sql.append(") SELECT FILE_ID,VERSION_NUMBER,STRING1,STRING2,STRING3,");
		l_sql.append("CAST(NULL AS VARCHAR(900)),CAST(NULL AS VARCHAR(900)),");
		l_sql.append("LONG1,LONG2,LONG3,CAST(NULL AS BIGINT),CAST(NULL AS BIGINT),");
		l_sql.append("TIMESTAMP1,TIMESTAMP2,TIMESTAMP3,CAST(NULL AS TIMESTAMP),CAST(NULL AS TIMESTAMP)");
		l_sql.append(" FROM V410_2_XYF_FILE_INDEXED_PROPS");
		
		p_context.getStatement().execute(l_sql.toString());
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
			// The package that reads XYF_CACHED_PRINCIPALS is dropped before the table is renamed,
			// and created again after the table is recreated.
			if ( p_table.getName().equals("XYF_CACHED_PRINCIPALS") )
			{
				//drop the package of the XYF_PERMISSIONS table first
				String sql = (String)((DocstoreInstaller)((DatabaseInfoImpl)p_context.getDatabaseInfo())
						.getInstaller()).getDropFilesPackageBodies().get(new String("XYF_PERMISSIONS"));
				p_context.getStatement().execute(sql);
			}

		// now rename the table
			String l_tableName = p_table.getName();
			p_context.getStatement().execute("RENAME TABLE " + l_tableName +
		             " TO " + InstallerUtil.truncateTableName(l_tableName, p_versionPrefix));
		}
		catch ( SQLException l_sqle )
		{
				// SQL and missing-value failures are both wrapped in InstallModelException, so the
				// upgrade engine sees a single failure type that carries the table name.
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

		// The XYF_PERMISSIONS package is created after the parent has rebuilt
		// XYF_CACHED_PRINCIPALS.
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
	
	
	
	/**
	 * Step to repopulate the 4.1 XYF_BANDWIDTH_USAGE table
	 * with the data from 3.X
	 * 
	 */
	public void stepRepopulateBandwidthTable(UpgradeContext p_context)
				throws SQLException, NoValueException
	{
		//how many rows to insert at one time
		int l_noofSequenceNums = 2000;
		
		//get rows to be moved from old tab to new tab
		//at this step in the docstore upgrade, both tables exist in the db
		// and we're going to get rid of the old one, but not yet
		
		while (true)
         {
             //always doing this many, so get our batch of seq. nums up front
             int l_firstSequenceNum =
	         				getNextSequenceValues(p_context, "xyf_bandwidth_usage", l_noofSequenceNums);
	         
             // Roots still to move are fetched again on every pass. Rows already handled carry
             // BANDWIDTH_QUOTA = -99, which lets the loop end and lets a restarted run pick up
             // where it stopped.
             String l_docstoreID = ((DocstoreInfoInternal)
	          					p_context.getDatabaseInfo()).getDocstoreId().getValue();
             ResultSet l_rootsAndBandwidths = getUnmovedRootBandwidths(p_context, l_docstoreID);
                                 
             
             //stop if we're done
             if( !l_rootsAndBandwidths.next()) break;
             
             Connection l_conn = p_context.getPrimaryDbConnection(); 
             Connection l_bridelinConn = p_context.getBridelinDbConnection(); 
             
            // The cursor is already on a row when this loop starts. The loop advances it at the
            // bottom and stops after at most 2000 rows or when the rows run out.
            for( int i = 0; i < l_noofSequenceNums; i++)
            {                    
                 long l_quota = l_rootsAndBandwidths.getLong(1);
                
                 String l_rootDir = l_rootsAndBandwidths.getString(2); //already encoded
                 int l_virtualServer = l_rootsAndBandwidths.getInt(3);
                 
                // A negative quota, including the -99 marker, copies no usage row, but the root is
                // still marked done below.
                if(l_quota >= 0)
                {
                     // The ID is derived from the sequence value. For example, a first value of
                     // 5000 gives rows 5000 through 6999 in this batch.
                     BigDecimal l_id = getNextBandwidthID(1, l_firstSequenceNum + i);                                                   
                                                         
					/*
					 * Insert target row with insert ... select 
					 */
					StringBuffer l_insertSql = new StringBuffer();
					l_insertSql.append("INSERT INTO XYF_BANDWIDTH_USAGE ( ");
					l_insertSql.append("DIRECTORY, ");
					l_insertSql.append("DIRECTORY_VIRTUAL_SERVER, ");
					l_insertSql.append("PERIOD_START, ");
					l_insertSql.append("BYTES_THIS_PERIOD, ");
					l_insertSql.append("TOTAL_START, ");
					l_insertSql.append("BYTES_TOTAL, ");
					l_insertSql.append("BANDWIDTH_QUOTA, ");
					l_insertSql.append("BANDWIDTH_ID ) ");
					// DB2 rejects untyped parameter markers in a select list, so every bind is
					// cast to its target column type.
					l_insertSql.append(" SELECT CAST(? AS VARCHAR(900)), CAST (? AS INT), "); 
					l_insertSql.append(" PERIOD_START, BYTES_THIS_PERIOD, TOTAL_START, BYTES_TOTAL, ");
					l_insertSql.append(" CAST(? AS BIGINT), CAST(? AS NUMERIC(20,10)) ");
					l_insertSql.append(" FROM V410_XYF_BANDWIDTH_USAGE ");
					l_insertSql.append(" WHERE ROOT_DIRECTORY = ? AND ROOT_DIRECTORY_VIRTUAL_SERVER = ?");
					
					PreparedStatement l_stmt = 
						p_context.getPreparedStatement(l_conn, l_insertSql.toString());
					l_stmt.setString(1, l_rootDir);
					l_stmt.setInt(2, l_virtualServer);
					l_stmt.setLong(3, l_quota);
					l_stmt.setBigDecimal(4, l_id);
					l_stmt.setString(5, l_rootDir);
					l_stmt.setInt(6, l_virtualServer);				   
					l_stmt.execute();                    
            	}
					
				/*
				 * Mark old quota row as done, done with that quota
				 */
				 StringBuffer l_doneSql = new StringBuffer();
				 // The done marker is written on the Bridelin connection while the copy runs on the
				 // primary one. The primary connection is committed first, so a root is never left
				 // marked done while its copied rows are not committed.
				 l_doneSql.append("UPDATE XY_ROOT_DIRECTORIES ");
				 l_doneSql.append(" SET BANDWIDTH_QUOTA = -99 ");
				 l_doneSql.append(" WHERE ROOT_DIRECTORY_NAME = ? AND ");
				 l_doneSql.append(" ROOT_DIRECTORY_VIRTUAL_SERVER = ?");
								 
				PreparedStatement l_stmt = 
					p_context.getPreparedStatement(l_bridelinConn, l_doneSql.toString());
				l_stmt.setString(1, l_rootDir);
				l_stmt.setInt(2, l_virtualServer);				   
				l_stmt.execute();
								 
                if(!l_rootsAndBandwidths.next()) break;
            }                
            l_conn.commit();
            l_bridelinConn.commit();
         }
	}
	
	
	/**
	 * Return a sql string that will retrieve a distinct list
	 * of property names - dependent on DB - DB2 has a "fetch first"
	 * limit clause.
	 * @param p_where iff true, the set of property names will exclude
	 * 		 anything <= the property name that is passed in as a bind
	 */
	protected String getSelectDistinctPropNamesWithLimit(boolean p_where)
	{
		StringBuffer l_buffer = new StringBuffer();
		l_buffer.append("SELECT DISTINCT(PROPERTY_NAME) ");
		l_buffer.append("FROM V410_XYF_FILE_PROPERTIES ");
		l_buffer.append("WHERE PROPERTY_NAMESPACE_ID = ? ");
		if (p_where)
		{
			l_buffer.append("AND PROPERTY_NAME > ? ");
		}
		l_buffer.append("ORDER BY PROPERTY_NAME ");
		// The limit of 10000 rows depends on ORDER BY. The caller pages by passing the last name
		// it read as the "PROPERTY_NAME > ?" bind.
		l_buffer.append("FETCH FIRST 10000 ROWS ONLY ");  // read 10,000 rows at a time
		
		return l_buffer.toString();	
	}
	
	
	/**
	 * A DB2 version of the same method as the parent:
	 * adds 0 to the bind variable so that DB2 treats it
	 * as a number.
	 */
	protected String getIntBindInSelect() 
	{
		// "?+0" makes DB2 infer an integer type for a marker that would otherwise have no type in
		// a select list.
		return "?+0";
	}
	
	/**
	 * A DB2 version of the same method as the parent:
	 * concatenates '' to the bind variable so that DB2 treats
	 * it as a string.
	 */
	protected String getStringBindInSelect() 
	{
		// "?||''" makes DB2 infer a string type for an otherwise untyped marker.
		return "?||''";
	}

}
