package blackboard.servlet.util;

import blackboard.util.StringUtil;

import java.util.Calendar;

/**
 * DateRange is the simple class that can parse the start date and end date.
 */
public class DateRange {
  /**
   * Stays null when no start date string was given, so callers must null-check.
   */
  private Calendar _startDate;

  /**
   * Stays null when no end date string was given.
   */
  private Calendar _endDate;

  /**
   * Constructor.
   * @param startDate - in the string format;
   * @param endDate - in the string format;
   */
  public DateRange(String startDate, String endDate) {
    /*
     * One may want the start date only
     */
    if (StringUtil.notEmpty(startDate)) {
      _startDate = DatePickerUtil.pickerDatetimeStrToCalDateOnly(startDate);
    }
    /*
     * One may want the end date only
     */
    if (StringUtil.notEmpty(endDate)) {
      _endDate = DatePickerUtil.pickerDatetimeStrToCalDateOnly(endDate);
      // Pushes the end to the last second of its day so the range covers the whole end date.
      _endDate.set(Calendar.HOUR_OF_DAY, 23);
      _endDate.set(Calendar.MINUTE, 59);
      _endDate.set(Calendar.SECOND, 59);
    }
  }

  /**
   * 
   * @return StartDate, the Calendar object.
   */
  public Calendar getStartDate() {
    return _startDate;
  }

  /**
   * 
   * @return EndDate, the Calendar object.
   */
  public Calendar getEndDate() {
    return _endDate;
  }

}
