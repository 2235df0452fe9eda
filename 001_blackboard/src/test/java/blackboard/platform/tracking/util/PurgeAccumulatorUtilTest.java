package blackboard.platform.tracking.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import blackboard.db.BbDatabase;
import blackboard.db.logging.StreamLogger;
import blackboard.persist.impl.JdbcQueryHelper;
import blackboard.platform.tracking.TrackingEventManagerFactory;
import blackboard.platform.tracking.data.TrackingEvent;
import blackboard.test.PlatformTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The live purge run on the started platform over activity of today and of 40 days ago: the
 * activity is kept in system_tracking, the accumulator keeps only the days asked for, and the
 * stats sync is skipped because no licence grants it.
 */
public class PurgeAccumulatorUtilTest
{
  @BeforeClass
  public static void startPlatform() throws Exception
  {
    PlatformTestSupport.start("bb_i42c_purge");
  }

  @Test
  public void livePurgeKeepsTheDaysAskedForAndTracksAllActivity() throws Exception
  {
    post(TrackingEvent.Type.LOGIN_ATTEMPT, -40);
    post(TrackingEvent.Type.LOGIN_ATTEMPT, 0);
    post(TrackingEvent.Type.COURSE_ACCESS, 0);

    String out = purgeLive(30);
    assertTrue(out, out.contains("Skipped sync with stats database"));
    assertEquals(2, count("activity_accumulator"));
    assertEquals(3, count("system_tracking"));
    assertEquals(1, JdbcQueryHelper.get("select count(1) from system_tracking where event_type = 'COURSE_ACCESS'")
        .getFirstInt(0));

    // a second run copies no row twice
    purgeLive(30);
    assertEquals(2, count("activity_accumulator"));
    assertEquals(3, count("system_tracking"));
  }

  private static void post(TrackingEvent.Type type, int days)
  {
    TrackingEvent event = new TrackingEvent();
    event.setType(type);
    Calendar when = Calendar.getInstance();
    when.add(Calendar.DAY_OF_MONTH, days);
    event.setTimestamp(when);
    TrackingEventManagerFactory.getInstance().postTrackingEvent(event);
  }

  private static String purgeLive(int daysToKeep) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PurgeAccumulatorUtil.processExecution(PurgeAccumulatorUtil.PURGE_LIVE_COMMAND, BbDatabase.getDefaultInstanceName(),
                                          null, daysToKeep, new StreamLogger(new PrintStream(out, true)));
    return out.toString();
  }

  private static int count(String table)
  {
    return JdbcQueryHelper.get("select count(1) from " + table).getFirstInt(0);
  }
}
