package com.bridelin.storageServer.search.content.index;

import static org.junit.Assert.assertTrue;

import com.bridelin.common.ServerBehindLicence;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.batchedProcessing.BatchedFileSystemOperator;
import com.bridelin.fileSystem.batchedProcessing.RestartInfo;
import com.bridelin.fileSystem.batchedProcessing.RestartInfoProvider;
import com.bridelin.installer.application.InstallAndBootTest;
import com.bridelin.installer.application.ServeBehindLicence;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.admin.api.AdminUtil;
import com.bridelin.storageServer.api.CreateDirectoryData;
import com.bridelin.storageServer.api.CreateTopLevelDirectoryData;
import com.bridelin.storageServer.api.FileSystem;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;

/**
 * A reindex of the whole server, run with a timeout on an installed server with search set up.
 */
public class ReindexOperationTest
{
    private static final String GLOBAL = "bridelin_reindex";

    /** Installs a server on fresh databases p_global and p_global_docs behind the licence check and runs p_main on it; gives its output. */
    static String runOnInstalledServer(String p_global, Class<?> p_main) throws Exception
    {
        InstallAndBootTest.createDatabases(p_global, p_global + "_docs");
        File l_home = Files.createTempDirectory("home").toFile();
        InstallAndBootTest.installBehindLicence(p_global, p_global + "_docs", l_home);
        return InstallAndBootTest.run(p_global, "", "-DBridelin.ServerLockPort=" + InstallAndBootTest.freePort(), "-DBridelin.Home=" + l_home,
            p_main.getName(), Files.createTempDirectory("work").toString());
    }

    /** Loads the server in the home p_home and administers it as ServeBehindLicence does. */
    static void administer(String p_home) throws Exception
    {
        ServerBehindLicence.load();
        Method l_administer = ServeBehindLicence.class.getDeclaredMethod("administer", String.class);
        l_administer.setAccessible(true);
        l_administer.invoke(null, p_home);
    }

    @Test
    public void aTimeoutBetweenDirectoriesKeepsTheRestartRecordAndIsReported() throws Exception
    {
        String l_out = runOnInstalledServer(GLOBAL, Reindex.class);
        assertTrue(l_out, l_out.contains("RESULT=TIMEOUT restart=true"));
    }

    @Test
    public void aResumedRunStartsTheNextServersAtTheirFirstEntry() throws Exception
    {
        String l_out = runOnInstalledServer(GLOBAL, Resume.class);
        assertTrue(l_out, l_out.contains("Entry zz:/top scheduled for indexing.") && l_out.contains("RESULT=SUCCESS"));
    }

    /** The restart record of a reindex run in the test's own JVM, kept in memory. */
    private static RestartInfo s_saved = RestartInfo.createEmpty();

    private static final RestartInfoProvider PROVIDER = new RestartInfoProvider()
    {
        public RestartInfo loadRestartInfo(Context p_context)
        {
            return s_saved;
        }

        public void saveRestartInfo(RestartInfo p_restartInfo, Context p_context)
        {
            s_saved = p_restartInfo;
        }

        public long getBatchSize()
        {
            return 100;
        }
    };

    /** Sets the server up as ServeBehindLicence does, adds "/docs/a", "/docs/b" and the server "zz" with "/top", and resumes a reindex saved after "/docs/a". */
    public static class Resume
    {
        public static void main(String[] p_args) throws Exception
        {
            try
            {
                administer(p_args[0]);
                ServerBehindLicence.boot();
                VirtualServer.addNewVirtualServer("zz");
                Context l_admin = AdminUtil.getContextForAdmin("ReindexOperationTest");
                for (String l_name : new String[] { "a", "b" })
                    FileSystem.createDirectory(new CreateDirectoryData(VirtualServer.find("vm"), "/docs", l_name, l_admin.getContextUser().getPrincipalID()), l_admin);
                FileSystem.createTopLevelDirectoryWithNorm(new CreateTopLevelDirectoryData(VirtualServer.find("zz"), "/top", "1",
                    l_admin.getContextUser().getPrincipalID()), FileSystem.UnicodeNorm.FAIL, l_admin);
                l_admin.commitContext();
                s_saved = RestartInfo.create("/docs", VirtualServer.find("vm"), 2);
                ReindexOperation.ReindexResult l_result = ReindexOperation.process(2, System.out::println,
                    BatchedFileSystemOperator.LockingPolicy.NO_LOCKING, 16, PROVIDER, -1, null);
                System.out.println("RESULT=" + l_result.getStatus());
            }
            catch (Throwable l_t)
            {
                l_t.printStackTrace(System.out);
            }
            finally
            {
                System.exit(0);
            }
        }
    }

    /** Sets the server up as ServeBehindLicence does, adds "/more" and rebuilds with a 1 second timeout; the first entry takes longer. */
    public static class Reindex
    {
        private static boolean s_slept;

        public static void main(String[] p_args) throws Exception
        {
            try
            {
                administer(p_args[0]);
                ServerBehindLicence.boot();
                Context l_admin = AdminUtil.getContextForAdmin("ReindexOperationTest");
                FileSystem.createTopLevelDirectoryWithNorm(new CreateTopLevelDirectoryData(VirtualServer.find("vm"), "/more", "1",
                    l_admin.getContextUser().getPrincipalID()), FileSystem.UnicodeNorm.FAIL, l_admin);
                l_admin.commitContext();
                ReindexOperation.ReindexResult l_result = ReindexOperation.process(2, p_message -> {
                    System.out.println(p_message);
                    if (p_message.contains("scheduled for indexing") && !s_slept)
                    {
                        s_slept = true;
                        try
                        {
                            Thread.sleep(1500);
                        }
                        catch (InterruptedException l_e)
                        {
                        }
                    }
                }, BatchedFileSystemOperator.LockingPolicy.NO_LOCKING, 16, PROVIDER, 1, null);
                System.out.println("RESULT=" + l_result.getStatus() + " restart=" + s_saved.isValid());
            }
            catch (Throwable l_t)
            {
                l_t.printStackTrace(System.out);
            }
            finally
            {
                System.exit(0);
            }
        }
    }
}
