package blackboard.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import blackboard.data.user.User;
import blackboard.db.ConnectionManager;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbPersister;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInDbPersister;
import blackboard.platform.plugin.PlugInManager;
import blackboard.platform.plugin.PlugInManagerFactory;
import blackboard.platform.plugin.Version;
import blackboard.test.PlatformTestSupport;
import blackboard.util.singleton.SingletonTimerTask;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The platform started on its home and a database of its own: a user stored through the user
 * persister is read back through the user loader; its timer tasks run as the installation's administrator.
 */
public class PlatformStartTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_test_start");
  }

  @Test
  public void storedUserIsReadBack() throws Exception
  {
    assertEquals(BbServiceManager.State.RUNNING, BbServiceManager.getState());

    User user = new User();
    user.setUserName("jdoe");
    user.setGivenName("Jane");
    user.setFamilyName("Doe");
    user.setEmailAddress("jdoe@localhost");
    UserDbPersister.Default.getInstance().persist(user);
    assertTrue(user.getId().isSet());

    User loaded = UserDbLoader.Default.getInstance().loadByUserName("jdoe");
    assertEquals(user.getId(), loaded.getId());
    assertEquals("Jane", loaded.getGivenName());
    assertEquals("Doe", loaded.getFamilyName());
    assertEquals("jdoe@localhost", loaded.getEmailAddress());
  }

  @Test
  public void storedPlugInIsInThePlugInManagersCacheAfterRefresh() throws Exception
  {
    PlugInManager manager = PlugInManagerFactory.getInstance();
    assertTrue(manager.getPlugIns().isEmpty());

    PlugIn plugIn = new PlugIn();
    plugIn.setVendorId("loc");
    plugIn.setHandle("notes");
    plugIn.setName("Notes");
    plugIn.setVendorName("Local");
    plugIn.setVersion(new Version(2, 5));
    plugIn.setStatus(PlugIn.Status.INACTIVE);
    plugIn.setDeployType(PlugIn.DeployType.JAVA_WEBAPP);
    plugIn.setPermissionsString("<permissions/>");
    PlugInDbPersister.Default.getInstance().persist(plugIn);

    manager.refreshCachedInfo();
    PlugIn cached = manager.getPlugIn("loc", "notes");
    assertEquals(plugIn.getId(), cached.getId());
    assertEquals("Notes", cached.getName());
    assertEquals(new Version(2, 5), cached.getVersion());
    assertEquals(PlugIn.Status.INACTIVE, cached.getStatus());
    assertEquals(PlugIn.DeployType.JAVA_WEBAPP, cached.getDeployType());
  }

  @Test
  public void removedPlugInTakesItsContentHandlersAlongAndLetsGoOfItsScoreProviders() throws Exception
  {
    PlugIn plugIn = new PlugIn();
    plugIn.setVendorId("loc");
    plugIn.setHandle("quiz");
    plugIn.setName("Quiz");
    plugIn.setVendorName("Local");
    plugIn.setVersion(new Version(1, 0));
    plugIn.setStatus(PlugIn.Status.INACTIVE);
    plugIn.setDeployType(PlugIn.DeployType.JAVA_WEBAPP);
    plugIn.setPermissionsString("<permissions/>");
    PlugInDbPersister.Default.getInstance().persist(plugIn);
    ContentHandler handler = new ContentHandler();
    handler.setHandle("resource/x-loc-quiz");
    handler.setName("Quiz");
    handler.setPlugInId(plugIn.getId());
    ContentHandlerDbPersister.Default.getInstance().persist(handler);
    Connection con = ConnectionManager.getDefaultConnection();
    try (Statement st = con.createStatement())
    {
      st.executeUpdate("INSERT INTO gradebook_score_provider (pk1, handle, plugins_pk1) VALUES "
                       + "(nextval('gradebook_score_provider_seq'), 'loc-quiz', (SELECT pk1 FROM plugins WHERE handle = 'quiz'))");
      // as PlugInManager.removePlugInFromDb removes it fully
      PlugInDbPersister.Default.getInstance().deleteById(plugIn.getId(), con);

      ResultSet rs = st.executeQuery("SELECT (SELECT count(*) FROM plugins WHERE handle = 'quiz'), "
                                     + "(SELECT count(*) FROM content_handlers WHERE handle = 'resource/x-loc-quiz'), "
                                     + "(SELECT count(*) FROM gradebook_score_provider WHERE handle = 'loc-quiz' AND plugins_pk1 IS NULL)");
      assertTrue(rs.next());
      assertEquals(0, rs.getInt(1));
      assertEquals(0, rs.getInt(2));
      assertEquals(1, rs.getInt(3));
    }
    finally
    {
      ConnectionManager.releaseDefaultConnection(con);
    }
  }

  @Test
  public void singletonTaskRunsOnItsTimerThreadAsTheAdministrator() throws Exception
  {
    final CompletableFuture<String> runAs = new CompletableFuture<String>();
    SingletonTimerTask task = new SingletonTimerTask("test.singleton")
    {
      @Override
      public void execute()
      {
        runAs.complete(ContextManagerFactory.getInstance().getContext().getUser().getUserName());
      }
    };
    TaskDescriptor td = new TaskDescriptor();
    td.setKey("test-singleton");
    td.setTimerTask(task);
    td.setDelay(0L);

    // registered in the installation's context (this thread's), as the services register their tasks at start-up
    TaskManagerServiceFactory.getInstance().registerTask(td);
    assertEquals("administrator", runAs.get(30, TimeUnit.SECONDS));
  }

  @Test
  public void sessionInvalidationRemovesExpiredSessionsAndRecordsTheirTimeOut() throws Exception
  {
    Connection con = ConnectionManager.getDefaultConnection();
    try (Statement st = con.createStatement())
    {
      st.executeUpdate("INSERT INTO sessions (session_id, md5, user_id, \"timestamp\") VALUES "
                       + "(nextval('sessions_seq'), 'old', 'guest', now() - interval '4 hours'), "
                       + "(nextval('sessions_seq'), 'new', 'guest', now())");

      TaskManagerServiceFactory.getInstance().runTaskSynchronously("session-invalidation");

      ResultSet rs = st.executeQuery("SELECT md5 FROM sessions WHERE md5 IN ('old', 'new')");
      assertTrue(rs.next());
      assertEquals("new", rs.getString(1));
      assertFalse(rs.next());

      // the expired session's time-out is recorded as the user's activity
      rs = st.executeQuery("SELECT count(*) FROM activity_accumulator WHERE event_type = 'SESSION_TIMEOUT'");
      assertTrue(rs.next());
      assertEquals(1, rs.getInt(1));
    }
    finally
    {
      ConnectionManager.releaseDefaultConnection(con);
    }
  }
}
