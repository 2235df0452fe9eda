/*
 * Firebird SQL for subscription rows, sent through a JDBCConnection the caller supplies. Each
 * method prepares a single EXECUTE BLOCK that changes both the file's HAS_SUBSCRIPTIONS flag in
 * XYF_FILES and the matching XYF_SUBSCRIPTIONS rows in one statement. Each method closes its
 * statement in a finally block and rethrows any SQLException as an InternalException.
 */
package com.bridelin.storageServer.notification.sql.firebird;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.installer.databases.firebird.FirebirdTableHandler;
import com.bridelin.storageServer.tables.XYF_SUBSCRIPTIONS;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;


public class SubscriptionManagerSql extends com.bridelin.storageServer.notification.sql.SubscriptionManagerSql
	{
	
	/**
	 * Registers this class's version header with ClassVersionCache when the class is loaded.
	 */
	static 
		{
		String l_creationVersionCVS = "$Header: /usr/cvs/wfs60/src/com/bridelin/storageServer/notification/sql/firebird/SubscriptionManagerSql.java,v 51.0 2005/11/03 01:56:29 bjones Exp $";
		ClassVersionCache.addClass( l_creationVersionCVS );
		}


	/**
	 * Inserts one subscription row for p_fileID and marks that file as having subscriptions, both
	 * in the same block execution.
	 */
	public void addSubscription( JDBCConnection p_dbcon, int p_subscriptionID, int p_subscriptionGroup,  int p_internalPrincipalID, int p_fileID, String p_eventType, String p_deliveryType, String p_aggregationType, Timestamp p_expirationDate ) throws InternalException
		{
		PreparedStatement l_stmt = null;
		
		try
			{
			try
				{
				// The string parameters take their SQL types from FirebirdTableHandler.getDataType
				// for the matching XYF_SUBSCRIPTIONS columns. The UPDATE only touches the file row
				// when its flag is not already 'Y', so repeated adds for one file leave it
				// unchanged.
				String l_query = 
					"EXECUTE BLOCK (P_FILE_ID INTEGER = ?, " + 
					" P_SUBSCRIPTION_ID INTEGER = ?, " + 
					" P_SUBSCRIPTION_GROUP INTEGER = ?, " + 
					" P_INTERNAL_PRINCIPAL_ID INTEGER = ?, " + 
					" P_EVENT_TYPE " + FirebirdTableHandler.getDataType( XYF_SUBSCRIPTIONS.EVENT_TYPE ) + " = ?, " + 
					" P_DELIVERY_TYPE " + FirebirdTableHandler.getDataType( XYF_SUBSCRIPTIONS.DELIVERY_TYPE ) + " = ?, " + 
					" P_AGGREGATION_TYPE " + FirebirdTableHandler.getDataType( XYF_SUBSCRIPTIONS.AGGREGATION_TYPE ) + " = ?, " + 
					" P_EXPIRATION_DATE TIMESTAMP = ?" + 
					" )" +
					"AS BEGIN " +
					"UPDATE XYF_FILES " + " SET HAS_SUBSCRIPTIONS = 'Y' " +
					"WHERE FILE_ID = :P_FILE_ID AND HAS_SUBSCRIPTIONS != 'Y'; " +
					"INSERT INTO XYF_SUBSCRIPTIONS (" +
					" SUBSCRIPTION_ID, SUBSCRIPTION_GROUP, SUBSCRIBER, FILE_ID, EVENT_TYPE, "+
					" DELIVERY_TYPE, AGGREGATION_TYPE, EXPIRATION_DATE " + 
					") VALUES ( :P_SUBSCRIPTION_ID, :P_SUBSCRIPTION_GROUP, "+
					" :P_INTERNAL_PRINCIPAL_ID, :P_FILE_ID, "+
					" :P_EVENT_TYPE, :P_DELIVERY_TYPE, "+
					" :P_AGGREGATION_TYPE, :P_EXPIRATION_DATE ) "+
					"; " +
					"END";
				
				l_stmt = p_dbcon.prepareStatement( l_query );
				
				// The index follows the order of the block's parameter list, not the INSERT column
				// order: file ID binds to 1, subscription ID to 2, and so on up to the expiration
				// timestamp at 8.
				int i = 1;
				l_stmt.setInt(i++, p_fileID);
				l_stmt.setInt(i++, p_subscriptionID);
				l_stmt.setInt(i++, p_subscriptionGroup);
				l_stmt.setInt(i++, p_internalPrincipalID);
				l_stmt.setString(i++, p_eventType);
				l_stmt.setString(i++, p_deliveryType);
				l_stmt.setString(i++, p_aggregationType);
				l_stmt.setTimestamp(i++, p_expirationDate );

				l_stmt.execute();
				}
			finally
				{
				// Runs whether preparing, binding or executing failed, and an SQLException from
				// close goes to the outer catch.
				if (l_stmt != null)
					{
					l_stmt.close();
					l_stmt = null;
					}
				}
			}
		catch (SQLException l_sqe)
			{
			throw new InternalException("SubscriptionManagerSql:89", l_sqe);
			}
		}	
	

	/**
	 * Clears the file's subscription flag to 'N' and deletes every subscription row for p_fileID.
	 * With no rows, the UPDATE still sets 'N' and the DELETE removes nothing.
	 */
	public void deleteAllForFile( JDBCConnection p_dbcon, int p_fileID ) throws InternalException
		{
		PreparedStatement l_stmt = null;

		try
			{
			try
				{
				String l_query = "EXECUTE BLOCK (P_FILE_ID INTEGER = ?) " +
								 "AS BEGIN " +
						          "UPDATE XYF_FILES " + 
								  "  SET HAS_SUBSCRIPTIONS = 'N' WHERE FILE_ID = :P_FILE_ID ; " +
								  "DELETE FROM XYF_SUBSCRIPTIONS WHERE FILE_ID = :P_FILE_ID ; " +
								  "END";
				
				l_stmt = p_dbcon.prepareStatement( l_query );
				
				int i = 1;
				l_stmt.setInt(i++, p_fileID);
				
				l_stmt.execute();
				}	
			finally
				{
				if (l_stmt != null)
					{
					l_stmt.close();
					l_stmt = null;
					}
				}
			}
		catch (SQLException l_sqe)
			{
			throw new InternalException("SubscriptionManagerSql:123", l_sqe);
			}
		}


	}
