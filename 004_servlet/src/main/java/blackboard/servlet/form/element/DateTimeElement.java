package blackboard.servlet.form.element;

import blackboard.platform.intl.LocaleManagerFactory;

import java.util.Date;

/**
 * A date and time field; the value is a {@link java.util.Calendar}.
 */
public class DateTimeElement extends CalendarElement
{
  @Override
  protected String format(Date date)
  {
    // Only the format changes; the edit and view rendering is inherited.
    return LocaleManagerFactory.getInstance().getLocale().formatDateTime(date);
  }
}
