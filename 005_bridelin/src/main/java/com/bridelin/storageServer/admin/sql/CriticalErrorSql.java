/*
 * Records, for each integer error type, when a critical error notification was last sent, using
 * one XY_CRIT_ERROR row per type. A caller reads the date first. A null result means no row exists
 * yet, so insertLastNotificationDate must create it, because updateLastNotificationDate silently
 * changes nothing when the row is missing. The default select ends in FOR UPDATE, which locks the
 * row until the connection's transaction ends.
 */
package com.bridelin.storageServer.admin.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.util.api.ServletUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * DAO implementation for tables used to keep
 * track of critical error notifications
 */
public class CriticalErrorSql
{
  static
  {
    ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/sql/CriticalErrorSql.java#4 $");
  }

  public CriticalErrorSql()
  {
  }

  public Timestamp getLastNotificationDate(int p_ErrorType, JDBCConnection p_dbcon) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement(getSelectStatement());
				l_stmt.setInt(1, p_ErrorType);
				l_rset=l_stmt.executeQuery();

				// Only the first row is read; null means the type has no row yet.
				if(l_rset.next())
				{
				  return l_rset.getTimestamp(1);
				}
				else
				{
				  return null;
				}
			}
			finally
			{
				// Runs on every path, including the returns above, so unlike the wrapper-returning
				// queries nothing stays open for the caller.
				if (l_rset != null)
				{
					l_rset.close();
					l_rset=null;
				}
				if (l_stmt != null)
				{
					l_stmt.close();
					l_stmt=null;
				}
			}
		}
		catch (SQLException l_sqe)
		{
		  throw new com.bridelin.common.InternalException("CriticalErrorSql:59",l_sqe);
		}
	}


	public void insertLastNotificationDate(int p_ErrorType, JDBCConnection p_dbcon) throws InternalException
	{
		PreparedStatement l_stmt = null;

		try
		{
			try
			{
				l_stmt = p_dbcon.prepareStatement("INSERT INTO XY_CRIT_ERROR (ERROR_TYPE, LAST_REPORTED) VALUES (?,?)");
				l_stmt.setInt  (1,p_ErrorType);
				// Timestamps come from ServletUtil.getGMT, the same clock that the update uses.
				l_stmt.setTimestamp(2,ServletUtil.getGMT());

				l_stmt.executeUpdate();
			}
			finally
			{
				if (l_stmt != null)
				{
					l_stmt.close();
				}
			}
		}
		catch (SQLException l_sqe)
		{
		  throw new com.bridelin.common.InternalException("CriticalErrorSql:78",l_sqe);
		}
	}

	public void updateLastNotificationDate(int p_ErrorType, JDBCConnection p_dbcon) throws InternalException
	{
        PreparedStatement l_stmt = null;

        try
        {
            try
            {
                l_stmt=p_dbcon.prepareStatement("UPDATE XY_CRIT_ERROR SET LAST_REPORTED = ? WHERE ERROR_TYPE = ?");
                l_stmt.setTimestamp(1,ServletUtil.getGMT()); 
                l_stmt.setInt(2,p_ErrorType);

                l_stmt.executeUpdate();
            }
            finally
            {
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
        }
        catch (SQLException l_se)
        {
          throw new com.bridelin.common.InternalException("CriticalErrorSql:97",l_se);
        }
	}

	/**
	 * Returns the query for the last notification date; subclasses may override it.
	 */
	protected String getSelectStatement()
	{
	  // An override must keep a single int parameter for the error type and return the timestamp
	  // as the first column, because getLastNotificationDate binds index 1 and reads column 1.
	  return "SELECT LAST_REPORTED FROM XY_CRIT_ERROR WHERE ERROR_TYPE = ? FOR UPDATE";
	}
}
