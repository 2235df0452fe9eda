/*
 * Wraps an SQLException so its message shows the SQL text and parameters. It keeps the original
 * SQL state, vendor error code and cause.
 */
package com.bridelin.common;

import com.bridelin.common.api.ClassVersionCache;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class SqlExceptionWithParameters extends SQLException {

    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/common/SqlExceptionWithParameters.java#4 $");
    }

    public SqlExceptionWithParameters(SQLException p_ex, String p_sql, String p_params) {
        super(formatReason(p_sql, p_params), p_ex.getSQLState(), p_ex.getErrorCode(), p_ex);
    }

    /**
     * Blank SQL gives an empty reason, and parameters are added only after nonblank SQL. For
     * example, SQL "SELECT 1" with parameters "[5]" gives "SELECT 1", a newline, then "[5]".
     */
    private static String formatReason(String p_sql, String p_params) {
        StringBuffer l_sb = new StringBuffer();

        if (StringUtils.isNotBlank(p_sql)) {
            l_sb.append(p_sql).append("\n");
            if (StringUtils.isNotBlank(p_params)) {
                l_sb.append(p_params);
            }
        }

        return l_sb.toString();
    }

}
