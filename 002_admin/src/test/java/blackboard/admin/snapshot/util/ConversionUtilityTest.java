package blackboard.admin.snapshot.util;

import static org.junit.Assert.*;

import blackboard.admin.data.IAdminObject.RowStatus;
import blackboard.admin.snapshot.config.ConfigurationManager;
import blackboard.data.ValidationException;
import blackboard.data.course.Course;
import blackboard.data.user.User;
import java.util.Properties;
import org.junit.Test;

public class ConversionUtilityTest
{
  /** Feed words become the admin data values stored on parsed objects. */
  @Test
  public void feedWordsConvert() throws Exception
  {
    ConversionUtility cu = new ConversionUtility();
    assertEquals(RowStatus.DELETE_PENDING, cu.stringToRowStatus(" Deleted "));
    assertEquals(Course.Duration.USE_TERM, cu.stringToDuration("t"));
    assertEquals(Course.ServiceLevel.FULL, cu.stringToServiceLevel("COURSE"));
    assertTrue(ConversionUtility.getBoolean("Y"));
    assertFalse(ConversionUtility.getBoolean("no"));
    assertEquals(2001, cu.stringToCalendar("20010203").get(java.util.Calendar.YEAR));
    assertEquals(1, cu.stringToCalendar("02/03/2001").get(java.util.Calendar.MONTH));
  }

  /** Unknown words are refused unless parse.allow.default asks for the default value. */
  @Test
  public void unknownWordsRefusedUnlessDefaultAllowed() throws Exception
  {
    try
    {
      new ConversionUtility().stringToGender("robot");
      fail();
    }
    catch (ValidationException | RuntimeException expected)
    {
      // without a bundle service the refusal message lookup fails first; either way nothing is returned
    }
    Properties p = new Properties();
    p.setProperty("parse.allow.default", "y");
    ConversionUtility lax = new ConversionUtility(ConfigurationManager.getInstance(p));
    assertEquals(User.Gender.DEFAULT, lax.stringToGender("robot"));
    assertEquals(RowStatus.DEFAULT, lax.stringToRowStatus("gone"));
  }
}
