/*
 * JSP tag that renders a paired start and end date-time picker. Setters record each attribute and
 * whether a start or end value was given at all. init checks the range, hides the checkboxes on
 * required pickers, and derives a date string and a time string for each end, filling a missing
 * end from the other end or the current time with a 25-hour gap. doEndTag adds the scripts and one
 * onload snippet per visible field, then hands the values to DateRangePickerRenderer. endTag
 * restores every field to its default so the tag instance can be reused.
 */
package blackboard.servlet.tags.ngui.picker;

import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.ngui.picker.DateRangePickerRenderer;
import blackboard.servlet.util.DatePickerUtil;
import blackboard.util.StringUtil;

import java.util.Calendar;

import javax.servlet.jsp.JspException;

/**
 * Tag to generate JS for NGUI calender picker with the extra check box for items with no start and end dates.
 *
 */
public class DateRangePickerTag extends BaseDatePickerTag
{
  private Calendar _startDateTime;
  private Calendar _endDateTime;
  private boolean _showStartCheckbox = true;
  private boolean _showEndCheckbox = true;
  private String _startCaption = null;
  private String _endCaption = null;
  private boolean _uncheckCheckboxes = false;
  private boolean _uncheckStartCheckbox = false;
  private boolean _uncheckEndCheckbox = false;
  private boolean _suppressEndInstructions = false;

  /**
   * Set only when a non-null Calendar was given for that end; it is passed to the renderer as its
   * first two arguments.
   */
  private boolean _initStartDateTime = false;
  private boolean _initEndDateTime = false;
  /**
   * Set by the setters even when the Calendar is null. init clears it when an empty value is not
   * allowed, so that end is then derived as if never given.
   */
  private boolean _startDateTimeValueAttrProvided = false;
  private boolean _endDateTimeValueAttrProvided = false;

  /**
   * The date and time string of each end hold the same pickerDatetimeCalToStr output, or "" for an
   * end explicitly left empty.
   */
  private String _startDate;
  private String _startTime;
  private String _endDate;
  private String _endTime;



  /**
   * The time interval for the datepicker dropdown
   */
  private int _timeInterval = 30;

  /**
   * True only when the picker is not required and that end's checkbox is shown; it is computed in
   * init and passed to each picker snippet.
   */
  private boolean _startInputAllowEmpty = false;
  private boolean _endInputAllowEmpty = false;


  /**
   * Initialize the tag.
   * @throws JspException
   */
  @Override
  public void init() throws JspException
  {
    _startInputAllowEmpty = !_isRequired && _showStartCheckbox; // The checkbox can not be in an indeterminate state if the date is required
    _endInputAllowEmpty = !_isRequired && _showEndCheckbox;     // similar to above
    // A required range shows no checkboxes, so checkDateRange below always compares the two ends
    // for required pickers.
    _showStartCheckbox = _isRequired ? false : _showStartCheckbox;
    _showEndCheckbox = _isRequired ? false : _showEndCheckbox;

    try
    {
      checkDateRange();
    }
    catch (InvalidRangeException e)
    {
      // Clearing only the end keeps the start. The end still counts as provided, so the code below
      // either leaves it "" when empty is allowed, or clears the flag and derives it from the
      // start.
      _endDateTime = null;
      // ignore the end date that was given and keep the start date
      LogServiceFactory.getInstance().logError("Range error in parameters initalizing range picker, ignoring end date", e);
    }

    if (_startDateTimeValueAttrProvided)
    {
      if (_startDateTime != null)
      {
        checkFutureDate(_startDateTime);

        _initStartDateTime = true;
        _startDate = DatePickerUtil.pickerDatetimeCalToStr(_startDateTime);
        // The time picker is fed the same combined string as the date picker.
        _startTime = _startDate;

      }
      else if (_startInputAllowEmpty)
      {
        _startDate = "";
        _startTime = "";
      }
      else
      {
        // can not be indeterminate so this is the same as not provided
        _startDateTimeValueAttrProvided = false;
      }
    }

    if (_endDateTimeValueAttrProvided)
    {
      if (_endDateTime != null)
      {
        checkFutureDate(_endDateTime);

        _initEndDateTime = true;
        _endDate = DatePickerUtil.pickerDatetimeCalToStr(_endDateTime);
        _endTime = _endDate;

      }
      else if (_endInputAllowEmpty)
      {
        _endDate = "";
        _endTime = "";
      }
      else
      {
        // can not be indeterminate so this is the same as not provided
        _endDateTimeValueAttrProvided = false;
      }
    }

    // When the start is 10:00 and no end is given, the end becomes the start plus 90,000,000 ms,
    // which is 25 hours, giving 11:00 the next day.
    if (!_startDateTimeValueAttrProvided || !_endDateTimeValueAttrProvided)
    {
      //initialize values if either one is not provided
      Calendar cal = Calendar.getInstance();
      // distance kept between start and end: one day and one hour
      long oneDayOneHrInMilliSeconds = 90000000L;

      //start is provided
      //end is not provided
      if (_startDateTimeValueAttrProvided && !_endDateTimeValueAttrProvided)
      {
        // A start that was provided as an allowed empty value has no Calendar, so cal stays at the
        // current time and the derived end is now.
        if(_startDateTime != null)
        {
          cal.setTimeInMillis(_startDateTime.getTimeInMillis()+oneDayOneHrInMilliSeconds);
        }
        _endDate = DatePickerUtil.pickerDatetimeCalToStr(cal);
        _endTime = _endDate;
      }
      //end is provided
      //start is not provided
      else if (!_startDateTimeValueAttrProvided && _endDateTimeValueAttrProvided)
      {
        if(_endDateTime != null)
        {
          // Mirror of the case above: the start is set 25 hours before the end, or to now when the
          // end is an allowed empty value.
          cal.setTimeInMillis(_endDateTime.getTimeInMillis()-oneDayOneHrInMilliSeconds);
        }
        _startDate = DatePickerUtil.pickerDatetimeCalToStr(cal);
        _startTime = _startDate;
      }
      // nothing is provided
      else
      {
        // With neither end given, the start is now and the end is 25 hours later.
        _startDate = DatePickerUtil.pickerDatetimeCalToStr(cal);
        _startTime = _startDate;

        cal.setTimeInMillis(cal.getTimeInMillis()+oneDayOneHrInMilliSeconds);
        _endDate = DatePickerUtil.pickerDatetimeCalToStr(cal);
        _endTime = _endDate;

      }
    }

  }

