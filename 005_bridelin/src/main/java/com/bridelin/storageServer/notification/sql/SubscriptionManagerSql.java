/*
 * Reads and writes subscription rows in XYF_SUBSCRIPTIONS and keeps the HAS_SUBSCRIPTIONS flag on
 * XYF_FILES in step with them. Each method takes the caller's JDBCConnection and the class holds
 * no state of its own. Write methods close their statement in a finally block, while query methods
 * pass the open statement and result set into a JDBCResultSetWrapper and close them only when the
 * query fails. A subscription counts as active when its EXPIRATION_DATE is null or later than the
 * GMT time read from ServletUtil.getGMT at the start of the call. Every SQLException is rethrown
 * wrapped in an InternalException with a fixed code.
 */
package com.bridelin.storageServer.notification.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.storageServer.tables.XYF_SUBSCRIPTIONS;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * JDBC specific SQL for subscriptions.
 *
 **/

public class SubscriptionManagerSql {
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/notification/sql/SubscriptionManagerSql.java#51 $");
	}

	/**
	 * Sends one prepared statement that holds two SQL statements joined by a semicolon: the UPDATE
	 * sets the file's flag to 'Y' only when it is not 'Y' already, and the INSERT then adds the
	 * subscription row.
	 */
	public void addSubscription(JDBCConnection p_dbcon,
				    int p_subscriptionID,
				    int p_subscriptionGroup,
				    int p_internalPrincipalID,    // subscriber
				    int p_fileID,
				    String p_eventType,
				    String p_deliveryType,
				    String p_aggregationType,
				    Timestamp p_expirationDate,
				    int p_webModuleId) 
	    throws InternalException {
	    
	    PreparedStatement l_stmt  = null;

	    try {
		try {
		/** 
		    update xyf_files
		       set has_subscriptions = 'Y'  (only if not already 'Y')
		       where file_id = < the file to which the new subscription pertains>
		    insert into xyf_subscriptions ...
		*/

		l_stmt = p_dbcon.prepareStatement("UPDATE XYF_FILES " +
				" SET HAS_SUBSCRIPTIONS = 'Y'" +
				" WHERE FILE_ID = ?" +
				" AND HAS_SUBSCRIPTIONS != 'Y';" +

				" INSERT INTO XYF_SUBSCRIPTIONS (" +
                                                " SUBSCRIPTION_ID," +
						" SUBSCRIPTION_GROUP," +
						" SUBSCRIBER," +	
						" FILE_ID," +
						" EVENT_TYPE, " + 
						" DELIVERY_TYPE," +
						" AGGREGATION_TYPE," +
						" EXPIRATION_DATE," +
                                                " MODULE_ID" +
						" ) VALUES (" +
						" ?,?,?,?,?,?,?,?,?" +
						" ) ; ");
		// file id is the first parameter, for the WHERE clause of the UPDATE.
		l_stmt.setInt(1, p_fileID );
		
		// Starts at 2 because placeholder 1 belongs to the UPDATE's WHERE clause, so the nine
		// INSERT values take placeholders 2 through 10.
		int l_parameterCounter = 2;
		l_stmt.setInt(l_parameterCounter++, p_subscriptionID);
		l_stmt.setInt(l_parameterCounter++, p_subscriptionGroup);
		l_stmt.setInt(l_parameterCounter++, p_internalPrincipalID);
		// The file id is bound a second time, now as the INSERT's FILE_ID column, which is
		// placeholder 5.
		l_stmt.setInt(l_parameterCounter++, p_fileID);
		l_stmt.setString(l_parameterCounter++, p_eventType);
		l_stmt.setString(l_parameterCounter++, p_deliveryType);
		l_stmt.setString(l_parameterCounter++, p_aggregationType);
		l_stmt.setTimestamp(l_parameterCounter++, p_expirationDate);
                l_stmt.setInt(l_parameterCounter++, p_webModuleId);
		
		l_stmt.execute();
		}
		finally{
		// Runs whether execute succeeded or threw, and an SQLException raised by close also
		// reaches the outer catch.
		if( l_stmt != null ){
			l_stmt.close();
			l_stmt = null;
		    }
		}
		} 
	    catch (SQLException l_sqe) {
		throw new InternalException("SubscriptionManagerSql:100", l_sqe);
		}	
	    } // end method addSubscription
	
	
	/**
	 * Returns the subscriber's active subscriptions, sorted by file, then group, then aggregation
	 * type, so rows for the same file come out next to each other.
	 */
	public JDBCResultSetWrapper findAllForSubscriber (JDBCConnection p_dbcon,
							  int p_internalPrincipalID) 
	    throws InternalException {

	    PreparedStatement l_stmt = null;
	    ResultSet l_rset = null;
	    // The current time is read once before the query and bound as placeholder 2, and rows
	    // whose expiry is at or before it are left out.
	    Timestamp l_now = ServletUtil.getGMT();

	    try{
		l_stmt = p_dbcon.prepareStatement("SELECT " +
				" SUBSCRIPTION_ID," +
				" SUBSCRIPTION_GROUP," +
				" SUBSCRIBER," +
				" FILE_ID," +
				" EVENT_TYPE, " + 
				" DELIVERY_TYPE," +
				" AGGREGATION_TYPE," +
				" EXPIRATION_DATE," +
                                " MODULE_ID" +
				" FROM XYF_SUBSCRIPTIONS" +
				" WHERE" +
				"   SUBSCRIBER = ?" +
				"   AND ( EXPIRATION_DATE IS NULL" +
				"             OR EXPIRATION_DATE > ?" +
				"       )" +
				"   ORDER BY FILE_ID, SUBSCRIPTION_GROUP, " +
				"AGGREGATION_TYPE ASC "
				);
		l_stmt.setInt(1, p_internalPrincipalID);
		l_stmt.setTimestamp(2, l_now);

		l_rset = l_stmt.executeQuery();
		// On success the statement and result set are not closed here; they are handed to the
		// wrapper.
		return p_dbcon.getJDBCResultSetWrapper (l_stmt, l_rset);
		
		}
	    catch (SQLException l_sqe) {
		// Closes whatever was opened before the failure and ignores errors from closing, so the
		// exception that gets wrapped is always the original one.
		try {
		    if (l_rset != null ) { l_rset.close(); l_rset = null; }
		    if (l_stmt != null ) { l_stmt.close(); l_stmt = null; }
		} catch (SQLException l_sqe2) { } // ignore
                throw new InternalException("SubscriptionManagerSql:118", l_sqe);
		}	
	    } // end method findAllForSubscriber
	
	
	/**
	 * Builds the WHERE clause from the flags, so the order of the bind calls below must match the
	 * order in which placeholders were appended.
	 */
	public JDBCResultSetWrapper findForFile (JDBCConnection p_dbcon,
			int p_fileID,
			boolean p_useInternalPrincipalID,
			int p_internalPrincipalID,
			boolean p_useEventType,
			String p_eventType)
			throws InternalException {

		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		Timestamp l_now = ServletUtil.getGMT();

		try{
			StringBuffer l_sb = new StringBuffer();
			l_sb.append("SELECT ");
			l_sb.append(" SUBSCRIPTION_ID,");
			l_sb.append(" SUBSCRIPTION_GROUP,");
			l_sb.append(" SUBSCRIBER,");
			l_sb.append(" FILE_ID,");
			l_sb.append(" EVENT_TYPE, ");
			l_sb.append(" DELIVERY_TYPE,");
			l_sb.append(" AGGREGATION_TYPE,");
			l_sb.append(" EXPIRATION_DATE,");
			l_sb.append(" MODULE_ID");
			l_sb.append(" FROM XYF_SUBSCRIPTIONS");
			l_sb.append(" WHERE FILE_ID = ? ");

			if (p_useInternalPrincipalID) {
				l_sb.append(" AND SUBSCRIBER = ? ");
			}

			if(p_useEventType) {
				// The event-type placeholder text comes from getVarcharStmtParam for the
				// EVENT_TYPE column and is bound as one string parameter further down.
				l_sb.append(" AND EVENT_TYPE = " +p_dbcon.getVarcharStmtParam(XYF_SUBSCRIPTIONS.EVENT_TYPE) +" ");
			}

			l_sb.append("  AND ( EXPIRATION_DATE IS NULL ");
			l_sb.append("            OR EXPIRATION_DATE > ? ");
			l_sb.append("      ) ");
			l_sb.append("  ORDER BY SUBSCRIPTION_GROUP, AGGREGATION_TYPE ASC ");

			l_stmt = p_dbcon.prepareStatement(l_sb.toString());

			// With both flags set the file id is 1, the principal 2, the event type 3 and the time
			// 4; with only the event-type flag the order is file id 1, event type 2, time 3.
			int l_parameterCounter = 1;
			l_stmt.setInt(l_parameterCounter++, p_fileID);

			if (p_useInternalPrincipalID) {
				l_stmt.setInt(l_parameterCounter++, p_internalPrincipalID);
			}

			if(p_useEventType) {
				l_stmt.setString(l_parameterCounter++, p_eventType);
			}

			l_stmt.setTimestamp(l_parameterCounter++, l_now);

			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSetWrapper (l_stmt, l_rset);

		}
		catch (SQLException l_sqe) {
			try {
				if (l_rset != null ) { l_rset.close(); l_rset = null; }
				if (l_stmt != null ) { l_stmt.close(); l_stmt = null; }
			} catch (SQLException l_sqe2) { } // ignore
			throw new InternalException("SubscriptionManagerSql:264", l_sqe);
		}
	} // end method findForFile

	/**
	 * The NOT of the active filter keeps only rows whose expiry is non-null and at or before now,
	 * so an expiry exactly equal to now counts as expired.
	 */
	public JDBCResultSetWrapper findAllExpired(JDBCConnection p_dbcon)
	throws InternalException {

		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		Timestamp l_now = ServletUtil.getGMT();

		try{
			l_stmt = p_dbcon.prepareStatement("SELECT " +
					" SUBSCRIPTION_ID," +
					" SUBSCRIPTION_GROUP," +
					" SUBSCRIBER," +
					" FILE_ID," +
					" EVENT_TYPE, " +
					" DELIVERY_TYPE," +
					" AGGREGATION_TYPE," +
					" EXPIRATION_DATE," +
					" MODULE_ID" +
					" FROM XYF_SUBSCRIPTIONS" +
					" WHERE" +
					"   NOT ( EXPIRATION_DATE IS NULL" +
					"             OR EXPIRATION_DATE > ?" +
					"       )" +
					"   ORDER BY FILE_ID, SUBSCRIPTION_GROUP "
			);
			l_stmt.setTimestamp(1, l_now);

			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSetWrapper (l_stmt, l_rset);
		}
		catch (SQLException l_sqe) {
			try {
				if (l_rset != null ) { l_rset.close(); l_rset = null; }
				if (l_stmt != null ) { l_stmt.close(); l_stmt = null; }
			} catch (SQLException l_sqe2) { } // ignore
			throw new InternalException("SubscriptionManagerSql:118", l_sqe);
		}
	} // end method findAllExpired

	/**
	 * Removes every subscription of the principal, active or expired, and leaves the
	 * HAS_SUBSCRIPTIONS flag of the affected files untouched.
	 */
	public void deleteAllForSubscriber(JDBCConnection p_dbcon, int p_internalPrincipalID)
	throws InternalException {
		PreparedStatement l_stmt  = null;

		try {
			try {
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_SUBSCRIPTIONS WHERE SUBSCRIBER = ? ");
				l_stmt.setInt(1, p_internalPrincipalID);
				l_stmt.execute();
			}
			finally{
				if( l_stmt != null ){
					l_stmt.close();
					l_stmt = null;
				}
			}
		}
		catch (SQLException l_sqe) {
			throw new InternalException("SubscriptionManagerSql:272", l_sqe);
		}
	}

	/**
	 * One statement first sets the file's flag to 'N' and then deletes its subscriptions, so the
	 * same file id is bound to both placeholders.
	 */
	public void deleteAllForFile(JDBCConnection p_dbcon, int p_fileID)
	throws InternalException {
		PreparedStatement l_stmt  = null;

		try {
			try {

				l_stmt = p_dbcon.prepareStatement("UPDATE XYF_FILES " +
						"  SET HAS_SUBSCRIPTIONS = 'N'" +
						" WHERE FILE_ID = ? ;" +
						" DELETE FROM XYF_SUBSCRIPTIONS" +
						" WHERE FILE_ID = ? ; ");
				l_stmt.setInt(1, p_fileID);		// for the 'update'
				l_stmt.setInt(2, p_fileID);		// for the 'delete'
				l_stmt.execute();
			}
			finally{
				if( l_stmt != null ){
					l_stmt.close();
					l_stmt = null;
				}
			}
		}

		catch (SQLException l_sqe) {
			throw new InternalException("SubscriptionManagerSql:215", l_sqe);
		}
	}//end deleteAllForFile
	
	/**
	 * Deletes subscriptions whose FILE_ID has no matching row in XYF_FILES, found by a left outer
	 * join where the file side is null, and returns the number of rows deleted.
	 */
	public int deleteInvalidSubscriptions(JDBCConnection p_dbcon) throws InternalException {
		PreparedStatement l_stmt  = null;
		try {
			try {
				l_stmt = p_dbcon.prepareStatement("DELETE FROM XYF_SUBSCRIPTIONS WHERE SUBSCRIPTION_ID IN (SELECT XS.SUBSCRIPTION_ID FROM XYF_SUBSCRIPTIONS XS LEFT OUTER JOIN XYF_FILES XF ON XF.FILE_ID = XS.FILE_ID WHERE XF.FILE_ID IS NULL)");
				return l_stmt.executeUpdate();
			} finally {
				if (l_stmt != null) {
					l_stmt.close();
				}
			}
		} catch (SQLException l_sql) {
			throw new InternalException("SubscriptionManagerSql:291", l_sql);
		}
	}

	/**
	 * Deletes one subscription by id and does not change the flag on its file.
	 */
	public void delete( JDBCConnection p_dbcon,
			   int p_subscriptionID )
	    throws InternalException {

	    PreparedStatement l_stmt = null;
	    try{
		try{
		l_stmt = p_dbcon.prepareStatement( "DELETE FROM XYF_SUBSCRIPTIONS WHERE SUBSCRIPTION_ID = ? " );
		l_stmt.setInt( 1, p_subscriptionID );
		l_stmt.execute();
		}
		finally{
		if( l_stmt != null ){
			l_stmt.close();
			l_stmt = null;
		    }
		}
		}
	    catch( SQLException l_sqe ){
		throw new InternalException( "SubscriptionManagerSql:280", l_sqe );
		}
	    } // end method delete

	/** counts the subscriptions in the xyf_subscriptions table
	    with the given subscription group.

	    @param p_dbcon jdbc connection
	    @param p_subscriptionGroup the group id of the subscription we seek
	    @return the number of subscriptions WITH THE SAME subscription group.
	**/
        public int getNumberInSubscriptionGroup( JDBCConnection p_dbcon,
                                                 int p_subscriptionGroup )
            throws InternalException{
	    PreparedStatement l_stmt = null;
	    ResultSet l_rset = null;
	    try{
		int l_count;
		try{
		l_stmt = p_dbcon.prepareStatement( "SELECT COUNT(*) FROM XYF_SUBSCRIPTIONS " +
						   "WHERE SUBSCRIPTION_GROUP = ? " );
		l_stmt.setInt( 1, p_subscriptionGroup );
		l_rset = l_stmt.executeQuery();
		// COUNT(*) always returns one row, so an empty result is treated as an internal error.
		if( !l_rset.next() ){
		    // This InternalException is not an SQLException, so it passes through the finally
		    // block, which closes the resources, and escapes the catch below unchanged.
		    throw new InternalException( "SubscriptionManagerSql:394" );
		    }
		l_count = l_rset.getInt(1);
		}
		finally{
		    if( l_rset != null ){
			l_rset.close();
			l_rset = null;
			}
		    if( l_stmt != null ){
			l_stmt.close();
			l_stmt = null;
			}
		} // end finally
		// Returned only after the finally block has closed the result set and the statement.
		return l_count;
		}
	    catch (SQLException l_sqe) {
		throw new InternalException("SubscriptionManagerSql:409", l_sqe);
		}
	    } // end method getNumberInSubscriptionGroup


	} // end class com.bridelin.storageServer.notification.sql.SubscriptionManagerSql
