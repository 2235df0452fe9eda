package com.bridelin.installer.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bridelin.common.ParameterMaster;
import com.bridelin.common.ServerBehindLicence;
import com.bridelin.common.VirtualServerImpl;
import com.bridelin.common.dbConnect.postgresql.PostgresqlJDBCConnection;
import com.bridelin.installer.databases.Cleanup;
import com.bridelin.installer.databases.postgres.PostgresGlobalSchemaInfoImpl;
import com.bridelin.installer.install.Installer;
import com.bridelin.installer.upgrade.CoreGlobalSchema72Upgrader;
import com.bridelin.installer.upgrade.Upgrader;
import com.bridelin.installer.upgrade.postgres.PostgresCoreDocstoreSchema50Upgrader;
import com.bridelin.installer.upgrade.upgradeSteps.UpgradeStep;
import com.bridelin.storageServer.admin.servlet.InitializationServlet;
import com.bridelin.storageServer.api.installer.InstallModel;
import com.bridelin.util.output.XSSLogger;
import com.bridelin.workflow.upgrade.migrate71to72.sql.postgres.PrincipalIdUpgrader72Sql;
import com.bridelin.workflow.upgrade.migrate71to72.sql.postgres.SearchUpgradeSql;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Test;

/**
 * Installs the global schema and a document store into fresh databases of the local PostgreSQL
 * (the steps behind the installer's licence question), then starts the server on them: it loads
 * its parameters and stops at the licence check, which refuses. The plain installer start ends at
 * its own licence question.
 */
public class InstallAndBootTest
{
    public static final String HOST = "jdbc:postgresql://localhost:5432/";
    private static final String GLOBAL = "bridelin_test";
    private static final String DOCS = "bridelin_test_docs";
    private static Process s_served;

    /** The command that starts a class of the test class path in its own JVM on the given global schema. */
    public static List<String> command(String p_global, String... p_args)
    {
        List<String> l_command = new ArrayList<String>();
        l_command.add(System.getProperty("java.home") + "/bin/java");
        l_command.add("--add-exports=java.naming/com.sun.jndi.ldap=ALL-UNNAMED");
        l_command.add("-cp");
        l_command.add(System.getProperty("java.class.path"));
        l_command.add("-DBridelin.BaseJDBCConnectionURL=" + HOST + p_global);
        for (String l_arg : p_args)
            l_command.add(l_arg);
        return l_command;
    }

