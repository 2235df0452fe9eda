package com.bridelin.installer.application;

import com.bridelin.common.KeepAliveThread;
import com.bridelin.common.ParameterMaster;
import com.bridelin.common.SequenceGenerator;
import com.bridelin.common.bootstrap.BootloadManager;
import com.bridelin.common.bootstrap.SystemStarter;
import com.bridelin.common.dbConnect.JDBCConnectionPool;
import com.bridelin.util.api.ServletUtil;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.PrincipalManager;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.search.content.ContentSearchFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper, run in its own JVM on an installed global schema: the steps of the server's start
 * (ParameterMaster's load) that follow its licence check, then the web application
 * (src/main/webapp) in an embedded Jetty on a free port, printed as "PORT=n". Ends when its
 * standard input closes.
 */
public class ServeBehindLicence
{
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
     * What an administrator sets up through the administration's handlers, done with the same
     * calls: a user "tester" (password "secret12"), the top-level directory "/docs" owned by the
     * user, the search's temporary parsing location, event based indexing and a new global index
     * (which turns indexing on), all under the given work folder.
     */
    private static void administer(String p_work) throws Exception
    {
        Context l_admin = AdminUtil.getContextForAdmin("ServeBehindLicence");
        UserBase l_user = PrincipalManager.createUnregisteredUser("tester", "vm", InternalUser.encryptPassword("secret12"),
            "Tester", null, null, null, null, null, null, l_admin.getContextUser().getPrincipalID());
        PrincipalManager.registerUser(l_user.getPrincipalID(), l_user.getRegisterUserToken());
        FileSystem.createTopLevelDirectoryWithNorm(
            new CreateTopLevelDirectoryData(VirtualServer.find("vm"), "/docs", "1", l_user.getPrincipalID()),
            FileSystem.UnicodeNorm.FAIL, l_admin).getFileSystemDirectory(true, l_admin);
        new File(p_work, "parse").mkdirs();
        Parameters.getGlobalParameter(Parameters.PARSE_TEMPORARY_LOCATION).setParameterValue(new File(p_work, "parse").getAbsolutePath(), l_admin);
        Parameters.getGlobalParameter(Parameters.EVENT_BASED_INDEXING_ENABLED).setParameterValue("TRUE", l_admin);
        String l_index = new File(p_work, "index").getAbsolutePath();
        new File(l_index).mkdirs();
        ContentSearchFactory.getIndexAdminManager().createIndex(l_index, Parameters.getGlobalParameter(Parameters.LUCENE_ANALYZER).getValue());
        ContentSearchFactory.getIndexAdminManager().addGlobalIndex(l_index, l_admin);
        l_admin.commitContext();
    }

    public static void main(String[] p_args) throws Exception
    {
        // ParameterMaster.init(true) up to the constructor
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
        administer(p_args[0]);
        SystemStarter.startSystemUsingSubthread();
        BootloadManager.setSystemHasBooted();
        while (!ParameterMaster.isReady())
            Thread.sleep(100);

        Server l_server = new Server(0);
        WebAppContext l_webapp = new WebAppContext("src/main/webapp", "/");
        l_webapp.setParentLoaderPriority(true);
        l_server.setHandler(l_webapp);
        l_server.start();
        System.out.println("PORT=" + ((ServerConnector) l_server.getConnectors()[0]).getLocalPort());
        System.out.flush();
        while (System.in.read() != -1)
            ;
        System.exit(0);
    }
}
