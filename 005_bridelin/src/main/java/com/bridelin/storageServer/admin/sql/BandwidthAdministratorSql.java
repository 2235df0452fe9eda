/*
 * Maintains rows of XYF_BANDWIDTH_USAGE, each keyed by a directory and a virtual server id:
 * reading a quota, setting it, and deleting the row. setBandwidthQuota first tries an update. Only
 * when no row matched does it insert a new row with zeroed byte counters and a generated
 * BANDWIDTH_ID. Directory values are bound through JDBCPreparedStatement.setUTF8String, so the
 * connection's prepared statements must be of that type or the casts throw ClassCastException. SQL
 * failures surface as InternalException.
 */
package com.bridelin.storageServer.admin.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.util.api.ServletUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 *<code>BandwidthAdministratorSql<code>
 */
public class BandwidthAdministratorSql
{
	static
	{
  	ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/sql/BandwidthAdministratorSql.java#20 $");
  }

	////////////////////////////////////////////////////////////////
	//Constructor
	////////////////////////////////////////////////////////////////
	
	/**
	 *Default constructor.
	 */
	public BandwidthAdministratorSql()
	{
	}
	
	////////////////////////////////////////////////////////////////
	//getAssignedBandwidthQuota(p_dbcon,p_dir,p_virtualServerID)
	////////////////////////////////////////////////////////////////
	
	public JDBCResultSetWrapper getAssignedBandwidthQuota(JDBCConnection p_dbcon,String p_dir,int p_virtualServerID) throws InternalException
	{
		PreparedStatement l_stmt = null;
		ResultSet l_rset = null;

		try
		{
			// Uses plain ? markers with the directory bound as UTF-8; the result, zero or more
			// BANDWIDTH_QUOTA rows, goes to the wrapper and stays open for the caller.
			l_stmt = p_dbcon.prepareStatement("SELECT BANDWIDTH_QUOTA FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY = ? AND DIRECTORY_VIRTUAL_SERVER = ?");
			((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_dir);
			l_stmt.setInt(2,p_virtualServerID);
			l_rset = l_stmt.executeQuery();

			return p_dbcon.getJDBCResultSetWrapper(l_stmt,l_rset);
		}
		catch (SQLException l_sqe)
		{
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
			throw new com.bridelin.common.InternalException("BandwidthAdministratorSql:64",l_sqe);
		}
	}
	
	////////////////////////////////////////////////////////////////
	//setBandwidthQuota(p_dbcon,p_directory,p_virtualServer,p_bandwidthQuota,p_directoryLevel)
	////////////////////////////////////////////////////////////////
	
	public void setBandwidthQuota(JDBCConnection p_dbcon,String p_directory,int p_virtualServer,long p_bandwidthQuota, int p_directoryLevel) throws InternalException
	{
		PreparedStatement l_stmt = null;
        // Set only when the update matched at least one row; it decides whether the insert below
        // runs.
        boolean l_done = false;

		try
		{
            try
            {
                l_stmt=p_dbcon.prepareStatement("UPDATE XYF_BANDWIDTH_USAGE "
                                                + " SET BANDWIDTH_QUOTA = ? "
                                                + " WHERE DIRECTORY = ? AND DIRECTORY_VIRTUAL_SERVER = ?");
                l_stmt.setLong(1,p_bandwidthQuota);
                ((JDBCPreparedStatement) l_stmt).setUTF8String(2, p_directory);
                l_stmt.setInt(3,p_virtualServer);

                // A count above 1 also counts as done; every matching row has already received the
                // new quota.
                int l_count = l_stmt.executeUpdate();
                if (l_count >=1)
                {
                    l_done = true;
                }
            }
            finally
            {
                // The statement is closed even when executeUpdate throws, before the SQLException
                // is translated below.
                if (l_stmt != null)
                {
                    l_stmt.close();
                }
            }
		}
		catch (SQLException l_se)
		{
			throw new com.bridelin.common.InternalException("BandwidthAdministratorSql:134",l_se);
		}

        // No existing row, so one is inserted. Both the period start and the total start get the
        // same GMT timestamp, and both byte counters start at 0.
        if (! l_done)
        {  try
            {
                try
                {
                    Timestamp l_rightNow = ServletUtil.getGMT();
                    // p_directoryLevel is used only to build this ID; it is not stored in a column
                    // of its own.
                    BigDecimal l_bandwidthID = generateBandwidthID(p_directoryLevel);
                    l_stmt=p_dbcon.prepareStatement("INSERT INTO XYF_BANDWIDTH_USAGE "
                                                    + "(DIRECTORY, DIRECTORY_VIRTUAL_SERVER, PERIOD_START, BYTES_THIS_PERIOD, "
                                                    + "TOTAL_START, BYTES_TOTAL, BANDWIDTH_QUOTA, BANDWIDTH_ID) VALUES (?,?,?,0,?,0,?,?)");
                    ((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_directory);
                    l_stmt.setInt(2,p_virtualServer);
                    l_stmt.setTimestamp(3,l_rightNow);
                    l_stmt.setTimestamp(4,l_rightNow);
                    l_stmt.setLong(5,p_bandwidthQuota);
                    l_stmt.setBigDecimal(6,l_bandwidthID);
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
                throw new com.bridelin.common.InternalException("BandwidthAdministratorSql:160",l_se);
            }
        }


    }
	
	////////////////////////////////////////////////////////////////
	//removeBandwidthUsage(p_dbcon,p_directory,p_virtualServer)
	////////////////////////////////////////////////////////////////
	
	public void removeBandwidthUsage(JDBCConnection p_dbcon,String p_directory,int p_virtualServer) throws InternalException
	{
		PreparedStatement l_stmt = null;

		try
		{
			try
			{
				// Deleting a pair that has no row affects nothing and raises no error.
				l_stmt=p_dbcon.prepareStatement("DELETE FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY = ? AND DIRECTORY_VIRTUAL_SERVER = ?");
				((JDBCPreparedStatement) l_stmt).setUTF8String(1, p_directory);
				l_stmt.setInt(2,p_virtualServer);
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
			throw new com.bridelin.common.InternalException("BandwidthAdministratorSql:117",l_se);
		}
	}
	
	////////////////////////////////////////////////////////////////
	//generateBandwidthID()
	//The ID is built as depth.[id]1, so directory depth 1 would be 1.[id]1,
    //depth 2 would be 2.[id]1, etc.  IDs of directories closer to the root
    //are therefore smaller than those of deeper directories.
	////////////////////////////////////////////////////////////////
    private static BigDecimal generateBandwidthID(int p_level) throws InternalException
    {
        // Joins the level, a dot, the sequence value and a trailing 1, then parses the text as a
        // decimal. Example: level 2 with sequence value 57 gives "2.571", i.e. 2.571. The trailing
        // 1 keeps sequence values such as 1 and 10 numerically distinct (2.11 versus 2.101);
        // without it they would give 2.1 and 2.10, which are numerically equal.
        int l_nextID = SequenceGenerator.getNextval("xyf_bandwidth_usage");
        BigDecimal l_id = new BigDecimal(p_level+"."+ l_nextID +"1");
        return l_id;
    }
}
