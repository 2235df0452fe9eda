package com.bridelin.installer.upgrades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bridelin.common.api.ObservableString;
import com.bridelin.installer.DB2DocstoreInfoImpl;
import com.bridelin.installer.DB2GlobalSchemaInfoImpl;
import com.bridelin.installer.DocstoreInfoInternal;
import com.bridelin.installer.engine.DocstoreUpgradeContext;
import com.bridelin.installer.engine.UpgradeContext;
import com.bridelin.storageServer.tables.XYF_CACHED_PRINCIPALS;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The 4.1 to 4.2 docstore upgrade steps, run on temporary tables of the local PostgreSQL.
 */
public class DocstoreUpgradeFrom41To42Test
{
    static final String HOST = "jdbc:postgresql://localhost:5432/";

    @Test
    public void upgradeTo42MarksNoRootMovedWhoseCopiedBandwidthRowsFailToCommit() throws Exception
    {
        try (Connection l_bridelin = DriverManager.getConnection(HOST + "postgres", "bridelin", "bridelin");
             Connection l_files = DriverManager.getConnection(HOST + "postgres", "bridelin", "bridelin");
             Statement l_gs = l_bridelin.createStatement(); Statement l_ds = l_files.createStatement())
        {
            l_gs.execute("CREATE TEMP TABLE XY_SEQUENCES (SEQUENCE_NAME VARCHAR(40), NEXT_VALUE INT)");
            l_gs.execute("INSERT INTO XY_SEQUENCES VALUES ('xyf_bandwidth_usage', 1)");
            l_gs.execute("CREATE TEMP TABLE XY_ROOT_DIRECTORIES (ROOT_DIRECTORY_NAME VARCHAR(40), ROOT_DIRECTORY_VIRTUAL_SERVER INT, BANDWIDTH_QUOTA BIGINT, FILE_LOCATION VARCHAR(40))");
            l_gs.execute("INSERT INTO XY_ROOT_DIRECTORIES VALUES ('/home', 1, 500, 'ds1')");
            l_ds.execute("CREATE TEMP TABLE V410_XYF_BANDWIDTH_USAGE (ROOT_DIRECTORY VARCHAR(40), ROOT_DIRECTORY_VIRTUAL_SERVER INT, PERIOD_START TIMESTAMP, BYTES_THIS_PERIOD BIGINT, TOTAL_START TIMESTAMP, BYTES_TOTAL BIGINT)");
            l_ds.execute("INSERT INTO V410_XYF_BANDWIDTH_USAGE VALUES ('/home', 1, NOW(), 10, NOW(), 20)");
            l_ds.execute("CREATE TEMP TABLE XYF_BANDWIDTH_USAGE (DIRECTORY VARCHAR(40), DIRECTORY_VIRTUAL_SERVER INT, PERIOD_START TIMESTAMP, BYTES_THIS_PERIOD BIGINT, TOTAL_START TIMESTAMP, BYTES_TOTAL BIGINT, BANDWIDTH_QUOTA BIGINT, BANDWIDTH_ID NUMERIC(20,10))");
            l_bridelin.setAutoCommit(false);
            l_files.setAutoCommit(false);
            // the docstore database goes away before the copied rows are committed
            Connection l_failing = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
                (p, m, a) -> {
                    if (m.getName().equals("commit"))
                        throw new SQLException("connection lost");
                    try { return m.invoke(l_files, a); } catch (InvocationTargetException e) { throw e.getCause(); }
                });
            ObservableString l_id = new ObservableString("ds1");
            DocstoreInfoInternal l_info = (DocstoreInfoInternal) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DocstoreInfoInternal.class }, (p, m, a) -> m.getName().equals("getDocstoreId") ? l_id : null);
            UpgradeContext l_context = new DocstoreUpgradeContext(null, l_failing, l_bridelin, "files", "ds1", l_info, null);
            try
            {
                new DocstoreUpgradeFrom41To42(null).stepRepopulateBandwidthTable(l_context);
                fail();
            }
            catch (SQLException l_e)
            {
                assertEquals("connection lost", l_e.getMessage());
            }
            l_bridelin.rollback();
            // the root is still to be moved, so a rerun copies its rows
            ResultSet l_rs = l_gs.executeQuery("SELECT BANDWIDTH_QUOTA FROM XY_ROOT_DIRECTORIES");
            assertTrue(l_rs.next());
            assertEquals(500, l_rs.getLong(1));
        }
    }

    @Test(timeout = 20000)
    public void upgradeTo42UnescapesAPropertyNameUsedInTwoNamespaces() throws Exception
    {
        try (Connection l_con = DriverManager.getConnection(HOST + "postgres", "bridelin", "bridelin");
             Statement l_stmt = l_con.createStatement())
        {
            l_stmt.execute("CREATE TEMP TABLE XY_PROPERTY_DEFINITIONS (NAMESPACE_ID INT, PROPERTY_NAME VARCHAR(250))");
            l_stmt.execute("INSERT INTO XY_PROPERTY_DEFINITIONS VALUES (1, 'due_x0020_date'), (2, 'due_x0020_date'), (2, 'max_x_size')");
            l_con.setAutoCommit(false);
            new DocstoreUpgradeFrom41To42(null).stepUnescapeEncodedPropertyNames(new UpgradeContext(null, l_con, null, null));
            ResultSet l_rs = l_stmt.executeQuery("SELECT STRING_AGG(NAMESPACE_ID || ':' || PROPERTY_NAME, ',' ORDER BY NAMESPACE_ID, PROPERTY_NAME) FROM XY_PROPERTY_DEFINITIONS");
            assertTrue(l_rs.next());
            assertEquals("1:due date,2:due date,2:max_x_size", l_rs.getString(1));
            // the global schema's step the same way
            l_stmt.execute("UPDATE XY_PROPERTY_DEFINITIONS SET PROPERTY_NAME = 'due_x0020_date' WHERE PROPERTY_NAME = 'due date'");
            new GlobalSchemaUpgradeFrom41To42(null).stepUnescapeEncodedPropertyNames(new UpgradeContext(null, l_con, null, null));
            l_rs = l_stmt.executeQuery("SELECT STRING_AGG(NAMESPACE_ID || ':' || PROPERTY_NAME, ',' ORDER BY NAMESPACE_ID, PROPERTY_NAME) FROM XY_PROPERTY_DEFINITIONS");
            assertTrue(l_rs.next());
            assertEquals("1:due date,2:due date,2:max_x_size", l_rs.getString(1));
        }
    }

    @Test
    public void db2RenameOfCachedPrincipalsDropsThePermissionsFunctionFirst() throws Exception
    {
        // the statements DB2 would run, in order
        List<String> l_sql = new ArrayList<String>();
        Statement l_stmt = (Statement) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Statement.class },
            (p, m, a) -> m.getName().equals("execute") && l_sql.add((String) a[0]));
        Connection l_con = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
            (p, m, a) -> m.getName().equals("createStatement") ? l_stmt : null);
        DB2DocstoreInfoImpl l_info = new DB2DocstoreInfoImpl(null, new DB2GlobalSchemaInfoImpl(null));
        new DB2DocstoreUpgradeFrom41To42(null).stepRenameTable(new UpgradeContext(null, l_con, l_info, null), XYF_CACHED_PRINCIPALS.getInstance(), "V410_");
        assertEquals(2, l_sql.size());
        assertEquals("DROP FUNCTION XYF_PERMISSIONS", l_sql.get(0));
        assertTrue(l_sql.get(1), l_sql.get(1).startsWith("RENAME TABLE XYF_CACHED_PRINCIPALS TO "));
    }
}
