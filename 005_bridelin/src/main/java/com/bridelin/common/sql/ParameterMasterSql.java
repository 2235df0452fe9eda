package com.bridelin.common.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XY_RUNNING_SERVERS;
import com.bridelin.storageServer.tables.XY_SERVER_GROUPS;
import com.bridelin.storageServer.tables.XY_SERVER_GROUP_PARAMETERS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Map;

public class ParameterMasterSql {

  static {
	    // Registers this class's source revision string with ClassVersionCache when the class is
	    // first loaded.
	    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/sql/ParameterMasterSql.java#31 $");
	  }

	/**
	 * Updates the row first and inserts it only when it is missing. Calling this again with the
	 * same arguments leaves one row.
	 */
	public void setParameter(JDBCConnection p_dbcon, String p_value, String p_serverGroup, String p_parameterName)
	  throws InternalException
	  {
	  PreparedStatement l_stmt = null;
	  try
	    {
	    try
	      {
	      // Placeholder indexes follow the text order: value 1, parameter name 2, group name 3.
	      // They do not follow the method's argument order.
	      l_stmt = p_dbcon.prepareStatement(
            "UPDATE XY_SERVER_GROUP_PARAMETERS SET PARAMETER_VALUE = ?"
            + " WHERE PARAMETER_NAME = "+p_dbcon.getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.PARAMETER_NAME)
            +" AND GROUP_NAME = "+p_dbcon.getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.GROUP_NAME)
	                                  );
	    
	      l_stmt.setString(1, p_value);
	      l_stmt.setString(2, p_parameterName);
	      l_stmt.setString(3, p_serverGroup);
	    
	      int l_count = l_stmt.executeUpdate();
	      // Zero rows means the group has no row for this parameter yet, so fall through to the
	      // conditional insert. One or more rows means the value is now stored.
	      if (l_count == 0)
	        {
	        // need to do an insert instead
	        // INSERT INTO <table> (<fields>) SELECT <values> FROM BRIDELIN_DUAL WHERE EXISTS (SELECT 'X' FROM <table> WHERE <field> = <x>)
	        l_stmt.close();
	        // The insert runs only if the 'default' group already has a row for this parameter
	        // name. A name unknown to 'default' is silently not stored, and setParameter reports
	        // no error.
	        l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_SERVER_GROUP_PARAMETERS"
                                        + " (GROUP_NAME, PARAMETER_NAME, PARAMETER_VALUE) "
	                                      + "SELECT ?,?,? FROM BRIDELIN_DUAL WHERE EXISTS "
	                                      + "(SELECT 'X'"
                  	                    + "               FROM XY_SERVER_GROUP_PARAMETERS"
                  	                    + "               WHERE GROUP_NAME = 'default'"
                  	                    + "               AND PARAMETER_NAME = "+p_dbcon.getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.PARAMETER_NAME)+" )"
	                                     );
  	      // Four placeholders in text order: the three selected values, then the parameter name
  	      // for the EXISTS subquery. The name is bound twice, at indexes 2 and 4.
  	      l_stmt.setString(1, p_serverGroup);
  	      l_stmt.setString(2, p_parameterName);
  	      l_stmt.setString(3, p_value);
  	      l_stmt.setString(4, p_parameterName);
  	      l_stmt.executeUpdate();
  	      }
	      }
	    finally
	      {
	      // Closes whichever statement is current: the update, or the insert that replaced it. The
	      // update was already closed before being replaced.
	      if (l_stmt!=null)
	        l_stmt.close();
	      }
	    }
	  catch (SQLException l_se)
      {
	    throw new InternalException("ParameterMasterSql:10", l_se);
	    }
	  }
	
	/**
	 * Deleting a name or group that does not exist affects zero rows and is not an error.
	 */
	public void removeParameter(JDBCConnection p_dbcon, String p_serverGroup, String p_parameterName)
	  throws InternalException
	  {
	  PreparedStatement l_stmt = null;
	  try
	    {
	    try
	      {
	      l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_SERVER_GROUP_PARAMETERS "
	                                     + "WHERE GROUP_NAME = "
	                                         +p_dbcon.getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.GROUP_NAME)+" "
	                                     + "AND PARAMETER_NAME = "
	                                         +p_dbcon.getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.PARAMETER_NAME)
	                                     );    
      
	      l_stmt.setString(1, p_serverGroup);
	      l_stmt.setString(2, p_parameterName);
	      l_stmt.executeUpdate();
	      }
	    finally
	      {
	      if (l_stmt!=null)
	        l_stmt.close();
	      }
	    }
	  catch (SQLException l_se)
      {
	    throw new InternalException("ParameterMasterSql:20", l_se);
	    }
	  }
	/**
	 * Adds the group only if absent, so calling it more than once has the same effect as calling
	 * it once.
	 */
	public void addServerGroup(JDBCConnection p_dbcon, String p_serverGroup) 
	  throws InternalException
	  {
	  PreparedStatement l_stmt = null;
	  try
	    {
	    try
	      {
	      // The NOT EXISTS guard makes a repeat call for an existing group insert nothing instead
	      // of adding a second row.
	      l_stmt = p_dbcon.prepareStatement(
	        "INSERT INTO XY_SERVER_GROUPS (GROUP_NAME) SELECT ? FROM BRIDELIN_DUAL WHERE "
	          +"NOT EXISTS (SELECT GROUP_NAME"
	          +"                   FROM XY_SERVER_GROUPS"
	          +"                   WHERE GROUP_NAME = "+p_dbcon.getVarcharStmtParam(XY_SERVER_GROUPS.GROUP_NAME)+" )"
	        );
      
	      // The same group name fills both placeholders: the selected value and the subquery's
	      // comparison.
	      l_stmt.setString(1, p_serverGroup);
	      l_stmt.setString(2, p_serverGroup);
	      l_stmt.executeUpdate();
	      }
	    finally
	      {
	      if (l_stmt!=null)
	        l_stmt.close();
	      }
	    }
	  catch (SQLException l_se)
      {
	    throw new InternalException("ParameterMasterSql:30", l_se);
	    }
	  }
	
  /**
   * Deletes the group's parameters first and the group row second. Both deletes run on the same
   * connection.
   */
  public void removeServerGroup(JDBCConnection p_dbcon, String p_serverGroup)
      throws InternalException
      {
      PreparedStatement l_stmt = null;
      try
        {
        try
          {
          // remove paramters for server group
          l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_SERVER_GROUP_PARAMETERS "
                                          + "WHERE GROUP_NAME = "
                                          +p_dbcon.getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.GROUP_NAME)
                                         );    
          // A group with no parameters is fine; this delete simply affects zero rows.
          l_stmt.setString(1, p_serverGroup);
          l_stmt.executeUpdate();
        
          l_stmt.close();
        
          //now remove server group
          l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_SERVER_GROUPS "
                                          + "WHERE GROUP_NAME = "
                                          +p_dbcon.getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.GROUP_NAME)
                                         );
        
          l_stmt.setString(1, p_serverGroup);
          l_stmt.executeUpdate();
          l_stmt.close();
          // Cleared so the finally block does not close the second statement again.
          l_stmt = null;
          }
        finally
          {
          if (l_stmt!=null)
            l_stmt.close();
          }
        }
      catch (SQLException l_se)
        {
        throw new InternalException("ParameterMasterSql:40", l_se);
        }
      }
	
	 /**
   * load the parameters of a server group from the DB into a table.
   * Null values are returned as empty strings
   * @param p_dbcon - database connection to use
   * @param p_groupName - the server group to load
   * @return a map of parameter names to values
   */
  public Map<String, String> loadParametersFromDB(JDBCConnection p_dbcon, String p_groupName)
  throws InternalException
  {
    // An unknown group yields an empty map, not null.
    Map<String, String> l_results = new Hashtable<String, String>();
    
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try
    {
      try
      {
        // The placeholder comes from getVarcharStmtParam, so binding is still by index, here 1.
        l_stmt = p_dbcon.prepareStatement("SELECT PARAMETER_NAME, PARAMETER_VALUE FROM XY_SERVER_GROUP_PARAMETERS "
                                         +"WHERE GROUP_NAME = "+ p_dbcon.getVarcharStmtParam(XY_SERVER_GROUP_PARAMETERS.GROUP_NAME)         
                                        );
      
        l_stmt.setString(1, p_groupName);
      
        l_rset = l_stmt.executeQuery();
        while (l_rset.next())
        {
          String l_paramName = l_rset.getString(1);
          String l_paramValue = l_rset.getString(2);
          // Hashtable rejects null values with a NullPointerException, so a NULL column becomes ""
          // before the put.
          if (l_paramValue == null){
            l_paramValue = "";
          }
          l_results.put(l_paramName, l_paramValue);
        }
      }
      finally
      {
        if (l_rset != null)
        {
          l_rset.close();
        }
        if (l_stmt != null)
        {
          l_stmt.close();
        }
      }

      return l_results;
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("ParameterMasterSql:50", l_sqe);
    }
  }
    
    
  /**
   * registers a server into the list of running servers
   *
   * @param p_dbcon database connection object
   * @param p_ipAddress the ip address of the web server instance
   * @param p_internalAdminPort  the internal admin port for this server
   * @param p_serverId this will be unique among the group, but
   *        two instances in two different groups could have the same
   *        serverId
   * @param p_serverGroup the cluster the web server instance belongs to
   * @param p_rightNow the time the server registered itself
   * @return false if the server was already registered, true otherwise
   */
  public boolean registerServer(JDBCConnection p_dbcon, String p_ipAddress, int p_internalAdminPort, 
                                  int p_serverId, String p_serverGroup, Timestamp p_rightNow)
  throws InternalException
  {
    
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try
    {
      try
      {
        /*
         * 1 -- check to see if the same ip/port/server id is in the db
         * 2 -- if not, then update any row with the same ip/port
         *      but a different server id
         * 3 -- if no row was updated, insert a row with the new ip,
         *      port and server id 
         */

        // #1
        l_stmt = p_dbcon.prepareStatement( "SELECT COUNT(*) FROM XY_RUNNING_SERVERS "
                                           + " WHERE HOST = " + p_dbcon.getVarcharStmtParam(XY_RUNNING_SERVERS.HOST)
                                           + " AND INTERNAL_ADMIN_PORT = ? "
                                           + " AND SERVER_ID = ? " );
        l_stmt.setString(1, p_ipAddress);
        l_stmt.setInt(2, p_internalAdminPort);
        l_stmt.setInt(3, p_serverId);
        l_rset = l_stmt.executeQuery();
        int l_actualServerCount = 0;
        if (l_rset.next())
        {
          l_actualServerCount = l_rset.getInt(1);
        }
        // Closed and nulled before the next statement is prepared, so the finally block only
        // closes what is still open.
        l_rset.close();
        l_rset = null;
        l_stmt.close();
        l_stmt = null;

        // if there is already an entry in the db for this particular instance,
        // we need to do nothing besides return false
        if (l_actualServerCount == 1)
        {
          return false;
        }

        // #2 take over an entry with the same ip address and internal admin port
        //    that is registered under a different server id
        l_stmt = p_dbcon.prepareStatement( "UPDATE XY_RUNNING_SERVERS SET "
                                           + "DATE_STARTED = ?, "
                                           + "SERVER_GROUP = ?, "
                                           + "SERVER_ID = ? "
                                           + "WHERE HOST = " + p_dbcon.getVarcharStmtParam(XY_RUNNING_SERVERS.HOST)
                                           + " AND INTERNAL_ADMIN_PORT = ? " 
                                           + " AND SERVER_ID <> ?");
      
                                         
        // Step 2 claims rows with the same host and port under any other server id. The new id,
        // group and start time replace the old ones.
        l_stmt.setTimestamp(1, p_rightNow);
        l_stmt.setString(2, p_serverGroup);
        l_stmt.setInt(3, p_serverId);
        l_stmt.setString(4, p_ipAddress);
        l_stmt.setInt(5, p_internalAdminPort);
        l_stmt.setInt(6, p_serverId);
        // The number of rows taken over. Any positive count means the server now has an entry, so
        // no insert is needed.
        int l_otherServersCount = l_stmt.executeUpdate();
      
        if (l_otherServersCount > 0)
        {
          // The open update statement is closed by the finally block on this early return.
          return true;
        }
        l_stmt.close();
        l_stmt = null;
      
          // #3 register the server
        l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_RUNNING_SERVERS ("
                                           + "HOST, " 
                                           + "INTERNAL_ADMIN_PORT, "
                                           + "SERVER_ID, " 
                                           + "SERVER_GROUP, "
                                           + "DATE_STARTED)  VALUES (?, ?, ?, ?, ?)");

        l_stmt.setString(1, p_ipAddress);
        l_stmt.setInt(2, p_internalAdminPort);
        l_stmt.setInt(3, p_serverId);
        l_stmt.setString(4, p_serverGroup);
        l_stmt.setTimestamp(5, p_rightNow);
        l_stmt.executeUpdate();
        // True means a row was taken over or inserted for this server.
        return true;
      }
      finally
      {
        if (l_rset != null)
        {
          l_rset.close();
        }
        if (l_stmt != null)
        {
          l_stmt.close();
        }
      }
    }
    catch (SQLException l_sqe)
    {
      throw new InternalException("ParameterMasterSql:20", l_sqe);
    }
  }
  
  
  /**
   * gets the current time from the database server
   */
  public JDBCResultSetWrapper getCurrentTimeFromDatabaseServer(JDBCConnection p_dbcon)
  throws InternalException
  {
    PreparedStatement l_stmt = null;
    ResultSet l_rset = null;
    try
    {
      // BRIDELIN_DUAL is a one-row table, so the query yields a single row holding the database
      // server's current timestamp, not the local clock.
      l_stmt = p_dbcon.prepareStatement("SELECT CURRENT_TIMESTAMP FROM BRIDELIN_DUAL");
      l_rset = l_stmt.executeQuery();
      // On success the statement and result set stay open and are handed to the wrapper together.
      // They are closed here only when the query fails.
      return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
    }
    catch (SQLException l_se)
    {
      // A second failure while closing is ignored so that the original SQLException is the one
      // reported.
      try
      {
        if (l_rset != null)
        {
          l_rset.close();
        }
        if (l_stmt != null)
        {
          l_stmt.close();
        }
      }
      catch (SQLException l_sqe2)
      {
      }
      throw new InternalException("ParameterMasterSql:256", l_se);
    }
  }    
  
}
