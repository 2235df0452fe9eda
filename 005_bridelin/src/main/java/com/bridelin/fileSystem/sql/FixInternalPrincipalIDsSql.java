package com.bridelin.fileSystem.sql;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.storageServer.tables.UPGRADE_RESTART;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** 
 *  DB Scripts during upgrade uses this class for SQL queries
 */
public class FixInternalPrincipalIDsSql
  {

  /**
   * Registers this class's version string with ClassVersionCache once, when the class is first
   * loaded.
   */
  static
    {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/FixInternalPrincipalIDsSql.java#2 $");
    }

  /** 
   * Checks to see if the step is in the restart table<br><br>
   * NOTE: JDBCConnection.getVarcharStmtParam() is used to build the parameter placeholder
   * and the value is then set using JDBC's setString function.
   *  
   * @param p_stepTable the table to query (this will be the similar to UPGRADE_RESTART.TABLENAME)
   * @param p_stepID the value to query for (this will be the similar to UPGRADE_RESTART.STEP)
   * @param p_dbcon the DB Connection
   * @return true if a row with STEP = p_stepID is in the p_stepTable table
   */
  public boolean doesRestartTableContainStep(String p_stepTable, String p_stepID, JDBCConnection p_dbcon) throws SQLException
    {

	     // The table name is concatenated into the SQL text, because JDBC cannot bind identifiers,
	     // so p_stepTable must be a known table name. Only the step value is bound as a parameter.
	     String l_sql = "SELECT STEP FROM "+p_stepTable
	    		 			+" WHERE STEP = "+p_dbcon.getVarcharStmtParam(UPGRADE_RESTART.STEP);

		 PreparedStatement l_stmt = null;
		 ResultSet l_rset = null;

		 try
			{

			l_stmt = p_dbcon.prepareStatement(l_sql);
			l_stmt.setString(1, p_stepID);

			l_rset = l_stmt.executeQuery();

			  // Only whether a row exists matters. Duplicate STEP rows still give true.
			  if (l_rset.next())
			    {
			    return true;
			    }
		    else
		      {
		      return false;
		      }

          }
        finally
          {
          // The finally block runs after either return, so the result set and statement are always
          // closed and any SQLException reaches the caller.
          if ( l_rset != null )
        	  {
			l_rset.close();
			l_rset = null;
        	  }
          if ( l_stmt != null )
        	  {
			l_stmt.close();
			l_stmt = null;
        	  }
          }

    }

 /**
   * Always reports that the table does not exist.
   *
   * @param p_tableName the name of the table
   * @param p_dbcon the DB Connection
   * @return false
   */
  public boolean tableExists(String p_tableName, Connection p_dbcon) throws SQLException
    {

    // The arguments are ignored and no query is run, so callers that branch on this result always
    // take the "missing" path.
    return false;

    }

  }
