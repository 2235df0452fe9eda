package blackboard.platform.blog;

import blackboard.persist.Id;
import blackboard.persist.impl.mapping.EnumValueMapping;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Locale;

/**
 * Week or month indexes used to group blog entries.
 */
@EnumValueMapping(values = {"W", "M"})
public enum BlogIndexType
{
  WEEK
  {
    public BlogIndexId getIndexId(Id blogId, Calendar date)
    {
      Calendar firstDay = (Calendar)date.clone();
      // Reading a field first makes the calendar recompute all fields before DAY_OF_WEEK is set.
      firstDay.get(Calendar.DAY_OF_WEEK); //do this to force calendar to get fully populated.
      firstDay.set(Calendar.DAY_OF_WEEK, firstDay.getFirstDayOfWeek());
      //a week spanning the new year belongs to the year its week number refers to
      int weekOfYear = firstDay.get(Calendar.WEEK_OF_YEAR);

      int year = firstDay.get(Calendar.YEAR);
      int month = firstDay.get(Calendar.MONTH);
      // Week 1 starting in December belongs to next year; week 53 starting in January belongs to
      // the previous one.
      if(month == Calendar.DECEMBER && weekOfYear == 1)
      {
        year++;
      }
      if(month == Calendar.JANUARY && weekOfYear == 53)
      {
        year--;
      }

      return new BlogIndexId(BlogIndexType.WEEK, blogId, year, weekOfYear);
    }

    public String getLocaleName(int year, int units)
    {
      Calendar firstDayOfWeek = Calendar.getInstance();
      firstDayOfWeek.clear();
      firstDayOfWeek.set(Calendar.YEAR, year);
      firstDayOfWeek.set(Calendar.WEEK_OF_YEAR, units);
      firstDayOfWeek.set(Calendar.DAY_OF_WEEK, firstDayOfWeek.getFirstDayOfWeek());

      BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
      String firstDay = locale.formatDate(firstDayOfWeek.getTime(), BbLocale.Date.MEDIUM);
      // TODO: Getting the last date of a week should adjust for the global first day.
      firstDayOfWeek.add(Calendar.DAY_OF_YEAR, 6);
      return firstDay + " - " + locale.formatDate(firstDayOfWeek.getTime(), BbLocale.Date.MEDIUM);
    }

    public String toString()
    {
      return "week";
    }

  },
  MONTH
  {
    public BlogIndexId getIndexId(Id blogId, Calendar date)
    {
      // Units is the zero-based Calendar month, so January is 0; getLocaleName indexes the month
      // names with the same value.
      return new BlogIndexId(BlogIndexType.MONTH, blogId, date.get(Calendar.YEAR),
          date.get(Calendar.MONTH));
    }

    public String getLocaleName(int year, int units)
    {
      Locale locale = LocaleManagerFactory.getInstance().getLocale().getLocaleObject();
      DateFormatSymbols dateSymbols = new DateFormatSymbols(locale);
      return dateSymbols.getMonths()[units] + " " + year;
    }

    public String toString()
    {
      return "month";
    }
  };

  /**
   * @param blogId
   * @param date The date of an entry in this month/week
   * @return the {@link BlogIndexId} for this index type and blog, that this date would contain.
   */
  abstract public BlogIndexId getIndexId(Id blogId, Calendar date);

  /**
   * @param year
   * @param units
   * @return the name of the index in the current locale.
   */
  abstract public String getLocaleName(int year, int units);
}
