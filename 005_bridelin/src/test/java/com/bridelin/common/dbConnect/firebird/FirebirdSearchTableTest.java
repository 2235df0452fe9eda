package com.bridelin.common.dbConnect.firebird;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * All searches on Firebird share one search table: a search's cleanup removes the rows of the
 * queries it wrote, and no others.
 */
public class FirebirdSearchTableTest
{
    @Test
    public void cleanupRemovesOnlyTheRowsOfTheConnectionsOwnQueries() throws Exception
    {
        List<String> l_executed = new ArrayList<String>();
        Connection l_jdbc = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
            (p, m, a) -> {
                if (!m.getName().equals("prepareStatement"))
                    return null;
                String l_sql = (String) a[0];
                List<Object> l_params = new ArrayList<Object>();
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { PreparedStatement.class },
                    (p2, m2, a2) -> {
                        if (m2.getName().startsWith("set"))
                            l_params.add(a2[1]);
                        if (m2.getName().equals("executeUpdate"))
                            l_executed.add(l_sql + " " + l_params);
                        return m2.getReturnType() == int.class ? 0 : null;
                    });
            });
        FirebirdJDBCConnection l_connection = new FirebirdJDBCConnection() { { m_conn = l_jdbc; } };

        String l_table = l_connection.initializeTemporaryTable("XYF_SEARCH_TEMP");
        PreparedStatement l_insert = l_connection.prepareStatement("INSERT INTO " + l_table + " VALUES (?,?,?,?) ");
        l_insert.setInt(1, 41);
        l_insert.setInt(1, 42);
        l_connection.cleanupTemporaryTable("XYF_SEARCH_TEMP");

        l_executed.sort(null);
        assertEquals(List.of("DELETE FROM XYF_FULL_TEXT_SEARCH_TEMP WHERE QUERY_ID = ? [41]",
                             "DELETE FROM XYF_FULL_TEXT_SEARCH_TEMP WHERE QUERY_ID = ? [42]"), l_executed);
    }
}
