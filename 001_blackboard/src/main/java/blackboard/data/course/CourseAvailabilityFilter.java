/*
 * Adds an optional date-window test for Course objects to the inherited availability check.
 * passesFilter first applies the inherited rule, then, only when date checking was requested, also
 * requires the course's start and end dates to surround the current time.
 */
package blackboard.data.course;

import blackboard.data.AvailabilityFilter;
import blackboard.platform.api.PublicAPI;

import java.util.Calendar;

/**
 * Filter on both availability and date based availability.
 *
 */
@PublicAPI	
public class CourseAvailabilityFilter extends AvailabilityFilter
{
  private boolean _checkDateRange = false;

  public CourseAvailabilityFilter(boolean targetAvailability,
    boolean checkDateRange)
  {
    super(targetAvailability);
    _checkDateRange = checkDateRange;
  }

  protected boolean passesFilter(Object obj)
  {
    boolean avail = super.passesFilter(obj);

    if (_checkDateRange && obj instanceof Course)
    {
      avail = avail && isInDateRange((Course) obj);
    }

    return avail;
  }

  private boolean isInDateRange(Course crs)
  {
    Calendar now = Calendar.getInstance();
    Calendar startDate = crs.getStartDate();
    Calendar endDate = crs.getEndDate();

    // A missing start or end date counts as an open bound. Comparisons are strict, so a date equal
    // to the current instant fails and falls through to false.
    if (startDate == null || endDate == null)
    {
      if (startDate == null && endDate == null)
      {
        return true;
      }

      if (startDate == null)
      {
        if (endDate.after(now))
        {
          return true;
        }
        else if (endDate.before(now))
        {
          return false;
        }
      }
      else if (startDate.before(now) && endDate == null)
      {
        return true;
      }
    }
    else if (startDate.before(now) && endDate.after(now))
      return true;

    return false;
  }
}
