package blackboard.servlet.form.element;

import blackboard.platform.intl.LocaleManagerFactory;

import java.util.Date;

/**
 * A time of day field; the value is a {@link java.util.Calendar}.
 */
public class TimeElement extends CalendarElement
{
  @Override
  protected String format(Date date)
  {
    // Shows only the time of day, in the locale manager's current locale.
    return LocaleManagerFactory.getInstance().getLocale().formatTime(date);
  }
}
