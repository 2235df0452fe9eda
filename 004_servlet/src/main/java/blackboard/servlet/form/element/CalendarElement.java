package blackboard.servlet.form.element;

import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.servlet.form.CalendarDataElement;
import blackboard.util.TextFormat;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.PageContext;

/**
 * A date field, with the radios choosing whether a date is used; the value is a {@link Calendar}.
 */
public class CalendarElement extends CalendarDataElement
{
  /** How many years before and after the current one the client side picker offers. */
  protected int _yearDelta;

  public void setYearDelta(int yearDelta)
  {
    _yearDelta = yearDelta;
  }

  public int getYearDelta()
  {
    return _yearDelta;
  }

  /**
   * Formats the date for the current locale; subclasses format the time, or both.
   */
  protected String format(Date date)
  {
    return LocaleManagerFactory.getInstance().getLocale().formatDate(date);
  }

  @Override
  public String getDisplayValue()
  {
    // The value must be a Calendar, or this throws ClassCastException; null shows as empty.
    return _value == null ? "" : format(((Calendar) _value).getTime());
  }

  @Override
  public void renderEdit(PageContext pageContext) throws Exception
  {
    renderStartEdit(pageContext);
    // The field is filled with the locale-formatted value, so the submitted text is in the
    // locale's format, not a fixed one.
    pageContext.getOut().write("<input type='text' name='" + _name + "' id='" + _name + "' value='"
                               + TextFormat.escape(getDisplayValue()) + "' data-year-delta='" + _yearDelta + "'/>");
    renderEndEdit(pageContext);
  }

  @Override
  public void renderView(PageContext pageContext) throws Exception
  {
    pageContext.getOut().write(getDisplayValue());
  }
}
