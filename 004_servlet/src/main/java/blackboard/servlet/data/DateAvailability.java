package blackboard.servlet.data;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The select options for one field (period) of a date: the period is a {@link Calendar} field
 * constant (YEAR, MONTH, DATE, HOUR, MINUTE or AM_PM), and the date's own value is selected.
 */
public class DateAvailability
{
  private int _period;
  private final Date _date;
  /** How many years each side of the current one the year list spans. */
  private int _dateDelta = 3;

  /**
   * The date is only read in getDateOptions, so a null date fails there, not here.
   */
  public DateAvailability(int period, Date date)
  {
    _period = period;
    _date = date;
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

  /**
   * @return one option per value of the current period, the date's value selected
   */
  public List<LabelValueBean> getDateOptions()
  {
    // A new calendar in the default time zone and locale, set to the date. The date itself is not
    // changed.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(_date);
    // The step comes from the period. For YEAR the list spans _dateDelta years on each side: 2020
    // with the default 3 gives 2017 to 2023.
    Iterator<LabelValueBean> options = DateSelectionUtils.htmlOptions(calendar, _period, DateSelectionUtils.labelFormat(_period),
                                                                      DateSelectionUtils.valueFormat(_period),
                                                                      DateSelectionUtils.roll(_period), _dateDelta);
    List<LabelValueBean> list = new ArrayList<LabelValueBean>();
    // The iterator is drained into a list, which can be read more than once.
    while (options.hasNext())
    {
      list.add(options.next());
    }
    return list;
  }
}