  /**
   * Add the necessary JS and create the DatePickerRenderer to render the dateRangePicker.
   */
  @Override
  public int doEndTag()
  {
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    if (!resourceIncludeUtil.renderWidget())
    {
      return endTag();
    }

    // Captions fall back to the ng_tags bundle when unset or empty; since endTag nulls them, the
    // lookup repeats on each use.
    if (StringUtil.isEmpty(_startCaption))
    {
      _startCaption = BundleManagerFactory.getInstance().getBundle("ng_tags")
          .getString("dateRangePicker.date.display.after");
    }

    if (StringUtil.isEmpty(_endCaption))
    {
      _endCaption = BundleManagerFactory.getInstance().getBundle("ng_tags")
          .getString("dateRangePicker.date.display.before");
    }


    // add localized messages required by the picker
    addDatePickerMessages();

    resourceIncludeUtil.addJsFile("/javascript/scriptaculous/effects.js");
    resourceIncludeUtil.addJsFile("/javascript/ngui/calendar-time.js");

    //Add the calendar pickers
    if (_startDate != null && _showDate)
    {
      // The "start" and "end" prefixes together with the base field name tell the two date pickers
      // and two time pickers apart; display-only is always false here.
      addDatePickerOnLoadSnippet(resourceIncludeUtil, _startDate, "start", _baseFieldName, _startInputAllowEmpty, false);
    }

    if (_startTime != null && _showTime)
    {
      addTimePickerOnLoadSnippet(resourceIncludeUtil, _startTime, "start", _baseFieldName, _startInputAllowEmpty, false,"",null);
    }

    if (_endDate != null && _showDate)
    {
      addDatePickerOnLoadSnippet(resourceIncludeUtil, _endDate, "end", _baseFieldName, _endInputAllowEmpty, false);
    }

    if (_endTime != null && _showTime)
    {
      addTimePickerOnLoadSnippet(resourceIncludeUtil, _endTime, "end", _baseFieldName, _endInputAllowEmpty, false,"",null);
    }


    //Render the picker out
    DateRangePickerRenderer dateRangePickerRenderer = new DateRangePickerRenderer(_initStartDateTime,
        _initEndDateTime,
        _baseFieldName,
        _baseFieldName,
        _showDate,
        _showTime,
        _showStartCheckbox,
        _showEndCheckbox,
        _startDate,
        _endDate,
        _endTime,
        _startCaption,
        _endCaption,
        _uncheckCheckboxes|_uncheckStartCheckbox,
        _uncheckCheckboxes|_uncheckEndCheckbox,
        false,
        _suppressInstructions,
        _suppressEndInstructions,
        false,
        _timeInterval,
        _helpText,
        _label);
    // Each end is unchecked when either the shared uncheck flag or that end's own flag is set,
    // using a non-short-circuit OR of the booleans.
    dateRangePickerRenderer.render(pageContext.getOut());

    return endTag();
  }