    /** Runs command(p_global, p_args) with p_input on its standard input: "exit n", a line break, then its output. */
    public static String run(String p_global, String p_input, String... p_args) throws Exception
    {
        Process l_process = new ProcessBuilder(command(p_global, p_args)).redirectErrorStream(true).start();
        l_process.getOutputStream().write(p_input.getBytes(StandardCharsets.UTF_8));
        l_process.getOutputStream().close();
        String l_out = new String(l_process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return "exit " + l_process.waitFor() + "\n" + l_out;
    }

    /** Drops and creates the given databases with the encoding and collation the server needs. */
    public static void createDatabases(String... p_names) throws Exception
    {
        try (Connection l_con = DriverManager.getConnection(HOST + "postgres", "bridelin", "bridelin");
             Statement l_stmt = l_con.createStatement())
        {
            for (String l_db : p_names)
            {
                l_stmt.execute("DROP DATABASE IF EXISTS " + l_db);
                l_stmt.execute("CREATE DATABASE " + l_db + " ENCODING 'UTF8' LC_COLLATE 'C' LC_CTYPE 'C' TEMPLATE template0");
            }
        }
    }

    /** Installs the global schema and a document store behind the installer's licence question. */
    public static void installBehindLicence(String p_global, String p_docs, File p_home) throws Exception
    {
        String l_install = run(p_global, "1\n" + HOST + p_global + "\n\n\n\n" + "1\nlocalhost\n" + p_docs + "\n5432\n\nbridelin\nbridelin\n",
                               InstallBehindLicence.class.getName(), p_home.getPath());
        assertTrue(l_install, l_install.startsWith("exit 0\n"));
    }

    /** Installs into fresh databases and starts the server on them behind its licence check, in this JVM. */
    public static void startBehindLicence(String p_global, String p_docs) throws Exception
    {
        createDatabases(p_global, p_docs);
        installBehindLicence(p_global, p_docs, Files.createTempDirectory("home").toFile());
        System.setProperty("Bridelin.BaseJDBCConnectionURL", HOST + p_global);
        // a lock port of its own, so that another server on this machine does not stop this one
        System.setProperty("Bridelin.ServerLockPort", String.valueOf(freePort()));
        ServerBehindLicence.start();
    }

    /** @return a port no server of this machine listens on now */
    public static int freePort() throws Exception
    {
        try (ServerSocket l_socket = new ServerSocket(0))
        {
            return l_socket.getLocalPort();
        }
    }

    /**
     * Installs into fresh databases and starts ServeBehindLicence on them in its own JVM; what it prints goes to p_log.
     * @return the server's address
     */
    public static String serve(String p_global, String p_docs, StringBuffer p_log) throws Exception
    {
        createDatabases(p_global, p_docs);
        File l_home = Files.createTempDirectory("home").toFile();
        installBehindLicence(p_global, p_docs, l_home);
        s_served = new ProcessBuilder(command(p_global, "-DBridelin.ServerLockPort=" + freePort(), "-DBridelin.Home=" + l_home,
            ServeBehindLicence.class.getName(), Files.createTempDirectory("work").toString())).redirectErrorStream(true).start();
        BufferedReader l_out = new BufferedReader(new InputStreamReader(s_served.getInputStream(), StandardCharsets.UTF_8));
        String l_line;
        while ((l_line = l_out.readLine()) != null && !l_line.startsWith("PORT="))
            p_log.append(l_line).append('\n');
        assertTrue(p_log.toString(), l_line != null);
        Thread l_drain = new Thread(() -> l_out.lines().forEach(l -> p_log.append(l).append('\n')));
        l_drain.setDaemon(true);
        l_drain.start();
        return "http://localhost:" + l_line.substring(5);
    }

    /** Stops the server serve() started. */
    public static void stopServed() throws Exception
    {
        if (s_served != null)
        {
            s_served.getOutputStream().close();
            s_served.waitFor();
        }
    }

    @Test
    public void installThenBootStopsAtTheLicenceCheck() throws Exception
    {
        createDatabases(GLOBAL, DOCS);
        File l_home = Files.createTempDirectory("home").toFile();

        String l_refused = run(GLOBAL, "1\n\n", InstallBridelin.class.getName(), l_home.getPath());
        assertTrue(l_refused, l_refused.contains("EXPIRED_LICENSE_KEY"));
        // the refusal's message names the installer's log (in the working folder), formatted into its prompt
        assertTrue(l_refused, l_refused.contains(new File("install.log").getAbsolutePath()));

        installBehindLicence(GLOBAL, DOCS, l_home);
        try (Connection l_con = DriverManager.getConnection(HOST + GLOBAL, "bridelin", "bridelin");
             ResultSet l_rs = l_con.createStatement().executeQuery("SELECT JDBC_CONNECTION_URL FROM XY_FILE_SYSTEMS"))
        {
            assertTrue(l_rs.next());
            assertTrue(l_rs.getString(1).endsWith(DOCS));
        }
        try (Connection l_con = DriverManager.getConnection(HOST + GLOBAL, "bridelin", "bridelin");
             ResultSet l_rs = l_con.createStatement().executeQuery(
                 "SELECT FILE_EXTENSIONS FROM XY_SEARCH_PARSER_FACTORIES WHERE PARSER_FACTORY_NAME = 'Excel Parser Factory'"))
        {
            assertTrue(l_rs.next());
            assertTrue(l_rs.getString(1), ("," + l_rs.getString(1) + ",").contains(",xlsx,"));
        }

        String l_boot = run(GLOBAL, "", BootServer.class.getName());
        assertTrue(l_boot, l_boot.contains("Cannot start server, your License is invalid"));
        assertTrue(l_boot, l_boot.contains("READY=false"));
        assertFalse(l_boot, l_boot.contains("Unable to verify version information"));
    }

    @Test
    public void coreModuleSupportsUpgradeFrom42() throws Exception
    {
        assertTrue(new CoreModule().supportsVersion(4, 2, 20));
    }

    @Test
    public void upgradeTo50KeepsOneLockOfEachId() throws Exception
    {
        try (Connection l_con = DriverManager.getConnection(HOST + "postgres", "bridelin", "bridelin");
             Statement l_stmt = l_con.createStatement())
        {
            l_stmt.execute("CREATE TEMP TABLE XYF_LOCKS (LOCK_ID INT, LOCK_PRINCIPAL_ID INT, EXPIRATION_DATE TIMESTAMP)");
            l_stmt.execute("INSERT INTO XYF_LOCKS VALUES (1, 7, '2020-01-01'), (1, 8, '2020-02-01'), (2, 7, '2020-01-01')");
            new PostgresCoreDocstoreSchema50Upgrader(null)
            {
                @Override
                public Connection getConnection()
                {
                    return l_con;
                }
            }.stepDeleteDuplicateLocks();
            // the earliest lock of each id stays
            ResultSet l_rs = l_stmt.executeQuery("SELECT STRING_AGG(LOCK_ID || ':' || LOCK_PRINCIPAL_ID, ',' ORDER BY LOCK_ID) FROM XYF_LOCKS");
            assertTrue(l_rs.next());
            assertEquals("1:7,2:7", l_rs.getString(1));
        }
    }

    @Test
    public void upgradeTo72ReplacesEveryPlaceholderBatchByBatch() throws Exception
    {
        PostgresqlJDBCConnection l_con = new PostgresqlJDBCConnection("BRIDELIN_POOL", 0, HOST + "postgres", "bridelin", "bridelin");
        try (Statement l_stmt = l_con.createNonPreparedStatementForSpecialPurpose())
        {
            l_stmt.execute("CREATE TEMP TABLE XWFN_VARIABLE (ID VARCHAR(40), NAME VARCHAR(250), STR_VALUE VARCHAR(250), INT_VALUE BIGINT)");
            // the first workflow's variables were upgraded by a run that stopped, the other two still hold placeholders
            String l_string = "'" + CoreGlobalSchema72Upgrader.WF_SEARCH_VAR_PLACEHOLDER + "'";
            String l_int = CoreGlobalSchema72Upgrader.WF_SEARCH_VAR_PLACEHOLDER_INT;
            l_stmt.execute("INSERT INTO XWFN_VARIABLE VALUES "
                + "('1', 'docflowVar_specialTaskNode_a_taskType', 'Error', NULL), ('11', 'docflowVar_specialTaskNode_a_xtsk_isIntrctv', NULL, 1), "
                + "('2', 'docflowVar_specialTaskNode_a_taskType', " + l_string + ", NULL), ('12', 'docflowVar_specialTaskNode_a_xtsk_isIntrctv', NULL, " + l_int + "), "
                + "('3', 'docflowVar_specialTaskNode_b_taskType', " + l_string + ", NULL), ('13', 'docflowVar_specialTaskNode_b_xtsk_isIntrctv', NULL, " + l_int + ")");
            SearchUpgradeSql l_sql = new SearchUpgradeSql();
            while (l_sql.updatePlaceHolders("docflowVar_specialTaskNode__%_taskType", "Error", 2, l_con) == 2);
            while (l_sql.updatePlaceHolders("docflowVar_specialTaskNode__%_xtsk_isIntrctv", 1, 2, l_con) == 2);
            ResultSet l_rs = l_stmt.executeQuery("SELECT STRING_AGG(ID || ':' || COALESCE(STR_VALUE, INT_VALUE::TEXT), ',' ORDER BY ID) FROM XWFN_VARIABLE");
            assertTrue(l_rs.next());
            assertEquals("1:Error,11:1,12:1,13:1,2:Error,3:Error", l_rs.getString(1));
        }
        finally
        {
            l_con.internalClose();
        }
    }

    @Test
    public void upgradeTo72FindsNoStepsOfAWorkflowWithoutTaskNodes() throws Exception
    {
        PostgresqlJDBCConnection l_con = new PostgresqlJDBCConnection("BRIDELIN_POOL", 0, HOST + "postgres", "bridelin", "bridelin");
        try (Statement l_stmt = l_con.createNonPreparedStatementForSpecialPurpose())
        {
            l_stmt.execute("CREATE TEMP TABLE XWFN_DEF_NODE (DEFINITION_ID INT, NAME VARCHAR(250), TYPE INT)");
            // the definition has only its start and end node
            l_stmt.execute("INSERT INTO XWFN_DEF_NODE VALUES (7, 'start', 0), (7, 'end', 4)");
            assertTrue(new PrincipalIdUpgrader72Sql().getStepTaskNodes("wf1", 7, l_con).isEmpty());
        }
        finally
        {
            l_con.internalClose();
        }
    }

    @Test
    public void upgraderRunsTheNextServiceLevelAfterTheFirst() throws Exception
    {
        createDatabases("bridelin_test_upgrade");
        PostgresGlobalSchemaInfoImpl l_info = new PostgresGlobalSchemaInfoImpl(InstallModel.getCleanInstallModel());
        l_info.setJDBCURL(HOST + "bridelin_test_upgrade");
        l_info.getUsername().setValue("bridelin");
        l_info.getPassword().setValue("bridelin");
        Upgrader l_upgrader = new Upgrader(l_info)
        {
            // steps of 1.0.1 and 1.0.2 that do nothing
            protected UpgradeStep[] getUpgradeSteps()
            {
                return new UpgradeStep[] { new UpgradeStep(1, 0, 1, "toString", "STEP", "D1.0.1_1"),
                                           new UpgradeStep(1, 0, 2, "toString", "STEP", "D1.0.2_1") };
            }

            public String getUpgradePrefix()
            {
                return "T_";
            }

            public Installer getInstaller()
            {
                return null;
            }
        };
        l_upgrader.upgrade(1, 0, 1);
        l_upgrader.upgrade(1, 0, 2);
        try (Connection l_con = DriverManager.getConnection(HOST + "bridelin_test_upgrade", "bridelin", "bridelin");
             ResultSet l_rs = l_con.createStatement().executeQuery("SELECT STRING_AGG(STEP, ',' ORDER BY STEP) FROM T_UPGRADE_RESTART"))
        {
            assertTrue(l_rs.next());
            assertEquals("D1.0.1_1,D1.0.2_1", l_rs.getString(1));
        }
    }

    @Test
    public void resetOfOneServersSizesKeepsTheOffsetsOfTheOthers() throws Exception
    {
        try (Connection l_con = DriverManager.getConnection(HOST + "postgres", "bridelin", "bridelin");
             Statement l_stmt = l_con.createStatement())
        {
            l_con.setAutoCommit(false);
            l_stmt.execute("CREATE TEMP TABLE XYF_URLS (FILE_ID INT, PARENT_ID INT, VIRTUAL_SERVER INT, FULL_PATH VARCHAR(250))");
            l_stmt.execute("CREATE TEMP TABLE XYF_FILES (FILE_ID INT, FILE_TYPE_CODE CHAR(1), FILE_SIZE BIGINT, LATEST_VERSION INT)");
            l_stmt.execute("CREATE TEMP TABLE XYF_FILE_VERSIONS (FILE_ID INT, VERSION INT, BLOB_ID INT)");
            l_stmt.execute("CREATE TEMP TABLE XYF_BLOBS (BLOB_ID INT, BLOB_SIZE BIGINT)");
            l_stmt.execute("CREATE TEMP TABLE XYF_SIZE_OFFSET (FILE_ID INT)");
            l_stmt.execute("CREATE TEMP TABLE XYF_SIZE_OFFSET_COMMITTED (FILE_ID INT)");
            // file 1 is on server 1, file 2 on server 2, both with offsets
            l_stmt.execute("INSERT INTO XYF_URLS VALUES (1, 0, 1, '/a'), (2, 0, 2, '/b')");
            l_stmt.execute("INSERT INTO XYF_FILES VALUES (1, 'F', 0, 1), (2, 'F', 0, 1)");
            l_stmt.execute("INSERT INTO XYF_FILE_VERSIONS VALUES (1, 1, 1), (2, 1, 2)");
            l_stmt.execute("INSERT INTO XYF_BLOBS VALUES (1, 5), (2, 7)");
            l_stmt.execute("INSERT INTO XYF_SIZE_OFFSET VALUES (1), (2)");
            l_stmt.execute("INSERT INTO XYF_SIZE_OFFSET_COMMITTED VALUES (1), (2)");
            Constructor<VirtualServerImpl> l_server = VirtualServerImpl.class.getDeclaredConstructor(String.class, int.class, Map.class, String.class);
            l_server.setAccessible(true);
            new Cleanup().resetDirectorySizes(l_con, l_server.newInstance("one", 1, null, null), "/", false, false);
            // the sizes of server 2 were not recomputed, so its offsets stay
            ResultSet l_rs = l_stmt.executeQuery("SELECT (SELECT STRING_AGG(FILE_ID || '', ',') FROM XYF_SIZE_OFFSET) || ';' "
                + "|| (SELECT STRING_AGG(FILE_ID || '', ',') FROM XYF_SIZE_OFFSET_COMMITTED) || ';' || (SELECT FILE_SIZE FROM XYF_FILES WHERE FILE_ID = 1)");
            assertTrue(l_rs.next());
            assertEquals("2;2;5", l_rs.getString(1));
        }
    }

    /** Runs the web application's start-up servlet outside a container and reports readiness. */
    public static class BootServer
    {
        public static void main(String[] p_args) throws Exception
        {
            InvocationHandler l_empty = (p, m, a) -> m.getReturnType() == Enumeration.class ? Collections.emptyEnumeration()
                                                   : m.getReturnType() == String.class ? "" : null;
            ServletContext l_context = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
                new Class<?>[] { ServletContext.class }, l_empty);
            ServletConfig l_config = (ServletConfig) Proxy.newProxyInstance(ServletConfig.class.getClassLoader(),
                new Class<?>[] { ServletConfig.class },
                (p, m, a) -> m.getName().equals("getServletContext") ? l_context : l_empty.invoke(p, m, a));
            try
            {
                new InitializationServlet().init(l_config);
            }
            finally
            {
                XSSLogger.getInstance().flush();
                System.out.println("READY=" + ParameterMaster.isReady());
                System.exit(0);
            }
        }
    }
}
