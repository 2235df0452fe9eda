package com.bridelin.workflow.util;

import static org.junit.Assert.assertEquals;

import com.bridelin.common.dbConnect.postgresql.PostgresqlJDBCConnection;
import com.bridelin.installer.application.InstallAndBootTest;
import com.bridelin.workflow.util.sql.LostWFVariablesSql;
import com.bridelin.workflow.util.sql.LostWFVariablesSql.BrokenVariableInfo;

import java.sql.Statement;
import java.util.List;

import org.junit.Test;

/**
 * The search of the fixLostWFVariables tool's "customdetect" action (LostWFVariables with
 * CUSTOM_LIST), through the SQL class that the tool looks up, on temporary tables.
 */
public class FixLostWFVariablesTest
{
    @Test
    public void customDetectFindsOnlyVariablesOfTheGivenName() throws Exception
    {
        PostgresqlJDBCConnection l_con = new PostgresqlJDBCConnection("BRIDELIN_POOL", 0, InstallAndBootTest.HOST + "postgres", "bridelin", "bridelin");
        try (Statement l_stmt = l_con.createNonPreparedStatementForSpecialPurpose())
        {
            // TEMP tables belong to this session only, are found before permanent tables of the
            // same name, and are dropped when the connection closes.
            l_stmt.execute("CREATE TEMP TABLE XWFN_PROCESS (ID VARCHAR(40), START_DATE BIGINT, STATUS INT)");
            l_stmt.execute("CREATE TEMP TABLE XWFN_VARIABLE (ID VARCHAR(40), PROCESS_ID VARCHAR(40), NAME VARCHAR(250), VAR_TYPE VARCHAR(20), STR_VALUE VARCHAR(250))");
            l_stmt.execute("CREATE TEMP TABLE XWFN_MULT_VAL (VARIABLE_ID VARCHAR(40), SEQUENCE_NR INT)");
            l_stmt.execute("INSERT INTO XWFN_PROCESS VALUES ('wf1', 1000, 1)");
            // both long strings of step 3 lost their values; only the first is named "comments"
            l_stmt.execute("INSERT INTO XWFN_VARIABLE VALUES ('1', 'wf1', 'docflowVar_3_runtimeClass', 'STRING', 'com.example.Approve'), "
                + "('2', 'wf1', 'docflowVar_3_comments', 'LONG_STRING', 'm2'), ('3', 'wf1', 'docflowVar_3_xcomments', 'LONG_STRING', 'm3')");
            // Looked up by the tool's class name, as the tool itself does.
            LostWFVariablesSql l_sql = (LostWFVariablesSql) l_con.sqlClassLookup(LostWFVariables.class.getName());
            List<BrokenVariableInfo> l_found = l_sql.getBrokenVariablesWithName(l_con, "comments", false, true);
            // xcomments also ends in "comments" but must not match, so the name is compared whole.
            assertEquals(1, l_found.size());
            assertEquals("docflowVar_3_comments", l_found.get(0).getName());
            // The runtime class comes from the runtimeClass variable of the same step, 3.
            assertEquals("com.example.Approve", l_found.get(0).getRuntimeClass());
        }
        finally
        {
            // Closing in finally also drops the temporary tables.
            l_con.internalClose();
        }
    }
}
