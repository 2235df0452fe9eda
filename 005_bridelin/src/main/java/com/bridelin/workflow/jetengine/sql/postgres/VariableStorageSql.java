/*
 * PostgreSQL variant of the variable storage SQL, overriding two statements of the base class so
 * that row caps are written with LIMIT. One appends LIMIT to a compound query being built, the
 * other lists multi-value ids that nothing references any more.
 */
package com.bridelin.workflow.jetengine.sql.postgres;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.dbConnect.JDBCConnection;
import com.bridelin.common.dbConnect.JDBCResultSetWrapper;
import com.bridelin.workflow.jetengine.JetEngineException;
import com.bridelin.workflow.jetengine.StatementBuilder;
import com.bridelin.workflow.jetengine.VariableStorage;
import com.bridelin.workflow.jetengine.tabdefs.DbTypes;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class VariableStorageSql extends com.bridelin.workflow.jetengine.sql.VariableStorageSql
{
    static {
        ClassVersionCache.addClass("$Id: //BRIDELIN/EDM/mainline/wfs/src/com/bridelin/workflow/jetengine/sql/postgres/VariableStorageSql.java#7 $");
    }

    @Override
    public StatementBuilder addEndStmtForCompoundQuery(StatementBuilder p_cstmt, int p_maxCount) throws JetEngineException
    {
        // A p_maxCount of -1 means no cap; any other value, zero included, appends the clause with
        // an integer parameter, so 50 yields LIMIT ? bound to 50.
        if (p_maxCount != -1) {
            p_cstmt.appendSql(" LIMIT ? ");
            p_cstmt.addParameter(StatementBuilder.ParameterType.INTEGER, p_maxCount);
        }

        return p_cstmt;
    }

    @Override
    public JDBCResultSetWrapper getUnusedMultValIDs(int p_limit, JDBCConnection p_dbcon) throws JetEngineException
    {
        PreparedStatement l_stmt = null;
        ResultSet l_rset = null;
        // LIMIT bounds the number of orphaned values returned per call
        try {
            // Each LEFT JOIN paired with an IS NULL test in WHERE keeps an id only when no
            // long-string variable value, no long-string variable definition and no definition XML
            // points to it, and CREATED < ? restricts the result to values older than
            // getMultValuesTimeToDelete().
            l_stmt = p_dbcon.prepareStatement(
                    "SELECT M.VARIABLE_ID FROM XWFN_MULT_VAL M "         + 
                    "LEFT JOIN XWFN_VARIABLE V ON M.VARIABLE_ID = V.STR_VALUE AND V.VAR_TYPE = ? "  +
                    "LEFT JOIN XWFN_VARIABLE_DEF VD ON M.VARIABLE_ID = VD.VAL2 AND VD.TYPE = ? " + 
                    "LEFT JOIN XWFN_DEFINITION_XML D ON M.VARIABLE_ID = D.MULT_VAR_ID "  +
                    "WHERE M.SEQUENCE_NR = 1 AND V.STR_VALUE IS NULL AND VD.VAL2 IS NULL AND D.MULT_VAR_ID IS NULL " + 
                    "AND M.CREATED < ? LIMIT ?");

            // The type checks sit in the join conditions, not in WHERE, so a reference from a
            // variable or definition of another type does not keep a value off the list.
            l_stmt.setString(1, VariableStorage.ValueType.LONG_STRING.toString());
            // Binds code 1 from DbTypes, the long-string variable definition type.
            l_stmt.setInt(2, DbTypes.getVariableDefLongStringType());
            l_stmt.setLong(3, getMultValuesTimeToDelete());
            l_stmt.setInt(4, p_limit);
            l_rset = l_stmt.executeQuery();
            return p_dbcon.getJDBCResultSetWrapper(l_stmt, l_rset);
        } catch (SQLException l_sqe) {
            try {
                if (l_rset != null) {
                    l_rset.close();
                }
                if (l_stmt != null) {
                    l_stmt.close();
                }
            } catch (SQLException l_se2) {
                // Ignore this error if query failed to close resources
            }
            throw new JetEngineException(l_sqe);
        }
    }
    
}
