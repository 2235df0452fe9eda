package blackboard.servlet.tags.ngui.picker;

import blackboard.platform.intl.JsResource;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.ngui.picker.DatePickerRenderer;
import blackboard.servlet.util.DatePickerUtil;
import blackboard.util.BundleUtil;
import blackboard.util.StringUtil;

import java.util.Calendar;

import javax.servlet.jsp.JspException;

/**
 * Tag to generate JS for NGUI calender picker.
 *
 */
public class DatePickerTag extends BaseDatePickerTag
{
  /**
   * Suffix appended to the base field name when no checkbox field id is given.
   */
  private static final String DATE_PICKER_DEFAULT_CHECKBOX_ID = "_checkbox";

  //////
  // Public Interface
  //////

  /**
   * Initialize the tag.
   * @throws JspException
   */
  @Override
  public void init() throws JspException
  {
    // A required picker may not start blank; allowEmpty decides whether a null dateTimeValue
    // becomes empty strings or the current time.
    boolean allowEmpty = !_isRequired;

    Calendar cal = Calendar.getInstance();
    // Only an explicit dateTimeValue attribute can leave the picker empty; without one the fields
    // always start at the current time.
    if (_dateTimeValueAttrProvided)
    {
      if (_dateTimeValue != null)
      {
        checkFutureDate(_dateTimeValue);
        // Date and time pickers are seeded with the same converted string; each picker takes its
        // own part from it.
        _dateValue = DatePickerUtil.pickerDatetimeCalToStr(_dateTimeValue);
        _timeValue = DatePickerUtil.pickerDatetimeCalToStr(_dateTimeValue);
      }
      else if (allowEmpty)
      {
        _dateValue = "";
        _timeValue = "";
      }
      else
      {
        // Required but given null: falls back to now rather than an empty field.
        _dateValue = DatePickerUtil.pickerDatetimeCalToStr(cal);
        _timeValue = DatePickerUtil.pickerDatetimeCalToStr(cal);
      }
    }
    else
    {
      _dateValue = DatePickerUtil.pickerDatetimeCalToStr(cal);
      _timeValue = DatePickerUtil.pickerDatetimeCalToStr(cal);
    }

    // Verify that defaultTimeOfDay is setup properly.
    if (!_showTime)
    {
      // Without a time picker there is no time to default, so both time defaults are cleared.
      _defaultTimeOfDay = null;
      _defaultTimeToEndOfDay = false;
    }
    // An explicit default time of day wins over defaulting to the end of the day; the two are
    // never both active.
    if (_defaultTimeOfDay != null)
    {
      _defaultTimeToEndOfDay = false;
    }

    // The checkbox id must be non-empty for the picker scripts; e.g. base name "due" gives
    // "due_checkbox".
    if (StringUtil.isEmpty(_checkBoxFieldId))
    {
        _checkBoxFieldId = (_baseFieldName + DATE_PICKER_DEFAULT_CHECKBOX_ID);
    }
  }

