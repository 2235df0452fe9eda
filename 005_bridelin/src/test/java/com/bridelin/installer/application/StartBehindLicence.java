package com.bridelin.installer.application;

import com.bridelin.common.KeepAliveThread;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.bootstrap.BootloadManager;
import com.bridelin.common.bootstrap.SystemStarter;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.util.api.ServletUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

/**
 * Test support for the modules that use the document server in their own JVM: installs it into
 * fresh databases of the local PostgreSQL (InstallBehindLicence, in a child JVM), then runs the
 * steps of the server's start (ParameterMaster's load) that follow its licence check in this JVM,
 * and waits until the server is ready.
 */
public class StartBehindLicence
{
    public static final String HOST = "jdbc:postgresql://localhost:5432/";

    private static Object step(Object p_target, String p_name, Class<?>[] p_types, Object... p_args) throws Exception
    {
        Method l_method = ParameterMaster.class.getDeclaredMethod(p_name, p_types);
        l_method.setAccessible(true);
        return l_method.invoke(p_target, p_args);
    }

    private static void set(Object p_target, String p_name, Object p_value) throws Exception
    {
        Field l_field = ParameterMaster.class.getDeclaredField(p_name);
        l_field.setAccessible(true);
        l_field.set(p_target, p_value);
    }

    /**
     * Installs the global schema into p_global and a document store into p_docs (both created
     * afresh), then starts the server on them.
     */
    public static void installAndStart(String p_global, String p_docs) throws Exception
    {
        install(p_global, p_docs);
        start();
    }

    /**
     * Installs the global schema into p_global and a document store into p_docs (both created
     * afresh), and points this JVM's server settings at p_global.
     */
    public static void install(String p_global, String p_docs) throws Exception
    {
        try (Connection l_con = DriverManager.getConnection(HOST + "postgres", "bridelin", "bridelin");
             Statement l_stmt = l_con.createStatement())
        {
            for (String l_db : new String[] { p_global, p_docs })
            {
                l_stmt.execute("DROP DATABASE IF EXISTS " + l_db + " WITH (FORCE)");
                l_stmt.execute("CREATE DATABASE " + l_db + " ENCODING 'UTF8' LC_COLLATE 'C' LC_CTYPE 'C' TEMPLATE template0");
            }
        }
        File l_home = Files.createTempDirectory("home").toFile();
        Process l_process = new ProcessBuilder(Arrays.asList(System.getProperty("java.home") + "/bin/java",
            "--add-exports=java.naming/com.sun.jndi.ldap=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
            "-DBridelin.BaseJDBCConnectionURL=" + HOST + p_global, InstallBehindLicence.class.getName(), l_home.getPath()))
            .redirectErrorStream(true).start();
        String l_input = "1\n" + HOST + p_global + "\n\n\n\n" + "1\nlocalhost\n" + p_docs + "\n5432\n\nbridelin\nbridelin\n";
        l_process.getOutputStream().write(l_input.getBytes(StandardCharsets.UTF_8));
        l_process.getOutputStream().close();
        String l_out = new String(l_process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (l_process.waitFor() != 0)
            throw new IllegalStateException("Install failed:\n" + l_out);
        System.setProperty("Bridelin.BaseJDBCConnectionURL", HOST + p_global);
    }

    /**
     * Runs ParameterMaster's load without its licence check (locking a free port unless
     * Bridelin.ServerLockPort is set), then starts the server's threads and
     * waits until it is ready.
     */
    public static void start() throws Exception
    {
        // the server's lock port, free on this machine unless one is given
        if (System.getProperty("Bridelin.ServerLockPort") == null)
        {
            try (ServerSocket l_free = new ServerSocket(0))
            {
                System.setProperty("Bridelin.ServerLockPort", String.valueOf(l_free.getLocalPort()));
            }
        }
        JDBCConnectionPool.setCheckPostSteps(true);
        Field l_unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        l_unsafeField.setAccessible(true);
        Object l_master = ((sun.misc.Unsafe) l_unsafeField.get(null)).allocateInstance(ParameterMaster.class);
        // the constructor's steps, without checkLicense()
        set(null, "m_loadState", 1);
        set(null, "m_lastReload", ServletUtil.getGMT());
        step(null, "checkInstalledHotPatch", new Class<?>[0]);
        step(l_master, "loadBaseJDBCDriver", new Class<?>[0]);
        step(l_master, "checkReleaseVersionAgainstDB", new Class<?>[] { boolean.class }, true);
        step(l_master, "loadParametersFromDB", new Class<?>[0]);
        step(l_master, "checkServerGroupValid", new Class<?>[] { String.class }, ParameterMaster.getServerGroupName());
        step(null, "lockServerInstance", new Class<?>[0]);
        set(l_master, "m_serverRunId", SequenceGenerator.getNextval("xy_unique_identifier"));
        // load() after the constructor
        set(null, "m_loadState", 2);
        set(null, "m_singleton", l_master);
        KeepAliveThread.getInstance().addObject("ParameterMaster", l_master);
        SystemStarter.startSystemUsingSubthread();
        BootloadManager.setSystemHasBooted();
        while (!ParameterMaster.isReady())
            Thread.sleep(100);
    }
}
