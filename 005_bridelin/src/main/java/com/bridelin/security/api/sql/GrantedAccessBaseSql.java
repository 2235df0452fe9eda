package com.bridelin.security.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.api.WFSSecurityException;
import com.bridelin.storageServer.tables.XY_PRIVATE_GROUPS;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * SQL operations used to manage private groups.
 */
public class GrantedAccessBaseSql {
	/**
	 * Add a member to a contact list.
	 * @param p_dbcon Database connection
	 * @param p_groupPrincipalID Group principal ID
	 * @param p_memberPrincipalID Member principal ID
	 * @param p_rightNow Current date and time
	 * @param p_createdBy User who created the membership
	 * @exception InternalException
	 */
	public void addContactListMember(JDBCConnection p_dbcon, int p_groupPrincipalID, int p_memberPrincipalID, Timestamp p_rightNow, int p_createdBy) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
	            StringBuilder l_sql = new StringBuilder();
	            l_sql.append("INSERT INTO IDG_GROUP_MEMBERS (GROUP_PRINCIPAL_ID, MEMBER_PRINCIPAL_ID, CREATION_DATE, CREATED_BY) ");
	            // Inserting from a one-row SELECT guarded by NOT EXISTS adds the membership only
	            // when it is absent, so repeating a call leaves a single row.
	            l_sql.append("SELECT ?,?,?,? ");
	            l_sql.append("FROM BRIDELIN_DUAL ");
	            l_sql.append("WHERE NOT EXISTS (SELECT 'X' FROM IDG_GROUP_MEMBERS "); 
	            l_sql.append(" WHERE GROUP_PRINCIPAL_ID = ? " );
	            l_sql.append(" AND MEMBER_PRINCIPAL_ID = ?)");
	            
