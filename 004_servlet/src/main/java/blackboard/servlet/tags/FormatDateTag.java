package blackboard.servlet.tags;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag that accepts a date to output to the user. The date and time styles are
 * given as field names of {@link BbLocale.Date} or {@link BbLocale.Time}.
 */
public class FormatDateTag extends TagSupport
{
  /** The date to display */
  private Date _date;
  /** Include a display of the time of the date. */
  private boolean _showTime = false;
  /** Should show the date portion */
  private boolean _showDate = true;
  /** Type specifies how much date information to display. */
  private String _dateStyle;
  /** Type specifies how much time information to display. */
  private String _timeStyle;
  /** Name of a JSP variable to store result instead of printing it. */
  private String _var;

  /**
   * Restores field defaults after each use, since containers may reuse tag instances.
   */
  private void reset()
  {
    _date = null;
    _showTime = false;
    _showDate = true;
    _dateStyle = null;
    _timeStyle = null;
    _var = null;
  }

  /**
   * A Date object representing the date and time to display.
   * 
   * @param date
   *          The date or null
   */
  public void setDate(Date date)
  {
    if (null == date)
    {
      _date = null;
    }
    else
    {
      // The date is cloned so later changes to the caller's Date do not change what is shown.
      _date = (Date) date.clone();
    }
  }

  /**
   * A Calendar object representing the date and time to display.
   * 
   * @param cal
   *          The Calendar or null
   */
  public void setCalendar(Calendar cal)
  {
    _date = (cal == null) ? null : cal.getTime();
  }

  /**
   * Determines whether the time attached to the date should be displayed.
   * 
   * @param time
   *          true to show time
   */
  public void setShowTime(boolean time)
  {
    _showTime = time;
  }

  /**
   * Determines whether the date attached to the date should be displayed.
   * 
   * @param showDate
   *          true to show date
   */
  public void setShowDate(boolean showDate)
  {
    _showDate = showDate;
  }

  /**
   * Sets the name of the date style.
   * 
   * @param val
   *          the style name
   */
  public void setDateStyle(String val)
  {
    _dateStyle = val;
  }

  public void setTimeStyle(java.lang.String val)
  {
    _timeStyle = val;
  }

  /**
   * Returns the variable name.
   * 
   * @return the var
   */
  public String getVar()
  {
    return _var;
  }

  /**
   * Sets the name of a JSP variable to store formatted date instead of printing to body content.
   * 
   * @param var
   *          the var to set
   */
  public void setVar(String var)
  {
    this._var = var;
  }

  @Override
  public int doEndTag() throws JspException
  {
    try
    {
      if (_date != null)
      {        
        BbLocale locale = LocaleManagerFactory.getInstance().getLocale();

        // A null style name is passed as is; how it resolves depends on fromFieldName.
        BbLocale.Date dateStyle = (BbLocale.Date) BbLocale.Date.fromFieldName(_dateStyle,
            BbLocale.Date.class, true);

        BbLocale.Time timeStyle = (BbLocale.Time) BbLocale.Date.fromFieldName(_timeStyle,
            BbLocale.Time.class, true);
        
        // showTime with showDate gives date and time, showTime alone gives only the time, and
        // showDate is ignored when showTime is false.
        String formattedDate = _showTime ? (_showDate ? locale.formatDateTime(_date, dateStyle,
            timeStyle) : locale.formatTime(_date, timeStyle)) : locale.formatDate(_date, dateStyle);
        
        // With no var the result is printed; otherwise it is stored in page scope and nothing is
        // written.
        if (StringUtil.isEmpty(_var))
        {
          pageContext.getOut().print(formattedDate);
        }
        else
        {
          pageContext.setAttribute(_var, formattedDate);
        }
      }
    }
    catch (IOException err)
    {
      throw new JspException(err);
    }
    finally
    {
      // Runs even after a write failure, so state never leaks into the next use.
      reset();
    }

    return super.doEndTag();
  }
}
