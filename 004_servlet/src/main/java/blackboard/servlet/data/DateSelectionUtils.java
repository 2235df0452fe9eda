/*
 * Builds the option lists for HTML date and time dropdowns. For a given calendar field,
 * htmlOptions walks from the field's lowest to highest value in steps, and for each step it gives
 * a label, a submitted value and whether it matches the calendar's current value. labelFormat,
 * valueFormat and roll map each supported field to its shared format pair and step size; every
 * other field is rejected. Two more methods read locale settings for 24-hour display and the AM
 * and PM words.
 */
package blackboard.servlet.data;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utilities for determining the HTML options to use inside HTML select tags for date selection.
 */
@Deprecated
public class DateSelectionUtils {

  /**
   * The year list covers this many years on each side of the current year.
   */
  private static final int YEARS_WINDOW = 3;
  /**
   * These SimpleDateFormat instances are shared across threads, although the class itself is not
   * thread-safe, so options are built with copies of them.
   */
  private static final Format YEAR_LABEL = new SimpleDateFormat("yyyy");
  /**
   * Label and value formats differ only where the displayed text and the submitted value differ,
   * as with the month name against its number and the 12-hour label against the 24-hour value.
   */
  private static final Format YEAR_VALUE = new SimpleDateFormat("yyyy");
  private static final int YEAR_ROLL = 1;
  private static final Format MONTH_LABEL = new SimpleDateFormat("MMM");
  private static final Format MONTH_VALUE = new SimpleDateFormat("MM");
  private static final int MONTH_ROLL = 1;
  private static final Format DATE_LABEL = new SimpleDateFormat("dd");
  private static final Format DATE_VALUE = new SimpleDateFormat("dd");
  private static final int DATE_ROLL = 1;
  private static final Format HOUR_LABEL = new SimpleDateFormat("hh");
  private static final Format HOUR_VALUE = new SimpleDateFormat("HH");
  private static final int HOUR_ROLL = 1;
  private static final Format MINUTE_LABEL = new SimpleDateFormat("mm");
  private static final Format MINUTE_VALUE = new SimpleDateFormat("mm");
  /**
   * Minutes step by five, so an aligned minute field gives twelve options: 0, 5, up to 55.
   */
  private static final int MINUTE_ROLL = 5;
  private static final Format AM_PM_LABEL = new SimpleDateFormat("a");
  /**
   * AM_PM is formatted by a number format, which is given the field's value rather than a Date.
   */
  private static final Format AM_PM_VALUE = new DecimalFormat();
  private static final int AM_PM_ROLL = 1;

  /**
   * The calendar's own time zone and field lengths drive the list.
   */
  public static Iterator<LabelValueBean> htmlOptions(Calendar calendar, int period) {
    return htmlOptions(calendar, period, labelFormat(period), valueFormat(period), roll(period), YEARS_WINDOW);
  }

