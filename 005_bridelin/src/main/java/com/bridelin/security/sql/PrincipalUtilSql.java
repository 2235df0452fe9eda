/*
 * Keeps a database cache table that maps a principal to alternate principal IDs, each row stamped
 * with a group digest. updateCachedPrincipals replaces all of a principal's rows. isCacheCurrent
 * reports whether any row carries the given digest, and getCachedGroups returns the alternate IDs
 * stored under that digest. Each method runs on the caller's connection, closes its own statements
 * in finally blocks and wraps any SQLException in InternalException.
 */
package com.bridelin.security.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

public class PrincipalUtilSql
{
	static
	{
		// Registers a header string with ClassVersionCache once, when the class loads.
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/security/sql/PrincipalUtilSql.java,v 1.1 2006/08/07 21:22:07 cwhite Exp $");
	}

	/**
	 * Returns the alternate IDs cached for the principal under exactly this digest, or an empty
	 * array when no row matches; with no ORDER BY, the order is whatever the database returns.
	 */
	public int[] getCachedGroups(JDBCConnection p_conDB, int p_iPrincipalID, String p_strGroupDigest) throws InternalException
	{
		try
		{	
			PreparedStatement l_statementSelect = null;
			ResultSet l_setSelect = null;
			try
			{
				l_statementSelect = p_conDB.prepareStatement("SELECT ALT_PRINCIPAL_ID FROM XY_CACHED_PRINCIPALS WHERE PRINCIPAL_ID = ? AND DIGEST = ?");
				l_statementSelect.setInt(1, p_iPrincipalID);
				l_statementSelect.setString(2, p_strGroupDigest);
				l_setSelect = l_statementSelect.executeQuery();
				Vector l_vectRet = new Vector();
				while (l_setSelect.next())
				{
					l_vectRet.add(new Integer(l_setSelect.getInt(1)));
				}
				
				// Copies the collected Integers into a primitive array of the same length.
				int[] l_iRet = new int[l_vectRet.size()];
				for (int l_iCurIndex=0; l_iCurIndex < l_iRet.length; l_iCurIndex++)
				{
					l_iRet[l_iCurIndex] = ((Integer) l_vectRet.get(l_iCurIndex)).intValue();
				}
	
				return l_iRet;
			}
			finally
			{
				// Runs on success and on failure, closing the result set before the statement that
				// produced it.
				if (l_setSelect != null)
				{
					l_setSelect.close();
					l_setSelect = null;
				}
				if (l_statementSelect != null)
				{
					l_statementSelect.close();
					l_statementSelect = null;
				}
			}
		}
		catch (SQLException l_exSQL)
		{
			throw new InternalException("PrincipalUtilSQL:80", l_exSQL);
		}
	}
	
	/**
	 * Is the cache for this user up-to-date?
	 */
	public boolean isCacheCurrent(JDBCConnection p_conDB, int p_iPrincipalID, String p_strGroupDigest) throws InternalException
	{
		try
		{	
			PreparedStatement l_statementSelect = null;
			ResultSet l_setSelect = null;
			try
			{
				// LIMIT 1 is enough because the query only needs to know whether a matching row
				// exists.
				l_statementSelect = p_conDB.prepareStatement("SELECT 1 FROM XY_CACHED_PRINCIPALS WHERE PRINCIPAL_ID = ? AND DIGEST = ? LIMIT 1");
                
				l_statementSelect.setInt(1, p_iPrincipalID);
				l_statementSelect.setString(2, p_strGroupDigest);
				l_setSelect = l_statementSelect.executeQuery();
				return l_setSelect.next();
			}
			finally
			{
				if (l_setSelect != null)
				{
					l_setSelect.close();
				}
				if (l_statementSelect != null)
				{
					l_statementSelect.close();
				}
			}
		}
		catch (SQLException l_exSQL)
		{
			throw new InternalException("PrincipalUtilSql:66", l_exSQL);
		}
	}

	/**
	 * Deletes every row for the principal, then inserts one row each for self, ID 1, ID 3 (only
	 * when authenticated) and each group, all with the same digest; for principal 42,
	 * authenticated, with groups {7,9}, the stored IDs are 42, 1, 3, 7, 9. The group array must
	 * not be null.
	 */
	public void updateCachedPrincipals(JDBCConnection p_conDB, int p_iPrincipalID, 
			boolean p_bIsAuthenticated, String p_strGroupDigest, int[] p_iGroupPrincipalIDs) throws InternalException
	{
		PreparedStatement l_stmt = null;
		try
		{
			try
			{
				l_stmt = p_conDB.prepareStatement("DELETE FROM XY_CACHED_PRINCIPALS WHERE PRINCIPAL_ID = ? ");
				l_stmt.setInt(1, p_iPrincipalID);
				l_stmt.execute();
				// Setting the field to null after closing keeps the finally block from closing
				// this statement again if preparing the insert fails.
				l_stmt.close();
				l_stmt = null;
				
				// insert self, unauthenticated, authenticated, and groups
			    l_stmt = p_conDB.prepareStatement("INSERT INTO XY_CACHED_PRINCIPALS " +
					"(PRINCIPAL_ID, ALT_PRINCIPAL_ID, DIGEST) " +
					"VALUES (?,?,?) ");

			    l_stmt.setInt(1, p_iPrincipalID);
				l_stmt.setInt(2, p_iPrincipalID); // Insert cache entry for self
			    l_stmt.setString(3, p_strGroupDigest);
			    l_stmt.executeUpdate();

			    // The one prepared insert is reused, so all three parameters are set again before
			    // each execution.
			    l_stmt.setInt(1, p_iPrincipalID);
				l_stmt.setInt(2, 1); // unauthenticated principal
			    l_stmt.setString(3, p_strGroupDigest);
			    l_stmt.executeUpdate();

			    if (p_bIsAuthenticated)
				{
				    l_stmt.setInt(1, p_iPrincipalID);
					l_stmt.setInt(2, 3); // authenticated principal
				    l_stmt.setString(3, p_strGroupDigest);
				    l_stmt.executeUpdate();
			    }

			    for (int I = 0; I < p_iGroupPrincipalIDs.length; ++I)
			    {
				    l_stmt.setInt(1, p_iPrincipalID);
					l_stmt.setInt(2, p_iGroupPrincipalIDs[I]); // Insert cache entry for group
				    l_stmt.setString(3, p_strGroupDigest);
				    l_stmt.executeUpdate();
			    }
			}
			finally 
			{
				if(l_stmt != null)
				{
			        l_stmt.close();
					l_stmt = null;
				}
			}
        } catch(SQLException l_sqe)
        {
            throw new InternalException("DirectoryEntrySql:80",l_sqe);
        }
	}
}
