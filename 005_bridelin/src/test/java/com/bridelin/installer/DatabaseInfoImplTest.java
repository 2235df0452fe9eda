package com.bridelin.installer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.api.BridelinException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The version checks of the installer's database description, on the local PostgreSQL.
 */
public class DatabaseInfoImplTest
{
    @Test
    public void readingTheInstalledVersionClosesItsConnection() throws Exception
    {
        List<Connection> l_opened = new ArrayList<Connection>();
        PostgresGlobalSchemaInfoImpl l_info = new PostgresGlobalSchemaInfoImpl(null)
        {
            // each connection sees a schema of version 6.0.0
            public Connection getConnection() throws BridelinException
            {
                Connection l_conn = super.getConnection();
                try (Statement l_stmt = l_conn.createStatement())
                {
                    l_stmt.execute("CREATE TEMP TABLE BRIDELIN_VERSION (VERSION1 INT, VERSION2 INT, VERSION3 INT)");
                    l_stmt.execute("INSERT INTO BRIDELIN_VERSION VALUES (6, 0, 0)");
                }
                catch (SQLException l_sqle)
                {
                    throw new IllegalStateException(l_sqle);
                }
                l_opened.add(l_conn);
                return l_conn;
            }
        };
        l_info.setJDBCURL("jdbc:postgresql://localhost:5432/postgres");
        l_info.getUsername().setValue("bridelin");
        l_info.getPassword().setValue("bridelin");
        assertArrayEquals(new int[] { 6, 0, 0 }, l_info.getInstalledVersion());
        assertTrue(l_info.isInstalled());
        assertEquals(1, l_opened.size());
        assertTrue(l_opened.get(0).isClosed());
    }
}