  /**
   * The date is read in the JVM default time zone and locale.
   */
  public static Iterator<LabelValueBean> htmlOptions(Date date, int period) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);

    return htmlOptions(calendar, period, labelFormat(period), valueFormat(period), roll(period), YEARS_WINDOW);
  }

  protected static Iterator<LabelValueBean> htmlOptions(Calendar calendar, int period, Format labelFormat, Format valueFormat, int roll, int yearWindow) {
    List<LabelValueBean> htmlOptions = new ArrayList<LabelValueBean>();
    labelFormat = (Format) labelFormat.clone();
    valueFormat = (Format) valueFormat.clone();
    // Bounds come from the given calendar, so in a 28-day February the date list stops at 28.
    int minimum = calendar.getActualMinimum(period);
    int maximum = calendar.getActualMaximum(period);

    if (Calendar.YEAR == period) {
      // The year range is widened to take in the calendar's year: if the current year is N, the
      // range is N-3 to N+3 unless the calendar's year lies outside it.
      minimum = Math.min(Calendar.getInstance().get(period) - yearWindow, calendar.get(period));
      maximum = Math.max(Calendar.getInstance().get(period) + yearWindow, calendar.get(period));
    }

    // A value that falls between steps would have no matching option, so stepping drops to one:
    // minute 17 with a step of 5 gives all 60 minutes with 17 selected, while minute 15 keeps the
    // five-minute list.
    if (calendar.get(period) % roll != 0) {
      // broken interval
      roll = 1;
    }

    // Starts from a copy of the given calendar with only this field changed, so the lengths of
    // other fields, such as days in the month, come from the given calendar.
    Calendar rolling = (Calendar) calendar.clone();
    rolling.set(period, minimum);

    // The loop makes (maximum - minimum) / roll + 1 options.
    for (int i = minimum; i <= maximum; i += roll) {
      LabelValueBean bean = new LabelValueBean();
      // For hours the label and value differ: the 12-hour label shows hour 0 as "12", while the
      // 24-hour value keeps the calendar's AM or PM, so for a PM calendar the values run from 12
      // to 23.
      bean.setLabel(labelFormat.format(rolling.getTime()));
      // The number format gets the field's integer, so AM and PM submit 0 and 1 while the label
      // shows the locale's marker.
      bean.setValue(valueFormat instanceof DecimalFormat ? valueFormat.format(rolling.get(period)) : valueFormat.format(rolling.getTime()));
      bean.setSelected(i == calendar.get(period));

      htmlOptions.add(bean);
      // Roll changes only this field and never carries into larger fields, so stepping past
      // December does not change the year.
      rolling.roll(period, roll);
    }

    return htmlOptions.iterator();
  }

  /**
   * Returns the shared instance; htmlOptions clones it before use. Fields other than the six
   * listed, such as SECOND, throw IllegalArgumentException.
   */
  protected static Format labelFormat(int period) {
    Format result;

    switch (period) {
      case Calendar.YEAR:         result = YEAR_LABEL;            break;
      case Calendar.MONTH:        result = MONTH_LABEL;           break;
      case Calendar.DATE:         result = DATE_LABEL;            break;
      case Calendar.HOUR:         result = HOUR_LABEL;            break;
      case Calendar.MINUTE:       result = MINUTE_LABEL;          break;
      case Calendar.AM_PM:        result = AM_PM_LABEL;           break;
      default:
        throw new IllegalArgumentException("No known format for this period.");
    }

    return result;
  }

  protected static Format valueFormat(int period) {
    Format result;

    switch (period) {
      case Calendar.YEAR:         result = YEAR_VALUE;            break;
      case Calendar.MONTH:        result = MONTH_VALUE;           break;
      case Calendar.DATE:         result = DATE_VALUE;            break;
      case Calendar.HOUR:         result = HOUR_VALUE;            break;
      case Calendar.MINUTE:       result = MINUTE_VALUE;          break;
      case Calendar.AM_PM:        result = AM_PM_VALUE;           break;
      default:
        throw new IllegalArgumentException("No known format for this period.");
    }

    return result;
  }

  /**
   * Step size for each supported field; only minutes step by more than one.
   */
  protected static int roll(int period) {
    int result;

    switch (period) {
      case Calendar.YEAR:         result = YEAR_ROLL;             break;
      case Calendar.MONTH:        result = MONTH_ROLL;            break;
      case Calendar.DATE:         result = DATE_ROLL;             break;
      case Calendar.HOUR:         result = HOUR_ROLL;             break;
      case Calendar.MINUTE:       result = MINUTE_ROLL;           break;
      case Calendar.AM_PM:        result = AM_PM_ROLL;            break;
      default:
        throw new IllegalArgumentException("No known roll for this period.");
    }

    return result;
  }

  //24-hour support check
  public static boolean getIs24Hour() {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("LocaleSettings");
    // Only the exact string "1" turns on 24-hour mode; any other value gives false.
    String strIs24 = bundle.getString("LOCALE_SETTINGS.24HR_SUPPORT.03208");
    boolean is24 = false;
    if("1".equals(strIs24))
      is24 = true;
    return is24;
  }

  //AM_PM support check
  public static Map<String, String> getAmPmFormat(){
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("LocaleSettings");
    String ampm = bundle.getString("LOCALE_SETTINGS.AM_PM.00522");
    // The setting must hold at least two words separated by single spaces: the first becomes AM,
    // the second PM, and a value with fewer throws ArrayIndexOutOfBoundsException.
    String[] amPmLocaleValues = ampm.split(" ");
    Map<String, String> amPmMap = new HashMap<String, String>();
    amPmMap.put("AM", amPmLocaleValues[0]);
    amPmMap.put("PM", amPmLocaleValues[1]);
    return amPmMap;
  }
}