  /**
   * Reset all instance variables.
   *
   * @return EVAL PAGE
   */
  @Override
  protected int endTag()
  {
    // Every field is reset to its declared default, so attributes from one use of the tag do not
    // leak into the next.
    _startDateTime = null;
    _endDateTime = null;
    _showStartCheckbox = true;
    _showEndCheckbox = true;
    _startCaption = null;
    _endCaption = null;
    _uncheckCheckboxes = false;
    _uncheckStartCheckbox = false;
    _uncheckEndCheckbox = false;
    _suppressEndInstructions = false;

    _initStartDateTime = false;
    _initEndDateTime = false;
    _startDateTimeValueAttrProvided = false;
    _endDateTimeValueAttrProvided = false;
    _startDate = null;
    _startTime = null;
    _endDate = null;
    _endTime = null;
    _timeInterval = 30;
    _startInputAllowEmpty = false;
    _endInputAllowEmpty = false;

    return super.endTag();
  }

  /**
   * A null argument still marks the start as provided, which init treats as an explicit empty
   * value when the start may be empty.
   */
  public void setStartDateTime(Calendar startDateTime)
  {
    _startDateTimeValueAttrProvided = true;
    _startDateTime = startDateTime;
  }

    /**
     * A null argument still marks the end as provided, with the same handling in init as for the
     * start.
     */
    public void setEndDateTime(Calendar endDateTime)
    {
      _endDateTimeValueAttrProvided = true;
      _endDateTime = endDateTime;
    }

  /**
   *
   *
   * @param uncheckCheckboxes true if both check boxes should be unchecked
   */
  public void setUncheckCheckboxes(boolean uncheckCheckboxes)
  {
    _uncheckCheckboxes = uncheckCheckboxes;
  }

  public void setShowStartCheckbox(boolean showStartCheckbox)
  {
    _showStartCheckbox = showStartCheckbox;
  }

  public void setShowEndCheckbox(boolean showEndCheckbox)
  {
    _showEndCheckbox = showEndCheckbox;
  }

  public void setStartCaption(String startCaption)
  {
    _startCaption = startCaption;
  }

  public void setEndCaption(String endCaption)
  {
    _endCaption = endCaption;
  }

  /**
   * Sets the time interval for the datepicker's dropdown
   * @param interval number of minutes
   */
  public void setTimeInterval(int interval)
  {
    _timeInterval = interval;
  }
  public boolean isUncheckStartCheckbox()
  {
    return _uncheckStartCheckbox;
  }

  public void setUncheckStartCheckbox(boolean uncheckStartCheckbox)
  {
    _uncheckStartCheckbox = uncheckStartCheckbox;
  }

  public boolean isUncheckEndCheckbox()
  {
    return _uncheckEndCheckbox;
  }

  public void setUncheckEndCheckbox(boolean uncheckEndCheckbox)
  {
    _uncheckEndCheckbox = uncheckEndCheckbox;
  }


  public void setSuppressEndInstructions(boolean suppressEndInstructions)
  {
    _suppressEndInstructions = suppressEndInstructions;
  }


  /**
   * Thrown only by checkDateRange and caught in init, where it causes the end date to be dropped.
   */
  private class InvalidRangeException extends Exception
  {
    InvalidRangeException()
    {
        super("the end time cannot be earlier than or equal to the start time.");
    }
  }

  /**
   * The check is skipped when either end shows a checkbox that will start unchecked. Otherwise,
   * with both Calendars set, an end equal to or before the start throws; for example, start and
   * end both at 09:00 fail, while a 09:00 start with a 09:01 end passes.
   */
  private void checkDateRange() throws InvalidRangeException
  {
    boolean doCheck = true;
    // The else-if means the end condition is only tested when the start one fails; either one
    // alone turns the check off.
    if (_showStartCheckbox && (_uncheckCheckboxes || _uncheckStartCheckbox))
    {
      doCheck = false;
    }

    else if (_showEndCheckbox && (_uncheckCheckboxes || _uncheckEndCheckbox))
    {
      doCheck = false;
    }

    if (doCheck)
    {
      if (_startDateTime != null && _endDateTime != null)
      {
          if (_endDateTime.getTimeInMillis() <= _startDateTime.getTimeInMillis())
          {
              throw new InvalidRangeException();
          }
      }
    }
  }


}
