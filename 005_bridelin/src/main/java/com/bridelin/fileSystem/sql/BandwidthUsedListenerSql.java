/*
 * Adds transferred bytes to one bandwidth-usage row and rolls that row's tracking period over once
 * the configured number of hours has passed. A single UPDATE chooses the newest row among several
 * directory candidates and adjusts the period start and both byte counters in place. The method
 * then commits on the caller's connection. The statement is closed before any SQLException is
 * wrapped in an InternalException.
 */
package com.bridelin.fileSystem.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class BandwidthUsedListenerSql
{
    static
    {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/fileSystem/sql/BandwidthUsedListenerSql.java#23 $");
    }
    
    public BandwidthUsedListenerSql()
    {
    }
   
    /**
     * Worked period rule: with p_bandwidthInterval 24 and PERIOD_START at 10:00 on one day, a call
     * at 09:00 the next day is still inside the period, so p_amount is added to BYTES_THIS_PERIOD.
     * A call at 11:00 resets PERIOD_START to p_rightNow and BYTES_THIS_PERIOD to the amount. If no
     * candidate row exists, MAX yields NULL, the equality matches nothing and no row changes.
     */
    public void fileSystemBandwidth(JDBCConnection p_dbcon, Timestamp p_rightNow, final int p_bandwidthInterval, final long p_amount, final int p_virtualServer, final String p_tlDir, final String p_slDir, final String p_fullFilePath)
        throws InternalException
    {
        PreparedStatement l_stmt=null;

        try
        {
            try
            {
                // The row to update is the one with the highest id among the records for the
                // topLevelDir, the subLevelDir, the fullFilePath, any directory containing the
                // file (recursive value), and the general directory ("/").
                
                l_stmt = p_dbcon.prepareStatement(
                    "UPDATE XYF_BANDWIDTH_USAGE SET PERIOD_START = "+
                    "CASE WHEN ? < (PERIOD_START + INTERVAL '"+p_bandwidthInterval+" HOUR') "+
                    "THEN PERIOD_START "+
                    "ELSE CAST( ? AS TIMESTAMPTZ) END, "+
                    "BYTES_THIS_PERIOD = CASE WHEN ? < (PERIOD_START + INTERVAL '"+p_bandwidthInterval+" HOUR') "+
                    "THEN BYTES_THIS_PERIOD + ? "+
                    "ELSE ? END, BYTES_TOTAL = BYTES_TOTAL + ? "+
                    "WHERE BANDWIDTH_ID = "+
                        "(SELECT MAX(BWID.BANDWIDTH_ID) FROM "+
                        " (SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE XBU WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? "+
                        " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? "+
                        " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY=? AND DIRECTORY_VIRTUAL_SERVER=? "+
                        " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE (DIRECTORY >= (? || '/') AND DIRECTORY < (? || '0')) AND ? LIKE DIRECTORY || '/%' AND DIRECTORY_VIRTUAL_SERVER=? " +
                        " UNION ALL SELECT BANDWIDTH_ID FROM XYF_BANDWIDTH_USAGE WHERE DIRECTORY='/') "+
                        "AS BWID)"
                ); 

                // current time for the period checks
                l_stmt.setTimestamp(1,p_rightNow);
                // Placeholders 1 and 3 feed the two CASE comparisons and placeholder 2 supplies
                // the new PERIOD_START, so all three carry the same instant and both columns agree
                // on whether the period rolled over.
                l_stmt.setTimestamp(2,p_rightNow);
                l_stmt.setTimestamp(3,p_rightNow);

                // bytesThisPeriod and bytesTotal
                l_stmt.setLong(4,p_amount);

                // A new period started with a negative amount begins at zero.
                if (p_amount < 0)
                {
                    l_stmt.setLong(5,0);
                }
                else
                {
                    l_stmt.setLong(5,p_amount);
                }

                // BYTES_TOTAL takes the raw amount, negative included; only the reset value of the
                // period counter is clamped at zero.
                l_stmt.setLong(6,p_amount);

                // top level dir
                ((JDBCPreparedStatement)l_stmt).setUTF8String(7, p_tlDir);
                l_stmt.setInt(8, p_virtualServer);

                // sub level dir
                ((JDBCPreparedStatement)l_stmt).setUTF8String(9, p_slDir);
                l_stmt.setInt(10, p_virtualServer);

                // full file path
                ((JDBCPreparedStatement)l_stmt).setUTF8String(11, p_fullFilePath);
                l_stmt.setInt(12, p_virtualServer);

                // range of subDir
                ((JDBCPreparedStatement)l_stmt).setUTF8String(13, p_slDir);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(14, p_slDir);
                ((JDBCPreparedStatement)l_stmt).setUTF8String(15, p_fullFilePath);
                // Placeholders 13 and 14 bound a DIRECTORY range: '0' directly follows '/' in
                // ASCII order, so the range holds directories that begin with the sub-level dir
                // plus a slash. The LIKE keeps only those that the full file path lies under, for
                // example "/a/b" for file "/a/b/c.txt" with sub-level "/a".
                l_stmt.setInt(16, p_virtualServer);

                l_stmt.executeUpdate();
                // The commit is reached only when executeUpdate returns without throwing.
                p_dbcon.commit();
            }
            finally
            {
                if(l_stmt!=null)
                {
                    l_stmt.close();
                }
            }
        }
        catch(SQLException l_sqe)
        {
            throw new InternalException("BandwidthUsedListenerSql:10", l_sqe);
        }
    }
}
