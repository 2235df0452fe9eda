/*
 * Runs the SQL for retention schedules in XY_RETENTION_SCHEDULES, and two lookups that show
 * whether other tables point at a schedule. Each method takes a JDBCConnection from the caller,
 * prepares one parameterized statement and turns any SQLException into an InternalException. Write
 * methods close their statement before they return. Read methods pass the open statement and
 * result set to a JDBCResultSetWrapper from the connection, so both stay open after the call.
 * Schedule names need to be unique only within one virtual server, and create and update enforce
 * this inside their own SQL rather than by reading first.
 */
package com.bridelin.storageServer.classification.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class RetentionScheduleSql {

	/**
	 * Runs once, when the class is first initialized, and registers this class's identifier string
	 * with ClassVersionCache.
	 */
	static
	{
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/classification/sql/RetentionScheduleSql.java#23 $");
	}

	/**
	Create Retention Schedule
	*/
	public int create(JDBCConnection p_dbcon,
					  int p_ID,
					  String p_name,
					  String p_description,
					  int p_templateID,
					  int p_ownerPrincipalID,
					  int p_expirationDays,
					  int p_expirationMonths,
					  int p_expirationYears,
					  int p_virutalServer,
					  boolean p_permanent
					  )
		throws InternalException
	{
	    // Inserts a row only when no schedule with the same name exists on the same virtual
	    // server. The NOT EXISTS check runs inside the same statement, and the single-row
	    // BRIDELIN_DUAL source makes the SELECT yield exactly one candidate row. Returns 1 when the
	    // row is inserted and 0 for a duplicate name, without throwing.
	    PreparedStatement l_stmt = null;
	    // The inner finally closes the statement before the outer catch runs, so the statement is
	    // released even when execution fails. A SQLException thrown by close() itself is also
	    // wrapped.
	    try{
	    	try{
	    		/**********************************************
					 * XY_RETENTION_SCHEDULES					   *
					 * (RETENTION_ID,									   *
					 *  RETENTION_NAME,								   *
					 *  VIRTUAL_SERVER,								   *
					 *  DESCRIPTION,										   *
					 *  ACL_TEMPLATE_ID,								   *
					 *  OWNER_ID,										   *
					 *  EXPIRATION_DAYS,								   *
					 *  EXPIRATION_MONTHS,							   *
					 *  EXPIRATION_YEARS,							   *
					 *  PERMANENT_FLAG)								   *
					 **********************************************/
	    		String sqlString = "INSERT INTO XY_RETENTION_SCHEDULES "+
							"(RETENTION_ID, RETENTION_NAME, VIRTUAL_SERVER, "+
							" DESCRIPTION, ACL_TEMPLATE_ID, OWNER_ID, "+
							" EXPIRATION_DAYS, EXPIRATION_MONTHS, EXPIRATION_YEARS, PERMANENT_FLAG) "+
							" SELECT ?, "+
							" ?, "+
							" ?, "+
							" ?, "+
							" ?, "+
							" ?, "+
							" ?, "+
							" ?, "+
							" ?, "+
							" ? "+
							" FROM BRIDELIN_DUAL "+
							" WHERE NOT EXISTS "+
							" (SELECT 1 FROM XY_RETENTION_SCHEDULES "+
							"  WHERE RETENTION_NAME = ? "+
							"  AND "+
							"  VIRTUAL_SERVER = ?"+
							")";

	    		l_stmt = p_dbcon.prepareStatement(sqlString);
	    		l_stmt.setInt(1, p_ID);
	    		((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_name);
	    		l_stmt.setInt(3, p_virutalServer);
	    		((JDBCPreparedStatement)l_stmt).setUTF8String(4, p_description);
	    		l_stmt.setInt(5, p_templateID);
	    		// The value -1 means the schedule has no owner and is stored as SQL NULL. Any
	    		// other value, including 0, is written as an owner ID.
	    		if (p_ownerPrincipalID == -1)
	    			l_stmt.setNull(6, Types.INTEGER);
	    		else	
	    			l_stmt.setInt(6, p_ownerPrincipalID);
	    		l_stmt.setInt(7, p_expirationDays);
	
	    		l_stmt.setInt(8, p_expirationMonths);
	
	    		l_stmt.setInt(9, p_expirationYears);
			
	    		// PERMANENT_FLAG holds the single character Y or N, not a boolean column.
	    		l_stmt.setString(10, p_permanent?"Y":"N");
	    		
	    		((JDBCPreparedStatement)l_stmt).setUTF8String(11, p_name);

	    		// Parameters 11 and 12 feed the NOT EXISTS subquery. They repeat the name and
	    		// server bound in positions 2 and 3, so the duplicate check tests exactly the
	    		// values being inserted.
	    		l_stmt.setInt(12, p_virutalServer);
			
	    		// Example: creating "Tax" on server 3 while "Tax" already exists on server 3
	    		// inserts nothing and returns 0. The same call for server 4 returns 1.
	    		return l_stmt.executeUpdate();
	    		
	    	}
	    	finally{
				if (l_stmt != null){
					l_stmt.close();
		    	}
	    	}
	    }
	    catch(SQLException l_sqe){
			// The fixed tag passed with the cause identifies which statement in this class failed.
			throw new InternalException("RetentionScheduleSql"+":79", l_sqe);
		}
	}
	
	
	/**
	Find Retenion By Name
	*/
	public JDBCResultSetWrapper find(JDBCConnection p_dbcon, String p_name, int p_virtualServer)
		throws InternalException
	{
	    // The columns start at RETENTION_ID and leave out name and server, because the caller
	    // already supplied them. An empty result means no schedule with that name exists on that
	    // server.
	    PreparedStatement l_stmt = null;
	    ResultSet l_rset = null;
	    try{
	    	/**********************************************
			 *	RETENTION_ID,									  *
			 *  DESCRIPTION,										  *
			 *  ACL_TEMPLATE_ID,								  *
			 *  OWNER_ID,										  *
			 *  EXPIRATION_DAYS,								  *
			 *  EXPIRATION_MONTHS,							  *
			 *  EXPIRATION_YEARS,								  *
			 *  PERMANENT_FLAG                              *
			 *FROM XY_RETENTION_SCHEDULES 					  *
			 * WHERE RETENTION_NAME = ? 						  *
			 * VIRTUAL_SERVER = ?                          *
			 **********************************************/	
	    	
	    	String sqlString = "SELECT "
							+" RETENTION_ID, "
							+" DESCRIPTION, "
							+" ACL_TEMPLATE_ID, "
							+" OWNER_ID, "
							+" EXPIRATION_DAYS, "
							+" EXPIRATION_MONTHS, "
							+" EXPIRATION_YEARS, "
							+" PERMANENT_FLAG "
							+" FROM XY_RETENTION_SCHEDULES "
							+" WHERE RETENTION_NAME = ? "
							+" AND VIRTUAL_SERVER = ? ";
			
			l_stmt = p_dbcon.prepareStatement(sqlString);
			((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_name);
			l_stmt.setInt(2, p_virtualServer);

			l_rset = l_stmt.executeQuery();
			
			// Ownership of the statement and result set passes to the wrapper, so neither is
			// closed here on success.
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
	    }
	    catch(SQLException l_sqe){
			// The result set is closed before its statement. Errors from closing are dropped so
			// that the original SQLException is the one wrapped and thrown.
			try{
			if (l_rset != null)l_rset.close();
			if (l_stmt != null)l_stmt.close();
			}catch(SQLException l_sqe2){;}
			throw new InternalException("RetentionScheduleSql"+":108", l_sqe);
		}
	}
	
	/**
	 * Find the schedule by Retention ID
	 */
	public JDBCResultSetWrapper find(JDBCConnection p_dbcon, int p_id)
	throws InternalException
	{
	    // This lookup's column order differs from the name lookup: RETENTION_NAME is first and
	    // VIRTUAL_SERVER second. Code that reads columns by position cannot be shared between the
	    // two finds.
	    PreparedStatement l_stmt = null;
	    ResultSet l_rset = null;
	    try{
	    	/**********************************************
			 *	RETENTION_NAME,									 *
			 *	VIRTUAL_SERVER,									 *
			 *  DESCRIPTION,										 *
			 *  ACL_TEMPLATE_ID,								 *
			 *  OWNER_ID,										 *
			 *  EXPIRATION_DAYS,								 *
			 *  EXPIRATION_MONTHS,							 *
			 *  EXPIRATION_YEARS,								 *
			 *  PERMANENT_FLAG                              *
			 *FROM XY_RETENTION_SCHEDULES 					 *
			 * WHERE RETENTION_ID = ?							 *
			 **********************************************/	
	    	
	    	String sqlString = "SELECT "
							+" RETENTION_NAME, "
							+" VIRTUAL_SERVER, "
							+" DESCRIPTION, "
							+" ACL_TEMPLATE_ID, "
							+" OWNER_ID, "
							+" EXPIRATION_DAYS, "
							+" EXPIRATION_MONTHS, "
							+" EXPIRATION_YEARS, "
							+" PERMANENT_FLAG "
							+" FROM XY_RETENTION_SCHEDULES "
							+" WHERE RETENTION_ID = ? ";
			
			l_stmt = p_dbcon.prepareStatement(sqlString);

			l_stmt.setInt(1, p_id);

			l_rset = l_stmt.executeQuery();
			
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
	    }
	    catch(SQLException l_sqe){
			try{
			if (l_rset != null)l_rset.close();
			if (l_stmt != null)l_stmt.close();
			}catch(SQLException l_sqe2){;}
			throw new InternalException("RetentionScheduleSql"+":135", l_sqe);
		}		
	}
	
	/**
	 * Find all Retention Schedules of a virtual server
	 */
	public JDBCResultSetWrapper getAll(JDBCConnection p_dbcon, int p_virtualServer)
		throws InternalException
	{
	    // Returns one row for each schedule on the server, with both ID and name. A server with no
	    // schedules gives an empty result, not an error.
	    PreparedStatement l_stmt = null;
	    ResultSet l_rset = null;
	    try{
	    	/**********************************************
			 * RETENTION_ID,                               *
			 * RETENTION_NAME,									 *
			 * DESCRIPTION,										 *
			 * ACL_TEMPLATE_ID,								 *
			 * OWNER_ID,										 *
			 * EXPIRATION_DAYS,								 *
			 * EXPIRATION_MONTHS,							 *
			 * EXPIRATION_YEARS,								 *
			 * PERMANENT_FLAG                              *
			 * FROM XY_RETENTION_SCHEDULES 					 *
			 * WHERE VIRTUAL_SERVER = ?							 *
			 **********************************************/	
	    	
	    	String sqlString = "SELECT "
							+" RETENTION_ID, "
							+" RETENTION_NAME, "
							+" DESCRIPTION, "
							+" ACL_TEMPLATE_ID, "
							+" OWNER_ID, "
							+" EXPIRATION_DAYS, "
							+" EXPIRATION_MONTHS, "
							+" EXPIRATION_YEARS, "
							+" PERMANENT_FLAG "
							+" FROM XY_RETENTION_SCHEDULES "
							+" WHERE VIRTUAL_SERVER = ? ";
			
			l_stmt = p_dbcon.prepareStatement(sqlString);
			l_stmt.setInt(1, p_virtualServer);

			l_rset = l_stmt.executeQuery();
			
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
	    }
	    catch(SQLException l_sqe){
			try{
			if (l_rset != null)l_rset.close();
			if (l_stmt != null)l_stmt.close();
			}catch(SQLException l_sqe2){;}
			throw new InternalException("RetentionScheduleSql"+":162", l_sqe);
		}
	}
	
	/**
	Update the Retention Schedule
	*/
	public int update(JDBCConnection p_dbcon,
					  int p_id,
					  String p_name,
					  String p_description,
					  int p_templateID,
					  int p_ownerPrincipalID,
					  int p_expirationDays,
					  int p_expirationMonths,
					  int p_expirationYears,
					  int p_virtualServer,
					  boolean p_permanent
					  )
		throws InternalException
	{
		PreparedStatement l_stmt = null;
		try{
			try{
				/**********************************************
				 * XY_RETENTION_SCHEDULES							    *
				 * (RETENTION_NAME,									    *
				 *  DESCRIPTION,											*
				 *  ACL_TEMPLATE_ID,										*
				 *  OWNER_ID,												*
				 *  EXPIRATION_DAYS,										*
				 *  EXPIRATION_MONTHS,									*
				 *  EXPIRATION_YEARS,									*
				 *  PERMANENT_FLAG)										*
				 *  SET													*
				 * (?,?,?,?,?,?,?,?) WHERE RETENTION_ID = ? *
				 **********************************************/
				String sqlString = "UPDATE XY_RETENTION_SCHEDULES "+
							"SET "+
							" RETENTION_NAME = ?, "+
							" DESCRIPTION = ?, "+
							" ACL_TEMPLATE_ID = ?, "+
							" OWNER_ID = ?, "+
							" EXPIRATION_DAYS = ?, "+
							" EXPIRATION_MONTHS = ?, "+
							" EXPIRATION_YEARS = ?, "+
							" PERMANENT_FLAG = ? "+							
							" WHERE "+
							" RETENTION_ID = ? "+
							" AND  "+
							" NOT EXISTS "+
							" (SELECT 1 FROM XY_RETENTION_SCHEDULES "+
							"  WHERE RETENTION_NAME = ? "+ 
							"  AND VIRTUAL_SERVER = ? "+
							" AND RETENTION_ID != ?)";
				
				// The subquery skips the row being updated (RETENTION_ID != ?), so saving a
				// schedule under its current name passes the check. Example: schedule 7 named
				// "Tax" can be saved as "Tax" again. Renaming it to "Legal" fails if schedule 9 on
				// the same server is already called "Legal".
				l_stmt = p_dbcon.prepareStatement(sqlString);
				((JDBCPreparedStatement)l_stmt).setUTF8String(1, p_name);
				
				// Unlike create, update accepts a null description and stores it as a VARCHAR
				// NULL.
				if (p_description == null)
					l_stmt.setNull(2, Types.VARCHAR);
				else	
					((JDBCPreparedStatement)l_stmt).setUTF8String(2, p_description);
				
				l_stmt.setInt(3, p_templateID);
				
				// As in create, -1 clears the owner to NULL.
				if (p_ownerPrincipalID == -1)
					l_stmt.setNull(4, Types.INTEGER);
				else	
					l_stmt.setInt(4, p_ownerPrincipalID);
				
				l_stmt.setInt(5, p_expirationDays);
		
				l_stmt.setInt(6, p_expirationMonths);
		
				l_stmt.setInt(7, p_expirationYears);
				
				l_stmt.setString(8, p_permanent?"Y":"N");				
	    		
				// Parameter 9 selects the row to change. The same ID is bound again as parameter
				// 12 to exclude that row from the duplicate-name check.
				l_stmt.setInt(9, p_id);
				
				((JDBCPreparedStatement)l_stmt).setUTF8String(10, p_name);

				// The virtual server is used only in the uniqueness check. The SET list does not
				// include VIRTUAL_SERVER, so the row's server never changes here.
				l_stmt.setInt(11, p_virtualServer);
				
				l_stmt.setInt(12, p_id);
				
				// Returns 0 both when the ID does not exist and when the new name is already taken
				// on the server. The count alone cannot tell these two cases apart.
				return l_stmt.executeUpdate();
	    		
			}
			finally{
				if (l_stmt != null)
					l_stmt.close();
			}
		}
		catch(SQLException l_sqe){
			throw new InternalException("RetentionScheduleSql"+":204", l_sqe);
		}
	}
	
	/**
	Delete Retention Schedule
	*/
	public void delete(JDBCConnection p_dbcon, int p_id)
		throws InternalException
	{
	    // Removes only the schedule row. Document classes and file properties that refer to it are
	    // not checked here; isUsed and findRetentionScheduleProperty report those references.
	    PreparedStatement l_stmt = null;
	    try{
	    	try{
	    		/**********************************************
				 * DELETE FROM XY_RETENTION_SCHEDULES         *
				 *  WHERE RETENTION_ID = ?								   *
				 **********************************************/
	    		String sqlString = "DELETE FROM XY_RETENTION_SCHEDULES "+ 
							" WHERE RETENTION_ID = ?";
			
	    		l_stmt = p_dbcon.prepareStatement(sqlString);
	    		l_stmt.setInt(1, p_id);
			
	    		// The affected-row count is discarded, so deleting an ID that does not exist
	    		// completes without error.
	    		l_stmt.executeUpdate();
	    		return;
	    		
	    	}
	    	finally{
				if (l_stmt != null){
					l_stmt.close();
		    	}
	    	}
	    }
	    catch(SQLException l_sqe){
			throw new InternalException("RetentionScheduleSql"+":219", l_sqe);
		}		
	}
	
	/**
	Find the Retention Schedule PropertyDefinition
	*/
	public JDBCResultSetWrapper findRetentionScheduleProperty(JDBCConnection p_dbcon,
															  int p_propertyDefinitionID,
															  int p_retentionScheduleID
															  )
		throws InternalException
	{
	    // Returns one 'X' row for each property of the given definition whose NUMBER_VALUE equals
	    // the schedule ID. An empty result means no property value of that definition points at
	    // the schedule.
	    PreparedStatement l_stmt = null;
	    ResultSet l_rset = null;
	    try{
	    	/**********************************************
			 *	'X' 															 *
			 *FROM XYF_PROPERTIES 		 							 *
			 * WHERE PROPERTY_DEFINITION_ID = ? 			 *
			 * AND NUMBER_VALUE = ?									 *
			 **********************************************/	
	    	
	    	String sqlString = "SELECT "
							+" 'X' "
						  + " FROM XYF_PROPERTIES "
						  + " WHERE PROPERTY_DEFINITION_ID = ? "
						  + " AND NUMBER_VALUE = ? ";
			
			l_stmt = p_dbcon.prepareStatement(sqlString);
			l_stmt.setInt(1, p_propertyDefinitionID);
			l_stmt.setInt(2, p_retentionScheduleID);

			l_rset = l_stmt.executeQuery();
			
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
	    }
	    catch(SQLException l_sqe){
			try{
			if (l_rset != null)l_rset.close();
			if (l_stmt != null)l_stmt.close();
			}catch(SQLException l_sqe2){;}
			throw new InternalException("RetentionScheduleSql"+":240", l_sqe);
		}
	}
	
	/**
	 * Is the Retention Schedule used by a document class
	 */
	public JDBCResultSetWrapper isUsed(JDBCConnection p_dbcon, int p_retentionScheduleID)
		throws InternalException
	{
	    // Returns one 'X' row for each document class whose RETENTION_ID matches. An empty result
	    // means no document class uses the schedule.
	    PreparedStatement l_stmt = null;
	    ResultSet l_rset = null;
	    try{
	    	/**********************************************
			 *	'X' 															 *
			 *FROM XY_DOCUMENT_CLASSES 			 				 *
			 * WHERE RETENTION_ID = ?									 *
			 **********************************************/	
	    	
	    	String sqlString = "SELECT "
							+" 'X' "
						  + " FROM XY_DOCUMENT_CLASSES "
						  + " WHERE RETENTION_ID = ? ";
			
			l_stmt = p_dbcon.prepareStatement(sqlString);
			l_stmt.setInt(1, p_retentionScheduleID);

			l_rset = l_stmt.executeQuery();
			
			return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
	    }
	    catch(SQLException l_sqe){
			try{
			if (l_rset != null)l_rset.close();
			if (l_stmt != null)l_stmt.close();
			}catch(SQLException l_sqe2){;}
			throw new InternalException("DocumentClassSql"+":309", l_sqe);
		}
	}	
	
	public void removeOwnerPrincipalID(JDBCConnection p_dbcon, int p_id)
	throws InternalException
	{
	    // p_id is a RETENTION_ID, not a principal ID. The statement clears the owner of that one
	    // schedule row.
	    PreparedStatement l_stmt = null;
	    try{
	    	try{
	    		/**********************************************
				 * UPDATE XY_RETENTION_SCHEDULES         		   *
				 * SET OWNER_ID = ?								   *
				 *  WHERE RETENTION_ID = ?								   *
				 **********************************************/
	    		String sqlString = "UPDATE XY_RETENTION_SCHEDULES "+
	    						" SET OWNER_ID = ? " +
	    						" WHERE RETENTION_ID = ? ";
			
	    		l_stmt = p_dbcon.prepareStatement(sqlString);
	    		// Binding NULL with Types.INTEGER has the same effect as passing -1 as the owner
	    		// to create or update.
	    		l_stmt.setNull(1, Types.INTEGER);
	    		l_stmt.setInt(2, p_id);
			
	    		l_stmt.executeUpdate();
	    		
	    	}
	    	finally{
				if (l_stmt != null){
					l_stmt.close();
		    	}
	    	}
	    }
	    catch(SQLException l_sqe){
			throw new InternalException("RetentionScheduleSql"+":219", l_sqe);
		}
	}
}
