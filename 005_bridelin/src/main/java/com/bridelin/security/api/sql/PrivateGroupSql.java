package com.bridelin.security.api.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.PrincipalIDCache;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.security.api.DuplicatePrincipalException;
import com.bridelin.security.api.PrivateGroup;
import com.bridelin.security.api.WFSSecurityException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class PrivateGroupSql
{

	static
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/security/api/sql/PrivateGroupSql.java,v 51.6 2007/01/30 22:22:15 ctweney Exp $");
	}

	/**
	 * Adds a WFS principal to an existing private group.		
	 * 
	 * @param p_groupPrincipalID The PrincipalID of the private group.
	 * @param p_memberPrincipalID The PrincipalID of the group member
	 */
	public void addMember(JDBCConnection p_dbcon, int p_groupPrincipalID, int p_memberPrincipalID, java.sql.Timestamp p_rightNow, int p_createdBy) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// Inserting through BRIDELIN_DUAL with NOT EXISTS makes a repeated add a silent
				// no-op instead of a duplicate row. Parameters 5 and 6 must match 1 and 2.
				l_stmt = p_dbcon.prepareStatement(
						"INSERT INTO IDG_GROUP_MEMBERS (" +
						"GROUP_PRINCIPAL_ID, " +
						"MEMBER_PRINCIPAL_ID, " +
						"CREATION_DATE, " +
						"CREATED_BY) " +
						"SELECT ?,?,?,? " +
						"FROM BRIDELIN_DUAL " +
						"WHERE NOT EXISTS " +
						"(SELECT 'X' FROM IDG_GROUP_MEMBERS " +
						" WHERE GROUP_PRINCIPAL_ID = ? " + 
						" AND MEMBER_PRINCIPAL_ID = ?)");

				l_stmt.setInt(1, p_groupPrincipalID);
				l_stmt.setInt(2,p_memberPrincipalID);
				l_stmt.setTimestamp(3, p_rightNow);
				l_stmt.setInt(4, p_createdBy);
				l_stmt.setInt(5, p_groupPrincipalID);
				l_stmt.setInt(6, p_memberPrincipalID);

				l_stmt.execute();
				// Commits the caller's connection, so any earlier uncommitted work on p_dbcon is
				// committed as well.
				p_dbcon.commit();
			}
			finally
			{
				if (l_stmt !=null)
				{
					l_stmt.close();
					l_stmt=null;
					
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("PrivateGroupSql:70", l_sqe);
		} 
	}

	/**
	 * Removes a WFS principal from an existing private group.		
	 * 
	 * @param p_principalID The PrincipalID of the private group.
	 * @param p_memberPrincipalID The PrincipalID of the group member
	 */
	public void removeMember(JDBCConnection p_dbcon, int p_principalID, int p_memberPrincipalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement(
						"DELETE FROM " +
						"IDG_GROUP_MEMBERS " +
						"WHERE " +
						"GROUP_PRINCIPAL_ID = ? " +
						"AND MEMBER_PRINCIPAL_ID = ?");

				l_stmt.setInt(1, p_principalID);
				l_stmt.setInt(2, p_memberPrincipalID);

				l_stmt.executeUpdate();
				// Commits the caller's connection, as addMember does. Deleting a member that is
				// not present removes nothing and raises no error.
				p_dbcon.commit();
			}
			finally
			{
				if (l_stmt !=null)
				{
					l_stmt.close();
					l_stmt=null;
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("PrivateGroupSql:94", l_sqe);
		} 
	}



	/**
	 * Removes all members from an existing private group.		
	 * 
	 * @param p_principalID The PrincipalID of the private group.
	 */
	public void removeAllMembers(JDBCConnection p_dbcon, int p_principalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement(
						"DELETE FROM " +
						"IDG_GROUP_MEMBERS " +
						"WHERE " +
						"GROUP_PRINCIPAL_ID = ? ");

				l_stmt.setInt(1, p_principalID);

				// Unlike removeMember, this does not commit, so deletePrivateGroup can run it and
				// the group delete in the caller's transaction.
				l_stmt.executeUpdate();
			}
			finally
			{
				if (l_stmt !=null)
				{
					l_stmt.close();
					l_stmt=null;
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("PrivateGroupSql:94", l_sqe);
		} 
	


	}
	
	/**
	* Return a result set with all the private group members.
	*/
	public JDBCResultSetWrapper getMembers(JDBCConnection p_dbcon, int p_principalID) throws InternalException
	{
		PreparedStatement l_stmt = null;
	   	ResultSet l_rset = null;

		try
		{
			l_stmt = p_dbcon.prepareStatement("SELECT MEMBER_PRINCIPAL_ID " +
											  "FROM IDG_GROUP_MEMBERS " +
											  "WHERE GROUP_PRINCIPAL_ID = ? ");
			l_stmt.setInt(1, p_principalID);
			l_rset = l_stmt.executeQuery();
			
			// The statement and result set are handed to the wrapper and stay open on success. The
			// caller is responsible for closing the wrapper. They are closed here only on failure.
			return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
		
		} 
		catch (SQLException l_sqe)
		{
			try {
				// Close errors are swallowed so the original SQLException is the one reported.
				if (l_rset != null){ l_rset.close();}		    
				if (l_stmt!=null){ l_stmt.close();}
			} catch (SQLException l_sqe2)
			{
				// nothing to do, we're already throwing at this point
			}
			throw new InternalException("PrivateGroupSql:122", l_sqe);		
		}
	}
	
	/**
	 * find a private group by searching on a certain column for a certain value.
	 * 
	 * @param p_searchColumn The name of the column to search over
	 * @param p_searchValue The string value we're searching for
	 * @param p_intValue The integer value we're searching for, used when p_searchValue is null
	 */
	public JDBCResultSetWrapper findGroup(JDBCConnection p_dbcon, String p_searchColumn, String p_searchValue, int p_intValue)  throws WFSSecurityException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT SHORT_ID, GROUP_PRINCIPAL_ID, DISPLAY_NAME, OWNER_PRINCIPAL_ID, CREATION_DATE, GROUP_PASSWORD, GROUP_KEY, EXPIRATION_DATE ");
			sb.append("FROM XY_PRIVATE_GROUPS ");
			sb.append("WHERE ");
			// The column name is spliced into the SQL text and only the value is bound, so
			// p_searchColumn must be a column of XY_PRIVATE_GROUPS.
			sb.append(p_searchColumn).append(" = ? ");
						
			l_stmt = p_dbcon.prepareStatement(sb.toString()); 

			// A null p_searchValue means the search is by integer. Otherwise p_intValue is
			// ignored.
			if (p_searchValue!=null){
				l_stmt.setString(1, p_searchValue);
			} else {
				l_stmt.setInt(1, p_intValue);
			}

			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
		} 
		catch (SQLException l_sqe)
		{ 
		    	try { 
			    if (l_rset != null){ l_rset.close();}		    
			    if (l_stmt!=null){ l_stmt.close();}
			} catch (SQLException l_sqe2)
			{
				// nothing to do, we're already throwing at this point
			    }
			throw new WFSSecurityException("PrivateGroupSql:202", l_sqe);		
		}
		
	}
	
	/**
	 * find a private group by its owner and display name.
	 * 
	 * @param p_strOwner The PrincipalID of the private group owner
	 * @param p_strDisplayName The display name we're searching for
	 */
	public JDBCResultSetWrapper findGroupByDisplayName(JDBCConnection p_dbcon, int p_strOwner, String p_strDisplayName)  throws WFSSecurityException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{                                              
			l_stmt = p_dbcon.prepareStatement(
				"SELECT SHORT_ID, GROUP_PRINCIPAL_ID, DISPLAY_NAME, OWNER_PRINCIPAL_ID, CREATION_DATE, GROUP_PASSWORD, GROUP_KEY, EXPIRATION_DATE " +
				"FROM XY_PRIVATE_GROUPS " +
				"WHERE OWNER_PRINCIPAL_ID = ? AND DISPLAY_NAME = ? ");
			l_stmt.setInt(1, p_strOwner);
			// The display name is bound with setUTF8String, as create stores it, so that the
			// comparison matches the stored form.
			JDBCPreparedStatement jdbc_stmt = (JDBCPreparedStatement)l_stmt;
			jdbc_stmt.setUTF8String(2, p_strDisplayName);

			l_rset = l_stmt.executeQuery();
			return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
		} 
		catch (SQLException l_sqe)
		{ 
		    	try { 
			    if (l_rset != null){ l_rset.close();}		    
			    if (l_stmt!=null){ l_stmt.close();}
			} catch (SQLException l_sqe2)
			{
				// nothing to do, we're already throwing at this point
			    }
			throw new WFSSecurityException("PrivateGroupSql:202", l_sqe);		
		}

	}

	/**
	 * set the group key for a private group. In order to guarantee uniqueness,
	 * the key will only be set if there is not already a group with the same key.
	 * 
	 * @param p_dbcon A connection to the database.
	 * @param p_groupPrincipalID The unique principal ID for this private group.
	 * @param p_groupKey The unique key for this private group.
	 * 
	 * @return A value indicating whether or not the key was actually updated.
	 * (0 if the same key is used by another group; 1 if successful)
	 * 
	 */
	public int setGroupKey(JDBCConnection p_dbcon, int p_groupPrincipalID, String p_groupKey) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				// The NOT EXISTS subquery covers every row, including this group's own row, so
				// setting a group to the key it already holds returns 0, the same as a clash with
				// another group.
				l_stmt = p_dbcon.prepareStatement(
						"UPDATE XY_PRIVATE_GROUPS " +
						" SET GROUP_KEY = ? " +
						"WHERE GROUP_PRINCIPAL_ID = ? " +
						" AND NOT EXISTS " +
						" ( SELECT GROUP_KEY FROM XY_PRIVATE_GROUPS WHERE " +
						" GROUP_KEY = ? " +
						") ");

				((JDBCPreparedStatement) l_stmt).setString(1, p_groupKey);
				l_stmt.setInt(2, p_groupPrincipalID);
				((JDBCPreparedStatement) l_stmt).setString(3, p_groupKey);

				// The count is 0 when the key is in use or no group has this principal ID, and 1
				// on success. The change is not committed here.
				return l_stmt.executeUpdate();
			}
			finally
			{
				if (l_stmt !=null)
				{
					l_stmt.close();
					l_stmt=null;
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("PrivateGroupSql:207", l_sqe);
		} 
	}


		
	/**
	 * Updates the password field of an existing private group.
	 *
	 * @param p_dbcon A connection to the database.
	 * @param p_groupPrincipalID The PrincipalID of the private group.
	 * @param p_password The String representation of the password.
	 */
	public void setPassword(JDBCConnection p_dbcon, int p_groupPrincipalID, String p_password) throws InternalException
	{
	    PreparedStatement l_stmt = null;
	    try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement(
						"UPDATE XY_PRIVATE_GROUPS " +
						" SET GROUP_PASSWORD = ? " +
						"WHERE GROUP_PRINCIPAL_ID = ?");
				((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_password);
				l_stmt.setInt(2, p_groupPrincipalID);
				//<BEGIN> check for the case where there is no PrivateGroup with a GROUP_PRINCIPAL_ID that matches p_groupPrincipalID
				int l_rowCount = l_stmt.executeUpdate();
				// A zero count means no group has this principal ID. That case is reported as an
				// error rather than ignored. The update is not committed here.
				if (l_rowCount == 0)
				{
					throw new InternalException("PrivateGroupSql:200");
				}
				//<END> check for the case where there is no PrivateGroup with a GROUP_PRINCIPAL_ID that matches p_groupPrincipalID
			}
			finally
			{
				if (l_stmt !=null)
				{
					l_stmt.close();
					l_stmt=null;
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("PrivateGroupSql:207", l_sqe);
		} 
		
	}
	
	
	/**
	 * Updates the expiration date field of an existing private group.
	 *
	 * @param p_dbcon A connection to the database.
	 * @param p_groupPrincipalID The PrincipalID of the private group.
	 * @param p_expirationDate The new expiration date for the private group
	 */
	public void setExpiration(JDBCConnection p_dbcon, int p_groupPrincipalID, Timestamp p_expirationDate) throws InternalException
	{
	    PreparedStatement l_stmt = null;
	    try
		{
		 	try
			{
				l_stmt = p_dbcon.prepareStatement(
						"UPDATE XY_PRIVATE_GROUPS " +
						" SET EXPIRATION_DATE = ? " +
						"WHERE GROUP_PRINCIPAL_ID = ?");
				((JDBCPreparedStatement) l_stmt).setTimestamp(1, p_expirationDate);
				l_stmt.setInt(2, p_groupPrincipalID);
				//<BEGIN> check for the case where there is no PrivateGroup with a GROUP_PRINCIPAL_ID that matches p_groupPrincipalID
				int l_rowCount = l_stmt.executeUpdate();
				// A zero count means no group has this principal ID. The update is not committed
				// here.
				if (l_rowCount == 0)
				{
					throw new InternalException("PrivateGroupSql:270");
				}
				//<END> check for the case where there is no PrivateGroup with a GROUP_PRINCIPAL_ID that matches p_groupPrincipalID
			}
			finally
			{
				if (l_stmt !=null)
				{
					l_stmt.close();
					l_stmt=null;
				}
			}
		}
		catch (SQLException l_sqe)
		{
			throw new InternalException("PrivateGroupSql:279", l_sqe);
		} 
		
	}

	/**
	 * create a new private group.
	 * 
	 * @param p_shortID The Bridelin short ID.
	 * @param p_groupPrincipalID The PrincipalID of the private group.
	 * @param p_displayName The display name for the group.
	 * @param p_ownerPrincipalID The PrincipalID of the private group owner.
	 * @param p_creationDate The date the private group was created.
	 */
	public int create(JDBCConnection p_dbcon, String p_shortID, int p_groupPrincipalID, String p_displayName, int p_ownerPrincipalID, Timestamp p_creationDate, String p_password, String p_groupKey,Timestamp p_expirationDate)	throws DuplicatePrincipalException, WFSSecurityException 
		{
				PreparedStatement l_stmt = null;
		
		try 
		{
				try 
				{

					// The NOT EXISTS guard makes insert and uniqueness check one statement, so no
					// separate lookup is needed. Parameters 9 to 11 must repeat the values bound
					// to 2, 1 and 7.
					l_stmt = p_dbcon.prepareStatement(
						"INSERT INTO XY_PRIVATE_GROUPS (" +
						"SHORT_ID, GROUP_PRINCIPAL_ID, " +
						" DISPLAY_NAME, OWNER_PRINCIPAL_ID, " +
						" CREATION_DATE, GROUP_PASSWORD, " +
						" GROUP_KEY, EXPIRATION_DATE) " +
						" SELECT ?,?,?, " + 
						" ?,?, " +
						" ?,?,? FROM BRIDELIN_DUAL " +
						" WHERE NOT EXISTS (SELECT 'X' FROM XY_PRIVATE_GROUPS " + 
						" WHERE GROUP_PRINCIPAL_ID = ? " + 
						" OR SHORT_ID = ? OR GROUP_KEY = ? " +
						") ");  

					((JDBCPreparedStatement) l_stmt).setString(1,p_shortID);

					l_stmt.setInt(2, p_groupPrincipalID);
					((JDBCPreparedStatement) l_stmt).setUTF8String(3,p_displayName);	
					l_stmt.setInt(4, p_ownerPrincipalID);
					((JDBCPreparedStatement) l_stmt).setTimestamp(5,p_creationDate);
					((JDBCPreparedStatement) l_stmt).setUTF8String(6,p_password);
					((JDBCPreparedStatement) l_stmt).setString(7,p_groupKey);
					((JDBCPreparedStatement) l_stmt).setTimestamp(8,p_expirationDate);
					l_stmt.setInt(9, p_groupPrincipalID);
					((JDBCPreparedStatement) l_stmt).setString(10,p_shortID);
					((JDBCPreparedStatement) l_stmt).setString(11,p_groupKey);

					// Returns the row count: 1 when the group was inserted, 0 when a row with the
					// same principal ID, short ID or group key already exists. No exception is
					// thrown for the duplicate case, so callers must check for 0. This method does
					// not commit.
					return l_stmt.executeUpdate();
			
				} finally 
				{ 
					if (l_stmt!=null) { 
							l_stmt.close(); 
							l_stmt=null;
					}
				}
			} catch (SQLException l_sqe)
			{ 
					throw new WFSSecurityException("PrivateGroupSql:189", l_sqe);
			}
			
	}

		public void deletePrivateGroup(JDBCConnection p_dbcon, PrivateGroup p_group)
		throws BridelinException
		{	
			// The group's principal ID is mapped to the internal ID used as GROUP_PRINCIPAL_ID in
			// both tables before anything is deleted.
			int l_principal = PrincipalIDCache.getInternalPrincipalID("BRIDELIN_POOL", p_group.getPrincipalID(), p_dbcon);

			// Members are removed before the group row. Neither delete commits, so committing is
			// left to the caller.
			removeAllMembers(p_dbcon, l_principal);
			
			PreparedStatement l_stmt = null;
			try
			{
				try
				{
					l_stmt = p_dbcon.prepareStatement("DELETE FROM XY_PRIVATE_GROUPS WHERE GROUP_PRINCIPAL_ID = ? ");

					l_stmt.setInt(1, l_principal);
					l_stmt.executeUpdate();
					
				}
				finally
				{
					if (l_stmt !=null)
					{
						l_stmt.close();
						l_stmt=null;
					}
				}
			}
			catch (SQLException l_sqe)
			{
					throw new InternalException("PrivateGroupSql574", l_sqe);
			}
	
		}


}
