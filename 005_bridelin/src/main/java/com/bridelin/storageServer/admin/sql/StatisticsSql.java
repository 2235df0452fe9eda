/*
 * Finds sequences in XY_SEQUENCES whose NEXT_VALUE is strictly greater than the given limit, and
 * returns their names as a list read in full before returning.
 */
package com.bridelin.storageServer.admin.sql;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public class StatisticsSql {
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/storageServer/admin/sql/StatisticsSql.java#2 $");
    }

    /**
     *
     * @param p_dbcon (open Jdbc connection)
     * @return List<String> - list of names of sequences from XY_SEQUENCES, where NEXT_VALUE is bigger than
     *     MaxSequenceValue
     */
    public List<String> getOverflowedSequences(JDBCConnection p_dbcon, int p_maxSequenceValue)
            throws InternalException {
        List<String> l_result = new LinkedList<String>();
        String l_sql = "SELECT SEQUENCE_NAME FROM XY_SEQUENCES WHERE NEXT_VALUE > ?";

        try {
            // try-with-resources closes the result set and then the statement, even when reading
            // fails. With no matching rows the method returns an empty list, not null.
            try (PreparedStatement l_stmt = p_dbcon.prepareStatement(l_sql)) {
                l_stmt.setInt(1, p_maxSequenceValue);

                try (ResultSet l_rset = l_stmt.executeQuery()) {
                    while (l_rset.next()) {
                        l_result.add(l_rset.getString(1));
                    }
                }
            }
        } catch (SQLException l_sqe) {
            throw new InternalException("StatisticsSql:63", l_sqe);
        }

        return l_result;
    }
}
