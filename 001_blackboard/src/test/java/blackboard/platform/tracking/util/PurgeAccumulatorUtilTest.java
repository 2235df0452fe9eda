package blackboard.platform.tracking.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import blackboard.db.BbDatabase;
import blackboard.db.ConnectionManager;
import blackboard.db.logging.StreamLogger;
import blackboard.persist.PersistenceException;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.test.PlatformTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The live purge run on the started platform over activity of today and of 40 days ago: the
 * activity is kept in system_tracking, the accumulator keeps only the days asked for, and the
 * stats sync is skipped because no licence grants it. The stats purge on the statistics database,
 * and a lookup of a database that cannot be opened.
 */
public class PurgeAccumulatorUtilTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_purge");
  }

  @Test
  public void livePurgeKeepsTheDaysAskedForAndTracksAllActivity() throws Exception
  {
    // This event is 40 days old, which is outside the 30 days the purge keeps.
    post(TrackingEvent.Type.LOGIN_ATTEMPT, -40);
    post(TrackingEvent.Type.LOGIN_ATTEMPT, 0);
    post(TrackingEvent.Type.COURSE_ACCESS, 0);

    // The live purge keeps 30 days; the date argument is null because it is used only by the stats
    // purge.
    String out = purge(PurgeAccumulatorUtil.PURGE_LIVE_COMMAND, BbDatabase.getDefaultInstanceName(), null, 30);
    assertTrue(out, out.contains("Skipped sync with stats database"));
    // Three events were posted and the one from 40 days ago is dropped, which leaves the two from
    // today.
    assertEquals(2, count("activity_accumulator"));
    // system_tracking keeps all three events, including the old one that left the accumulator.
    assertEquals(3, count("system_tracking"));
    assertEquals(1, JdbcQueryHelper.get("select count(1) from system_tracking where event_type = 'COURSE_ACCESS'")
        .getFirstInt(0));

    // a second run copies no row twice
    purge(PurgeAccumulatorUtil.PURGE_LIVE_COMMAND, BbDatabase.getDefaultInstanceName(), null, 30);
    assertEquals(2, count("activity_accumulator"));
    assertEquals(3, count("system_tracking"));
  }

  @Test
  public void failedLookupLeavesNoBrokenDatabase() throws Exception
  {
    try
    {
      purge(PurgeAccumulatorUtil.PURGE_LIVE_COMMAND, "no_such_installation", null, 30);
      fail("an unknown installation's database cannot be opened");
    }
    catch (PersistenceException e)
    {
      // expected
    }
    // as RequestSessionFilter.cleanupRequest does after every request
    for (BbDatabase db : BbDatabase.getAllInstances())
    {
      // Every registered instance must still open after the failed lookup. If the unknown
      // installation had stayed registered half-built, this loop would throw.
      db.getConnectionManager();
    }
  }

  @Test
  public void statsPurgeRemovesTheActivityBeforeTheDate() throws Exception
  {
    String name = BbDatabase.getDefaultInstanceName();
    // getStatisticsInstance(name) opens the database named "stats-" followed by the instance name.
    PlatformTestSupport.createDatabase("stats-" + name);
    Calendar old = Calendar.getInstance();
    old.add(Calendar.DAY_OF_MONTH, -40);
    ConnectionManager stats = BbDatabase.getStatisticsInstance(name).getConnectionManager();
    Connection con = stats.getConnection();
    try
    {
      String insert = "INSERT INTO activity_accumulator (pk1, event_type, timestamp) VALUES (?, 'LOGIN_ATTEMPT', ?)";
      // Row 1 is 40 days old and falls before the purge date.
      new JdbcQueryHelper(con, insert).setParameters(1, old).executeUpdate();
      new JdbcQueryHelper(con, insert).setParameters(2, Calendar.getInstance()).executeUpdate();

      // The cutoff is today minus 30 days in ISO form, for example 2024-05-01, which is what
      // LocalDate.toString gives.
      purge(PurgeAccumulatorUtil.PURGE_STATS_COMMAND, name, LocalDate.now().minusDays(30).toString(), 0);
      // Only row 2, dated today, may remain, so the aggregated pk1 list is exactly "2".
      assertEquals("2", new JdbcQueryHelper(con, "select string_agg(CAST(pk1 AS VARCHAR), ',') from activity_accumulator")
          .getFirstString(null));
    }
    finally
    {
      stats.releaseConnection(con);
    }
  }

  private static void post(TrackingEvent.Type type, int days)
  {
    TrackingEvent event = new TrackingEvent();
    event.setType(type);
    Calendar when = Calendar.getInstance();
    // A negative number of days moves the timestamp into the past.
    when.add(Calendar.DAY_OF_MONTH, days);
    event.setTimestamp(when);
    TrackingEventManagerFactory.getInstance().postTrackingEvent(event);
  }

  /** @return what the run logged */
  private static String purge(String command, String database, String date, int daysToKeep) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The logger writes into a byte buffer, and that buffer is then read back as the run's output.
    PurgeAccumulatorUtil.processExecution(command, database, date, daysToKeep, new StreamLogger(new PrintStream(out, true)));
    return out.toString();
  }

  private static int count(String table)
  {
    return JdbcQueryHelper.get("select count(1) from " + table).getFirstInt(0);
  }
}