	            l_stmt = p_dbcon.prepareStatement(l_sql.toString());
	            l_stmt.setInt(1,p_groupPrincipalID);
	            l_stmt.setInt(2,p_memberPrincipalID);
	            l_stmt.setTimestamp(3,p_rightNow);
	            l_stmt.setInt(4,p_createdBy);
	            // Binds 5 and 6 repeat the group and member IDs for the NOT EXISTS check.
	            l_stmt.setInt(5,p_groupPrincipalID);
	            l_stmt.setInt(6,p_memberPrincipalID);
	            l_stmt.execute();
			}
			finally
			{
				// The statement is closed on every path; a SQLException from close is also turned
				// into an InternalException.
				if(l_stmt!=null)
				{
					l_stmt.close();
					l_stmt=null;
				}
			}
		}
		catch(java.sql.SQLException l_sqe)
		{
			throw new InternalException("GrantedAccessBaseSql:70",l_sqe);
		}
	}
	/**
	 * Remove a member from a contact list.
	 * @param p_dbcon Database connection
	 * @param p_principalID Contact list ID
	 * @param p_memberPrincipalID Member ID
	 * @exception InternalException
	 */
	public void removeContactListMember(JDBCConnection p_dbcon, int p_principalID, int p_memberPrincipalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
	            StringBuilder l_sql = new StringBuilder();
	            l_sql.append("DELETE FROM IDG_GROUP_MEMBERS ");
	            l_sql.append("WHERE GROUP_PRINCIPAL_ID = ? ");
	            l_sql.append("AND MEMBER_PRINCIPAL_ID = ?");
	            
	            l_stmt = p_dbcon.prepareStatement(l_sql.toString());
	            l_stmt.setInt(1,p_principalID);
	            l_stmt.setInt(2,p_memberPrincipalID);
	            // Deleting a membership that does not exist is not an error; it simply affects no
	            // rows.
	            l_stmt.executeUpdate();
			}
			finally
			{
				if(l_stmt!=null)
				{
					l_stmt.close();
					l_stmt=null;
				}
			}
		}
		catch(java.sql.SQLException l_sqe)
		{
			throw new InternalException("GrantedAccessBaseSql:94",l_sqe);
		}
	}
	/**
	 * Remove all contact list members.
	 * @param p_dbcon Database connection
	 * @param p_principalID Contact list ID
	 * @exception InternalException
	 */
	public void removeAllContactListMembers(JDBCConnection p_dbcon, int p_principalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				StringBuilder l_sql = new StringBuilder();
				l_sql.append("DELETE FROM IDG_GROUP_MEMBERS ");
				l_sql.append("WHERE GROUP_PRINCIPAL_ID = ? ");
				l_stmt = p_dbcon.prepareStatement(l_sql.toString());
				l_stmt.setInt(1,p_principalID);
				// Removes every member of the group; a group with no members is left unchanged.
				l_stmt.executeUpdate();
			}
			finally
			{
				if(l_stmt!=null)
				{
					l_stmt.close();
					l_stmt=null;
				}
			}
		}
		catch(java.sql.SQLException  l_sqe)
		{
			throw new InternalException("GrantedAccessBaseSql:94",l_sqe);
		}
	}
	/**
	 * Get contact list members.
	 * @param p_dbcon Database connection
	 * @param p_principalID Contact list ID
	 * @return Member listing in a JDBCResultSetWrapper
	 * @exception InternalException
	 */
	public JDBCResultSetWrapper getContactListMembers(JDBCConnection p_dbcon, int p_principalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		
		try
		{
            StringBuilder l_sql = new StringBuilder();
            l_sql.append("SELECT MEMBER_PRINCIPAL_ID FROM IDG_GROUP_MEMBERS ");
            l_sql.append("WHERE GROUP_PRINCIPAL_ID = ? ");
            l_stmt = p_dbcon.prepareStatement(l_sql.toString());
            l_stmt.setInt(1,p_principalID);
            l_rset = l_stmt.executeQuery();
            // On success the statement and result set stay open and pass to the wrapper, which the
            // caller must close; they are closed here only when a SQLException occurs.
            return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
		}
		catch(java.sql.SQLException l_sqe)
		{
			try
			{
				// Close errors are swallowed so the original SQLException is the one reported.
				if(l_rset!=null)
					{l_rset.close();}
				if(l_stmt!=null)
					{l_stmt.close();}			
			}
			catch(SQLException l_sqe2) {}
						
			throw new InternalException("GrantedAccessBaseSql:122",l_sqe);
		}		
	}
	/**
	 * Find private groups by a column value and/or type.
	 * @param p_dbcon Database connection
	 * @param p_searchColumn Search column
	 * @param p_searchValue Search value, string
	 * @param p_type Search type
	 * @param p_intValue Search value, integer (used when no string value is given)
	 * @return Results in a JDBCResultSetWrapper
	 * @exception WFSSecurityException
	 */	
	public JDBCResultSetWrapper find(JDBCConnection p_dbcon, String p_searchColumn, String p_searchValue, String p_type, int p_intValue) throws WFSSecurityException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		
		try
		{
            StringBuffer l_sql = new StringBuffer();
            l_sql.append( "SELECT " );
            l_sql.append( PG_COLUMN_LIST );
            l_sql.append( " FROM XY_PRIVATE_GROUPS ");
            // 1=1 lets every optional filter below start with AND, whether or not an earlier one
            // was added.
            l_sql.append( "WHERE 1=1 " );
            
            if (p_searchColumn != null){
            	// The column name goes into the SQL text itself; only its value is bound.
            	l_sql.append( "AND " ).append( p_searchColumn );
            	// A string value is bound as a varchar parameter; otherwise the integer value is
            	// bound, so a null p_searchValue searches by p_intValue.
            	if (p_searchValue != null) {
            		l_sql.append( " =" + p_dbcon.getVarcharStmtParam(XY_PRIVATE_GROUPS.GROUP_KEY));	
            	} else {
            		l_sql.append( " = ? ");
            	}
            }
            
            if (p_type != null)
            {
            	l_sql.append( "AND PG_TYPE = " + p_dbcon.getVarcharStmtParam(XY_PRIVATE_GROUPS.PG_TYPE));
            }
         
            
            l_stmt = p_dbcon.prepareStatement( l_sql.toString() );
                    
            // Bind indexes must follow the order the filters were appended: the column value
            // first, then the type. With only a type filter, the type takes index 1.
            int l_colnum = 1;
            {
            	if (p_searchColumn != null)
            	{
            		if (p_searchValue != null){
            			l_stmt.setString( l_colnum, p_searchValue );
            		}else{
            			l_stmt.setInt(l_colnum, p_intValue);
            		}
            		l_colnum++;
            	}
            	
            	if (p_type != null)
            	{
            		l_stmt.setString( l_colnum, p_type );
            	}
            	
            }
            l_rset = l_stmt.executeQuery();
            // As with getContactListMembers, the open statement and result set are owned by the
            // returned wrapper.
            return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
		}
		catch(SQLException l_sqe)
		{
			try
			{
				if(l_rset!=null)
					{l_rset.close();}
				if(l_stmt!=null)
					{l_stmt.close();}			
			}
			catch(SQLException l_sqe2) {}
						
			throw new WFSSecurityException("GrantedAccessBaseSql:202",l_sqe);
		}		
	}
	
	/**
	 * Find contact list by name.
	 * @param p_dbcon Database connection
	 * @param p_strOwner Owner principal ID
	 * @param p_strDisplayName Group display name being searched
	 * @param p_type Group type
	 * @return Result set in a JDBCResultSetWrapper
	 * @exception WFSSecurityException
	 */	
	public JDBCResultSetWrapper findByDisplayName(JDBCConnection p_dbcon, int p_strOwner, String p_strDisplayName, String p_type) throws WFSSecurityException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;
		
		try
		{
            StringBuilder l_sql = new StringBuilder();
            l_sql.append( "SELECT " ).append( PG_COLUMN_LIST ).append( " FROM XY_PRIVATE_GROUPS ");
            l_sql.append( "WHERE OWNER_PRINCIPAL_ID = ? AND DISPLAY_NAME = ");
            // Owner, display name and type must all match; the display name is bound as UTF-8 to
            // match how insert and update store it.
            l_sql.append( p_dbcon.getVarcharStmtParam(XY_PRIVATE_GROUPS.DISPLAY_NAME)).append(" AND PG_TYPE = ").append(p_dbcon.getVarcharStmtParam(XY_PRIVATE_GROUPS.PG_TYPE));
            
            l_stmt = p_dbcon.prepareStatement( l_sql.toString() );
                            
            l_stmt.setInt( 1, p_strOwner );
            ((JDBCPreparedStatement)l_stmt).setUTF8String( 2, p_strDisplayName );
            
            ((JDBCPreparedStatement)l_stmt).setString( 3, p_type );
            
            l_rset = l_stmt.executeQuery();

            // The caller owns and must close the returned wrapper.
            return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
		}
		catch(SQLException l_sqe)
		{
			try
			{
				if(l_rset!=null)
					{l_rset.close();}
				if(l_stmt!=null)
					{l_stmt.close();}			
			}
			catch(SQLException l_sqe2) {}
						
			throw new WFSSecurityException("GrantedAccessBaseSql:202",l_sqe);
		}		
	}
	
	
	
	/**
	 * Update an existing contact list.
	 * @param p_dbcon Database connection
	 * @param p_groupPrincipalID Contact list ID
	 * @param p_displayName Contact list display name
	 * @param p_groupKey Contact list group key
	 * @param p_password Contact list password
	 * @param p_expiration Contact list expiration date
	 * @return Number of rows affected
	 * @exception InternalException
	 */
	public int update(JDBCConnection p_dbcon,int p_groupPrincipalID,String p_displayName,String p_groupKey,String p_password,Timestamp p_expiration) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				StringBuilder l_sql = new StringBuilder();
	            l_sql.append("UPDATE XY_PRIVATE_GROUPS ");
	            l_sql.append("SET DISPLAY_NAME = ?, ");
	            l_sql.append("GROUP_KEY = ?, ");
	            l_sql.append("GROUP_PASSWORD = ?, ");
	            l_sql.append("EXPIRATION_DATE = ? ");
	            l_sql.append("WHERE GROUP_PRINCIPAL_ID = ? " );
	            l_stmt = p_dbcon.prepareStatement(l_sql.toString());
	            ((JDBCPreparedStatement)l_stmt).setUTF8String(1,p_displayName);
	            l_stmt.setString(2,p_groupKey);
	            ((JDBCPreparedStatement)l_stmt).setUTF8String(3,p_password);
	            l_stmt.setTimestamp(4,p_expiration);
	            l_stmt.setInt(5,p_groupPrincipalID);	
	            // Returns 0 when no group has this principal ID; all four fields are overwritten,
	            // so callers must pass current values for the ones they keep.
	            return l_stmt.executeUpdate();
			} finally {
				if(l_stmt!=null){
					l_stmt.close();
					l_stmt=null;
				}
			}
		} catch(java.sql.SQLException l_sqe){
			throw new InternalException("GrantedAccessBaseSql:207",l_sqe);
		}
	}

	/**
	 * Insert new group/ticket
	 * @param p_dbcon Database connection
	 * @param p_groupPrincipalID Group principal id
	 * @param p_displayName Display name
	 * @param p_groupKey Group key
	 * @param p_expirationDate Expiration date
	 * @return The number of rows inserted
	 * @throws WFSSecurityException
	 */
	public int insert(JDBCConnection p_dbcon,int p_groupPrincipalID, int p_ownerPrincipalID, String p_type, String p_displayName, String p_groupKey,String p_password, Timestamp p_expirationDate, Timestamp p_creationDate) throws WFSSecurityException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				int l_cnt = 0;
				
				// Prevent duplicate GROUP_KEYs
		        StringBuilder l_sql = new StringBuilder();
		        l_sql.append( "INSERT INTO XY_PRIVATE_GROUPS ( " ).append( PG_COLUMN_LIST ).append( " ) " );
		            
				// The eight placeholders from getSelectBindsForInsert fill the columns in
				// PG_COLUMN_LIST order, so binds 1 to 8 below follow that order: principal ID,
				// owner, type, display name, key, password, expiration, creation date.
				l_sql.append( " SELECT " ).append( getSelectBindsForInsert() );
		        l_sql.append( " FROM BRIDELIN_DUAL " );
				l_sql.append( " WHERE NOT EXISTS " );
		        l_sql.append( "(SELECT 'X' FROM XY_PRIVATE_GROUPS " );
		        // The NOT EXISTS guard makes the insert add nothing, and return 0, when a row
		        // already has this principal ID or this group key, so callers can detect a clash
		        // from the count.
		        l_sql.append( " WHERE GROUP_PRINCIPAL_ID = ? OR GROUP_KEY = " )
				.append(p_dbcon.getVarcharStmtParam(XY_PRIVATE_GROUPS.GROUP_KEY)).append( " ) " );

		        l_stmt = p_dbcon.prepareStatement( l_sql.toString() );
		        
		        int l_colnum = 1;
		        l_stmt.setInt( l_colnum++, p_groupPrincipalID );
		        l_stmt.setInt( l_colnum++, p_ownerPrincipalID );

		        l_stmt.setString( l_colnum++, p_type );           
		        ((JDBCPreparedStatement)l_stmt).setUTF8String( l_colnum++, p_displayName );	           
		    	l_stmt.setString(l_colnum++,p_groupKey);
		        ((JDBCPreparedStatement)l_stmt).setUTF8String( l_colnum++, p_password );

		       ((JDBCPreparedStatement)l_stmt).setTimestamp(l_colnum++,p_expirationDate);
		       ((JDBCPreparedStatement)l_stmt).setTimestamp(l_colnum++,p_creationDate);
		       // Binds 9 and 10 feed the NOT EXISTS subquery and must repeat the principal ID and
		       // key given in binds 1 and 5.
		       l_stmt.setInt(l_colnum++,p_groupPrincipalID);
		       l_stmt.setString(l_colnum++,p_groupKey);
		 
		       l_cnt = l_stmt.executeUpdate();

				return l_cnt;
			} finally {
				if(l_stmt!=null){
					l_stmt.close();
					l_stmt=null;
				}
			}
		} catch(java.sql.SQLException l_sqe) {
			throw new WFSSecurityException("GrantedAccessBaseSql:189",l_sqe);
		}
	}
	
	/**
	 * Subclasses may supply their own bind expressions, but the result must still yield one value
	 * per column of PG_COLUMN_LIST, in the same order, or the insert and its bind indexes no
	 * longer line up.
	 */
	protected String getSelectBindsForInsert() {
		return PG_SELECT_BINDS;
	}

	/**
	 * Delete contact list.
	 * @param p_dbcon Database connection
	 * @param p_principalID Contact list ID
	 * @exception BridelinException
	 */
	public void delete(JDBCConnection p_dbcon,int p_principalID) throws BridelinException
	{
		// Members are removed first, in a separate statement, so no membership rows remain that
		// point at the deleted group. If the group delete then fails, the memberships are already
		// gone unless the caller's transaction rolls them back.
		removeAllContactListMembers(p_dbcon,p_principalID);
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
		           StringBuilder l_sql = new StringBuilder();
		           l_sql.append("DELETE FROM XY_PRIVATE_GROUPS ");
		           l_sql.append("WHERE GROUP_PRINCIPAL_ID = ? ");
		           l_stmt = p_dbcon.prepareStatement(l_sql.toString());
		           l_stmt.setInt(1,p_principalID);
		           l_stmt.executeUpdate();
			}
			finally
			{
				if(l_stmt!=null)
				{
					l_stmt.close();
					l_stmt=null;
				}
			}
		}
		catch(java.sql.SQLException l_sqe)
		{
			throw new InternalException("GrantedAccessBaseSql574",l_sqe);
		}
	}
	
	protected static String PG_COLUMN_LIST ="GROUP_PRINCIPAL_ID, OWNER_PRINCIPAL_ID, PG_TYPE, DISPLAY_NAME, GROUP_KEY, GROUP_PASSWORD, EXPIRATION_DATE, CREATION_DATE";
	/**
	 * Holds one placeholder per column of PG_COLUMN_LIST; both must change together.
	 */
	protected static String PG_SELECT_BINDS = " ?, ?, ?, ?, ?, ?, ?, ? ";
	
	static {
		ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/security/api/sql/GrantedAccessBaseSql.java#16 $");
	}
	
	//CONSTANTS
	/**
	 * Flag name for Contact List Multi Type   
	 */
	public static final String CONTACT_LIST_TYPE = "CL";
	/**
	 * Flag name for Ticket Type   
	 */
	public static final String TICKET_TYPE = "T";
}
