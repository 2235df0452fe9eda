package blackboard.servlet.data;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * The select options for one field (period) of a date picked in select lists: the period is a
 * {@link Calendar} field constant, and the calendar's own value is selected. Minutes are listed in
 * steps of the minute increment.
 */
public class DatePicker
{
  private int _period;
  private final Calendar _calendar;
  /** How many years each side of the current one the year list spans. */
  private int _dateDelta = 3;
  private int _minuteIncrement = 5;

  public DatePicker(int period, Calendar calendar)
  {
    _period = period;
    // The calendar is kept as given, not copied, so the caller's later changes change the selected
    // value.
    _calendar = calendar;
  }

  public int getPeriod()
  {
    return _period;
  }

  public void setPeriod(int period)
  {
    _period = period;
  }

  public void setDateDelta(int dateDelta)
  {
    _dateDelta = dateDelta;
  }

  public void setMinuteIncrement(int minuteIncrement)
  {
    _minuteIncrement = minuteIncrement;
  }

  /**
   * @return one option per value of the current period, the calendar's value selected
   */
  public List<LabelValueBean> getDateOptions()
  {
    // Only minutes use the increment, so with the default 5 every fifth minute is listed. Every
    // other period uses its own roll and ignores the increment.
    int roll = _period == Calendar.MINUTE ? _minuteIncrement : DateSelectionUtils.roll(_period);
    // The year span applies only when the period is YEAR.
    Iterator<LabelValueBean> options = DateSelectionUtils.htmlOptions(_calendar, _period, DateSelectionUtils.labelFormat(_period),
                                                                      DateSelectionUtils.valueFormat(_period), roll, _dateDelta);
    List<LabelValueBean> list = new ArrayList<LabelValueBean>();
    while (options.hasNext())
    {
      list.add(options.next());
    }
    return list;
  }
}
