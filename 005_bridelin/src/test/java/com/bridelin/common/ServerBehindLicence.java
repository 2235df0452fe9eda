package com.bridelin.common;

import com.bridelin.common.bootstrap.BootloadManager;
import com.bridelin.common.bootstrap.SystemStarter;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.util.api.ServletUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import sun.reflect.ReflectionFactory;

/**
 * Test helper: starts the server in this JVM on the databases that bridelin.properties (or the JVM
 * properties of the same names) point at, with the steps of ParameterMaster's load that follow
 * its licence check (as InstallBehindLicence runs the installer's steps behind its licence
 * question): the steps before the check, then the server lock, the run id and the system start.
 * The licence check itself is not run, nor passed.
 */
public class ServerBehindLicence
{
    private static Object call(Object p_target, String p_name, Class<?>[] p_types, Object... p_args) throws Exception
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
     * The steps of ParameterMaster's load, with the licence check left out: the parameters are
     * loaded and the server instance locked, but the system is not started yet.
     */
    public static void load() throws Exception
    {
        Constructor<?> l_noConstructor = ReflectionFactory.getReflectionFactory()
            .newConstructorForSerialization(ParameterMaster.class, Object.class.getDeclaredConstructor());
        ParameterMaster l_pm = (ParameterMaster) l_noConstructor.newInstance();

        JDBCConnectionPool.setCheckPostSteps(true);
        set(null, "m_loadState", 1); // LOADING
        set(null, "m_lastReload", ServletUtil.getGMT());
        call(null, "checkInstalledHotPatch", new Class<?>[0]);
        call(l_pm, "loadBaseJDBCDriver", new Class<?>[0]);
        call(l_pm, "checkReleaseVersionAgainstDB", new Class<?>[] { boolean.class }, true);
        call(l_pm, "loadParametersFromDB", new Class<?>[0]);
        call(l_pm, "checkServerGroupValid", new Class<?>[] { String.class }, ParameterMaster.getServerGroupName());
        // (ParameterMaster.checkLicense runs here in the server's own start)
        call(null, "lockServerInstance", new Class<?>[0]);
        set(l_pm, "m_serverRunId", SequenceGenerator.getNextval("xy_unique_identifier"));
        set(null, "m_loadState", 2); // LOADED
        set(null, "m_singleton", l_pm);
        KeepAliveThread.getInstance().addObject("ParameterMaster", l_pm);
    }

    /**
     * Starts the system after load() and waits until it is ready.
     */
    public static void boot() throws Exception
    {
        SystemStarter.startSystemUsingSubthread();
        BootloadManager.setSystemHasBooted();

        long l_until = System.currentTimeMillis() + 120000;
        while (!ParameterMaster.isReady())
        {
            if (System.currentTimeMillis() > l_until)
                throw new IllegalStateException("The server did not become ready");
            Thread.sleep(100);
        }
    }

    /**
     * Starts the server once per JVM and waits until it is ready.
     */
    public static synchronized void start() throws Exception
    {
        if (ParameterMaster.isReady())
            return;
        load();
        boot();
    }
}
