package blackboard.admin.snapshot.util;

import static org.junit.Assert.*;

import blackboard.admin.data.IAdminObject.RowStatus;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import java.util.Properties;
import org.junit.Test;

public class ConversionUtilityTest
{
  @Test
  public void feedWordsConvert() throws Exception
  {
    ConversionUtility cu = new ConversionUtility();
    // Words are trimmed and matched without regard to case.
    assertEquals(RowStatus.DELETE_PENDING, cu.stringToRowStatus(" Deleted "));
    assertEquals(Course.Duration.USE_TERM, cu.stringToDuration("t"));
    assertEquals(Course.ServiceLevel.FULL, cu.stringToServiceLevel("COURSE"));
    assertTrue(ConversionUtility.getBoolean("Y"));
    assertFalse(ConversionUtility.getBoolean("no"));
    // Both yyyyMMdd and MM/dd/yyyy are read. Calendar months count from zero, so "02/03/2001"
    // gives 1, February.
    assertEquals(2001, cu.stringToCalendar("20010203").get(java.util.Calendar.YEAR));
    assertEquals(1, cu.stringToCalendar("02/03/2001").get(java.util.Calendar.MONTH));
  }

  /**
   * Unknown words give the default value when parse.allow.default asks for it (their refusal otherwise:
   * AdminPersistenceTest.refusedFeedValuesReportedWithSnapshotMessages).
   */
  @Test
  public void unknownWordsGiveTheDefaultWhenAllowed() throws Exception
  {
    Properties p = new Properties();
    p.setProperty("parse.allow.default", "y");
    // The configuration comes from these properties only.
    ConversionUtility lax = new ConversionUtility(ConfigurationManager.getInstance(p));
    assertEquals(User.Gender.DEFAULT, lax.stringToGender("robot"));
    assertEquals(RowStatus.DEFAULT, lax.stringToRowStatus("gone"));
  }
}