  /**
   * Add the necessary JS and create the DatePickerRenderer to render the datePicker.
   */
  @Override
  public int doEndTag()
  {
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    // When widgets are not rendered no scripts or markup are emitted, but fields are still reset
    // through endTag.
    if (!resourceIncludeUtil.renderWidget())
    {
      return endTag();
    }

    // include required JS
    resourceIncludeUtil.addJsFile("/javascript/scriptaculous/effects.js");
    resourceIncludeUtil.addJsFile("/javascript/ngui/calendar-time.js");

    // add localized messages required by the picker
    addDatePickerMessages();

    boolean allowEmpty = !_isRequired;
    if (_showDate)
    {
      addDatePickerOnLoadSnippet(resourceIncludeUtil, _dateValue, "", "", allowEmpty, _displayOnly, _checkBoxFieldId);
    }

    if (_showTime)
    {
      // A caller-supplied warning is kept; the bundle message is used only when none was given and
      // the warning is enabled.
      if (StringUtil.isEmpty(_midnightWarning) && _showMidnightWarning)
      {
        _midnightWarning = BundleUtil.getMessage("tags", "timePicker.midnight.warning");
      }

      if (StringUtil.notEmpty(_midnightWarning))
      {
        // The warning is embedded in generated script, so it is encoded for JavaScript first.
        _midnightWarning = JsResource.encode(_midnightWarning);
      }

      addTimePickerOnLoadSnippet(resourceIncludeUtil, _timeValue, "", "", allowEmpty, _displayOnly,
                                 _midnightWarning, _defaultTimeOfDay, _defaultTimeToEndOfDay, _checkBoxFieldId);
    }

    //Render the picker out
    DatePickerRenderer datePickerRenderer = new DatePickerRenderer(_baseFieldName,
                                                               _showDate,
                                                               _showTime,
                                                               _filterFutureYears,
                                                               _suppressInstructions,
                                                               false,
                                                               _timeInterval,
                                                               _helpText,
                                                               _displayOnly,
                                                               _label);
    datePickerRenderer.render(pageContext.getOut());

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
    // Tag instances may be reused by the container, so every attribute is returned to its default
    // before the next use.
    _dateTimeValue = null;
    _dateTimeValueAttrProvided = false;
    _dateValue = null;
    _timeValue = null;
    _timeInterval = 30;
    _midnightWarning = null;
    _showMidnightWarning = true;
    _defaultTimeOfDay = null;
    _defaultTimeToEndOfDay = false;
    _checkBoxFieldId = null;

    return super.endTag();
  }

  /**
   * Setter for dateTimeValue.
   *
   * @param dateTimeValue  sets the dateTimeValue
   */
  public void setDateTimeValue(Calendar dateTimeValue)
  {
    // Records that the attribute was set even when the value is null, which init treats
    // differently from not setting it.
    _dateTimeValueAttrProvided = true;
    _dateTimeValue = dateTimeValue;
  }

  /**
   * Sets the time interval for the datepicker's dropdown
   * @param interval number of minutes
   */
  public void setTimeInterval(int interval)
  {
    _timeInterval = interval;
  }

  /**
   * @param midnightWarning set a natural language warning message indicating how necessary it is that they change the time.
   */
  public void setMidnightWarning(String midnightWarning)
  {
    _midnightWarning = midnightWarning;
  }

  /**
   * @param showMidnightWarning true to display the midnight warning message, false otherwise
   */
  public void setShowMidnightWarning(boolean showMidnightWarning)
  {
    _showMidnightWarning = showMidnightWarning;
  }

  public boolean isShowMidnightWarning()
  {
    return _showMidnightWarning;
  }

  /**
   *
   *
   * @param defaultTimeOfDay  e.g. Set to midnight to default new date times to midnight.
   */
  public void setDefaultTimeOfDay(Calendar defaultTimeOfDay)
  {
    _defaultTimeOfDay = defaultTimeOfDay;
  }

  /**
   * @param checkBoxFieldId     An input field that is hidden if the "Set Date/Time?" checkbox is displayed and not checked.
   */
  public void setCheckBoxFieldId(String checkBoxFieldId)
  {
    _checkBoxFieldId = checkBoxFieldId;
  }

  /**
   * Ignored when time is not shown or a default time of day is set.
   *
   * @param defaultTimeToEndOfDay true to default new times to the end of the day
   */
  public void setDefaultTimeToEndOfDay(boolean defaultTimeToEndOfDay)
  {
    _defaultTimeToEndOfDay = defaultTimeToEndOfDay;
  }

  //////
  // Private Members
  //////
  private Calendar _dateTimeValue = null;
  private boolean _showMidnightWarning = true;
  private String _midnightWarning = null;
  private Calendar _defaultTimeOfDay = null;
  private String _checkBoxFieldId = null;
  private boolean _defaultTimeToEndOfDay = false;

  /**
   * True once a dateTimeValue attribute has been set on the tag
   */
  private boolean _dateTimeValueAttrProvided = false;

  /**
   * The _date used to set the _date picker
   */
  private String _dateValue = null;

  /**
   * The _time used to set the _time picker
   */
  private String _timeValue = null;

  /**
   * The _time interval for the datepicker dropdown
   */
  private int _timeInterval = 30;


}
