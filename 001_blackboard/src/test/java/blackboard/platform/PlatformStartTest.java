package blackboard.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import blackboard.data.user.User;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.persist.user.UserDbLoader;
import blackboard.persist.user.UserDbPersister;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.impl.services.task.TaskDescriptor;
import blackboard.platform.impl.services.task.TaskManagerServiceFactory;
import blackboard.platform.plugin.ContentHandler;
import blackboard.platform.plugin.ContentHandlerDbPersister;
import blackboard.platform.plugin.PlugIn;
import blackboard.platform.plugin.PlugInDbPersister;
import blackboard.test.PlatformTestSupport;
import blackboard.util.singleton.SingletonTimerTask;

import java.util.Properties;
import java.util.TimerTask;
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
    // Starts the platform once for the whole class on a database named for it, so every test here
    // shares its rows and registered tasks.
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
    UserDbPersister.Default.getInstance().persist(user);

    User loaded = UserDbLoader.Default.getInstance().loadByUserName("jdoe");
    assertEquals(user.getId(), loaded.getId());
    assertEquals("Doe", loaded.getFamilyName());
  }

  @Test
  public void removedPlugInTakesItsContentHandlersAlongAndLetsGoOfItsScoreProviders() throws Exception
  {
    PlugIn plugIn = PlatformTestSupport.storePlugIn("quiz", "Quiz");
    ContentHandler handler = new ContentHandler();
    handler.setHandle("resource/x-loc-quiz");
    handler.setName("Quiz");
    handler.setPlugInId(plugIn.getId());
    ContentHandlerDbPersister.Default.getInstance().persist(handler);
    PlatformTestSupport.sql("INSERT INTO gradebook_score_provider (pk1, handle, plugins_pk1) VALUES "
                            + "(nextval('gradebook_score_provider_seq'), 'loc-quiz', ?)", plugIn.getId());
    // as PlugInManager.removePlugInFromDb removes it fully
    PlugInDbPersister.Default.getInstance().deleteById(plugIn.getId(), null);

    // Expected "0 0 1": the plug-in row and its content handler are gone, while the score provider
    // row stays with its plugins_pk1 cleared to null.
    assertEquals("0 0 1", JdbcQueryHelper.get("SELECT (SELECT count(*) FROM plugins WHERE handle = 'quiz') || ' ' || "
                                              + "(SELECT count(*) FROM content_handlers WHERE handle = 'resource/x-loc-quiz') || ' ' || "
                                              + "(SELECT count(*) FROM gradebook_score_provider WHERE handle = 'loc-quiz' AND plugins_pk1 IS NULL)")
        .getFirstString(null));
  }

  @Test
  public void singletonTaskRunsOnItsTimerThreadAsTheAdministrator() throws Exception
  {
    // The future carries the user name from the timer thread back to the test thread.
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
    // A delay of zero lets the task run at once; the get below waits at most 30 seconds for it.
    td.setDelay(0L);

    // registered in the installation's context (this thread's), as the services register their tasks at start-up
    TaskManagerServiceFactory.getInstance().registerTask(td);
    assertEquals("administrator", runAs.get(30, TimeUnit.SECONDS));
  }

  @Test
  public void taskWithATimeOfDayButNoPeriodIsScheduledOnce() throws Exception
  {
    TaskDescriptor td = new TaskDescriptor();
    td.setKey("test-time-of-day");
    td.setTimerTask(new TimerTask()
    {
      @Override
      public void run()
      {
      }
    });
    // A time of day given in the delay property with no period; a non-null calendar on the stored
    // descriptor shows the time of day was taken.
    td.getTaskProperties().setProperty("xml.registered.delay", "23:59");

    TaskManagerServiceFactory.getInstance().registerTask(td);
    assertNotNull(TaskManagerServiceFactory.getInstance().getTaskDescriptor("test-time-of-day").getCalendar());
  }

  @Test
  public void sessionInvalidationRemovesExpiredSessionsAndRecordsTheirTimeOut() throws Exception
  {
    // 'old' was last touched four hours ago and 'new' just now, so only 'old' should count as
    // expired.
    PlatformTestSupport.sql("INSERT INTO sessions (session_id, md5, user_id, \"timestamp\") VALUES "
                            + "(nextval('sessions_seq'), 'old', 'guest', now() - interval '4 hours'), "
                            + "(nextval('sessions_seq'), 'new', 'guest', now())");

    TaskManagerServiceFactory.getInstance().runTaskSynchronously("session-invalidation");

    // string_agg gives "new" only if 'old' was deleted and 'new' kept.
    assertEquals("new", JdbcQueryHelper.get("SELECT string_agg(md5, ',') FROM sessions WHERE md5 IN ('old', 'new')")
        .getFirstString(null));
    // the expired session's time-out is recorded as the user's activity
    assertEquals(1, JdbcQueryHelper.get("SELECT count(*) FROM activity_accumulator WHERE event_type = 'SESSION_TIMEOUT'")
        .getFirstInt(-1));
  }

  @Test
  public void sessionInvalidationWithoutItsTimeOutSettingKeepsActiveSessions() throws Exception
  {
    PlatformTestSupport.sql("INSERT INTO sessions (session_id, md5, user_id, \"timestamp\") VALUES "
                            + "(nextval('sessions_seq'), 'active', 'guest', now())");
    Properties settings = TaskManagerServiceFactory.getInstance().getTaskDescriptor("session-invalidation")
        .getTaskProperties();
    // The descriptor's properties are read again by every later run of this task, so the removed
    // setting is put back in the finally block.
    Object invalid = settings.remove("invalid");
    try
    {
      TaskManagerServiceFactory.getInstance().runTaskSynchronously("session-invalidation");
    }
    finally
    {
      settings.put("invalid", invalid);
    }

    // With no time-out setting the fresh session is still there.
    assertEquals(1, JdbcQueryHelper.get("SELECT count(*) FROM sessions WHERE md5 = 'active'").getFirstInt(-1));
  }
}
