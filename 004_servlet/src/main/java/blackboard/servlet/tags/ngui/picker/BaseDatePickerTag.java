/*
 * Abstract base for JSP date and time picker tags that writes no markup itself; it prepares state
 * and queues client-side script. doStartTag returns SKIP_BODY when widgets are not being rendered.
 * Otherwise it runs the inherited parent-tag check, defaults the base field name, rejects a picker
 * that hides both date and time, and records the server's current time-zone offset, then hands
 * over to the subclass's init(). Subclasses then call addDatePickerMessages to queue localized
 * strings and the on-load snippet builders to queue calendar.DatePicker or calendar.TimePicker
 * constructor calls, which read the shared fields. endTag restores attribute defaults so the
 * handler instance can be reused.
 */
package blackboard.servlet.tags.ngui.picker;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.tags.ngui.datacollection.fields.BaseFormElementTag;
import blackboard.servlet.util.DatePickerUtil;
import blackboard.util.StringUtil;

import java.util.Calendar;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * Base tag for date picker.
 * 
 */
public abstract class BaseDatePickerTag extends BaseFormElementTag
{
  /**
   * Serialization id for this abstract class.
   */
  private static final long serialVersionUID = -7252968272236611627L;
  public static final int DEFAULT_TIME_INTERVAL = 30;
  /**
   * SimpleDateFormat-style pattern: four-digit year, month, day, then hours on the 24-hour clock,
   * minutes and seconds.
   */
  public static final String INTERNAL_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
  public static final String INTERNAL_TIME_DELIMITER = ":";
  /**
   * Sent to the page by addDatePickerMessages as the literal value of
   * "datepicker_checkbox_checked_value", not looked up in a bundle.
   */
  public static final String CHECKBOX_CHECKED_VALUE = "1";

  /**
   * Fallback that doStartTag assigns when no base field name was set or the value is empty.
   */
  protected static final String DATE_PICKER_DEFAULT_BASE_FIELD_NAME = "bbDateTimePicker";
  /**
   * Range-picker counterpart; doStartTag itself only ever falls back to the single-picker default.
   */
  protected static final String DATE_RANGE_PICKER_DEFAULT_BASE_FIELD_NAME = "bbDateTimeRangePicker";

  /**
   * Passed as the first argument to both JS picker constructors.
   */
  protected String _baseFieldName;
  /**
   * Defaults to visible; doStartTag refuses a tag where this and _showTime are both false.
   */
  protected boolean _showDate = true;
  protected boolean _showTime = false;
  /**
   * When true, checkFutureDate rejects future initial values; the flag is also passed to both JS
   * pickers as the string 'true' or 'false'.
   */
  protected boolean _filterFutureYears = false;
  protected boolean _suppressInstructions = false;
  protected String _label;
  /**
   * Concatenated into the script without quotes, so it must be a valid JS expression; an unset
   * value prints as the literal null.
   */
  protected String _externalValidateJsCallback;
  /**
   * Milliseconds east of UTC, recomputed on every doStartTag and passed unquoted to the JS
   * pickers.
   */
  protected long _timeZoneOffset;


  /**
   * Reset attribute values.
   */
  @Override
  protected int endTag()
  {
    // Attributes are cleared so that a pooled handler does not carry values from an earlier use
    // into the next tag; _timeZoneOffset is recomputed at start instead.
    _baseFieldName = null;
    _showDate = true;
    _showTime = false;
    _filterFutureYears = false;
    _suppressInstructions = false;
    _externalValidateJsCallback = null;
    _label = null;
    // The superclass performs its own reset and supplies the return code.
    return super.endTag();
  }

  /**
   * Sub class implements this method to get specific fields and values
   * initialized.
   * 
   * @throws JspException
   */
  public abstract void init() throws JspException;

  /**
   * Order matters: defaults and validation happen before init(), so subclasses can rely on a
   * non-empty base field name and at least one visible part.
   */
  @Override
  public int doStartTag() throws JspException
  {
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    // When widgets are not rendered, init() never runs and no script or messages are queued.
    if (!resourceIncludeUtil.renderWidget())
    {
      // do not print content
      return SKIP_BODY;
    }

    checkParentTag(this);

    // Covers both null and "".
    if (StringUtil.isEmpty(_baseFieldName))
    {
      _baseFieldName = DATE_PICKER_DEFAULT_BASE_FIELD_NAME;
    }

    // Example: showDate=false with showTime=false throws here, before init() is reached.
    if (!_showDate && !_showTime)
    {
      throw new JspException(this.getClass().getName()
          + " tag: show Date and show Time fields can't be invisible at same time");
    }

    Calendar instance = Calendar.getInstance();
    // The offset is taken at the current instant, so daylight saving is included; a zone at UTC-5
    // yields -18000000.
    _timeZoneOffset = instance.getTimeZone().getOffset(instance.getTimeInMillis());

    // sub class impl
    init();

    // Buffers the body so the subclass can process it at end of tag.
    return BodyTag.EVAL_BODY_BUFFERED;
  }

  /**
   * Set base field name for the existing picker
   * 
   * @param baseFieldName
   */
  public void setBaseFieldName(String baseFieldName)
  {
    // Null or empty values are replaced by the default in doStartTag.
    this._baseFieldName = baseFieldName;
  }

  /**
   * Set whether display date in the picker, default is true
   * 
   * @param showDate
   */
  public void setShowDate(boolean showDate)
  {
    this._showDate = showDate;
  }

  /**
   * Set whether display time in the picker, default is false
   * 
   * @param showTime
   */
  public void setShowTime(boolean showTime)
  {
    // Turning off both date and time makes doStartTag throw.
    this._showTime = showTime;
  }

  /**
   * Set whether we filter future years, default is false.
   * 
   * @param filterFutureYears
   */
  public void setFilterFutureYears(boolean filterFutureYears)
  {
    // Also makes checkFutureDate throw for initial values later than now.
    this._filterFutureYears = filterFutureYears;
  }

  public boolean getSuppressInstructions()
  {
    return _suppressInstructions;
  }

  /**
   * Set whether we suppress the instructions, default is false.
   * 
   * @param suppress
   */
  public void setSuppressInstructions(boolean suppress)
  {
    this._suppressInstructions = suppress;
  }




  /**
   * Set the external JS validation callback
   * 
   * @param externalValidateJsCallback
   */
  public void setExternalValidateJsCallback(String externalValidateJsCallback)
  {
    // Used verbatim as a JS expression, for example a function name; it is not quoted or encoded.
    this._externalValidateJsCallback = externalValidateJsCallback;
  }

  /**
   * Set the label of controller
   * 
   * @param label
   */
  public void setLabel(String label)
  {
    this._label = label;
  }

  /**
   * Queues every localized string the picker scripts read, from three bundles plus one constant;
   * subclasses call it when they need the messages on the page.
   */
  protected void addDatePickerMessages()
  {
    // This is the same thread-bound instance used in doStartTag, so messages join that request's
    // page output.
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();

    // The three bundle names must match the groups expected by the helpers below: LocaleSettings,
    // tags and js_calendar.
    BbResourceBundle localeBundle = BundleManagerFactory.getInstance().getBundle("LocaleSettings");
    BbResourceBundle tagBundle = BundleManagerFactory.getInstance().getBundle("tags");
    BbResourceBundle jsCalendarBundle = BundleManagerFactory.getInstance().getBundle("js_calendar");

    setDatePickerLocaleBundleMessages(localeBundle, resourceIncludeUtil);
    setDatePickerTagBundleMessages(tagBundle, resourceIncludeUtil);
    setDatePickerJSCalendarBundleMessages(jsCalendarBundle, resourceIncludeUtil);
    // The checkbox value is a fixed constant rather than a translated string.
    resourceIncludeUtil.addJsBundleMessage("datepicker_checkbox_checked_value", CHECKBOX_CHECKED_VALUE);
  }

  /**
   * Add Javascript bundle messages to print on page so they can be used by
   * the date picker script
   */
  private void setDatePickerLocaleBundleMessages(BbResourceBundle localeBundle, JspResourceIncludeUtil resourceIncludeUtil)
  {
    // Bundle: LocaleSettings
    resourceIncludeUtil.addJsBundleMessage(localeBundle, "LOCALE_SETTINGS.TIME_ORDER.00519");
    // Each key is copied to the page with its value from the LocaleSettings bundle; the keys are
    // used exactly as written.
    resourceIncludeUtil.addJsBundleMessage(localeBundle, "LOCALE_SETTINGS.FIRST_DAY_OF_WEEK.03207");
    resourceIncludeUtil.addJsBundleMessage(localeBundle, "LOCALE_SETTINGS.DAY_FULL.020987");
    resourceIncludeUtil.addJsBundleMessage(localeBundle, "LOCALE_SETTINGS.DAY_SHORT.02097");
    resourceIncludeUtil.addJsBundleMessage(localeBundle, "LOCALE_SETTINGS.MONTH_SHORT.00520");
    resourceIncludeUtil.addJsBundleMessage(localeBundle, "LOCALE_SETTINGS.MONTH_FULL.02100");
    resourceIncludeUtil.addJsBundleMessage(localeBundle, "LOCALE_SETTINGS.DAYS.00521");
    resourceIncludeUtil.addJsBundleMessage(localeBundle, "LOCALE_SETTINGS.AM_PM.00522");
    resourceIncludeUtil.addJsBundleMessage(localeBundle, "LOCALE_SETTINGS.24HR_SUPPORT.03208");
    resourceIncludeUtil.addJsBundleMessage(localeBundle, "LOCALE_SETTINGS.internal_date_format");
  }

  /**
   * Add Javascript bundle messages for JS Calendar bundle to print on page so
   * they can be used by the calendar script
   */
  private void setDatePickerJSCalendarBundleMessages(BbResourceBundle jsCalendarBundle, JspResourceIncludeUtil resourceIncludeUtil)
  {
    // Bundle: js_calendar
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "picker.alt.previous_month");
    // Alternative texts for the month and year navigation controls.
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "picker.alt.next_month");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "picker.alt.previous_year");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "picker.alt.next_year");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "time.am");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "time.pm");
    // Twelve long month names, January to December.
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.long.jan");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.long.feb");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.long.mar");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.long.apr");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.long.may");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.long.jun");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.long.jul");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.long.aug");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.long.sep");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.long.oct");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.long.nov");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.long.dec");
    // Twelve short month names, in the same order.
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.short.jan");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.short.feb");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.short.mar");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.short.apr");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.short.may");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.short.jun");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.short.jul");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.short.aug");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.short.sep");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.short.oct");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.short.nov");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "month.short.dec");
    // Seven long day names, starting from Sunday.
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "day.long.sun");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "day.long.mon");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "day.long.tue");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "day.long.wed");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "day.long.thu");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "day.long.fri");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "day.long.sat");
    // Seven short day names, starting from Sunday.
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "day.short.sun");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "day.short.mon");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "day.short.tue");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "day.short.wed");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "day.short.thu");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "day.short.fri");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "day.short.sat");
    // Display format patterns used by the calendar script.
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "format.full");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "format.full_abr");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "format.month_year");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "format.month_date_year");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "format.day_month_year");
    resourceIncludeUtil.addJsBundleMessage(jsCalendarBundle, "format.year");
  }

  /**
   * Add Javascript bundle messages for tags bundle to print on page so they can
   * be used by the date picker script
   */
  private void setDatePickerTagBundleMessages(BbResourceBundle tagBundle, JspResourceIncludeUtil resourceIncludeUtil)
  {
    // Bundle: tags
    resourceIncludeUtil.addJsBundleMessage(tagBundle, "datePicker.close");
    // Date validation messages; the timePicker keys that follow mirror them for time input.
    resourceIncludeUtil.addJsBundleMessage(tagBundle, "datePicker.date.select");
    resourceIncludeUtil.addJsBundleMessage(tagBundle, "datePicker.date.daysOfWeek");
    resourceIncludeUtil.addJsBundleMessage(tagBundle, "datePicker.validation.invalid.futureYear");
    resourceIncludeUtil.addJsBundleMessage(tagBundle, "datePicker.validation.invalid.date");
    resourceIncludeUtil.addJsBundleMessage(tagBundle, "datePicker.validation.invalid.range_past");
    resourceIncludeUtil.addJsBundleMessage(tagBundle, "datePicker.validation.invalid.range_equal");
    resourceIncludeUtil.addJsBundleMessage(tagBundle, "timePicker.validation.invalid.futureYear");
    resourceIncludeUtil.addJsBundleMessage(tagBundle, "timePicker.validation.invalid.time");
    resourceIncludeUtil.addJsBundleMessage(tagBundle, "timePicker.validation.invalid.range_past");
    resourceIncludeUtil.addJsBundleMessage(tagBundle, "timePicker.validation.invalid.range_equal");

  }

  /**
   * Get today's date message which will be used in date picker template.
   * 
   * @returns String
   */
  private String getTodaysDateMsg()
  {
    // "Today" is captured when the snippet is built, so it reflects the server clock at render
    // time.
    final Calendar today = Calendar.getInstance();
    final BbLocale currentLocale = LocaleManagerFactory.getInstance().getLocale();
    final BbResourceBundle tagBundle = BundleManagerFactory.getInstance().getBundle("tags");

    // Today's date is formatted in the user's locale with the FULL style and substituted into the
    // "datePicker.today" message.
    return tagBundle.getString("datePicker.today", currentLocale.formatDate(today.getTime(), BbLocale.Date.FULL));
  }

  /**
   * Date passed in could not be a future date when filterFutureYears is true
   * 
   * @param cal
   * @throws JspException
   */
  protected void checkFutureDate(Calendar cal) throws JspException
  {
    // Compares against the current instant. An equal or earlier time passes, a time one second
    // ahead throws, and with the filter off nothing is ever rejected.
    if (_filterFutureYears && (cal.getTimeInMillis() > Calendar.getInstance().getTimeInMillis()))
    {
      throw new JspException(this.getClass().getName()
          + " tag: picker cannot be initialized to future date time if filter future years attribute is set to true.");
    }
  }

  /**
   * Convenience overload with no checkbox; the JS then receives the string 'null', because the
   * null is concatenated inside quotes.
   */
  protected void addDatePickerOnLoadSnippet(JspResourceIncludeUtil resourceIncludeUtil, String dateValue, String type,
      String basePairElement, boolean allowEmpty, boolean viewOnly)
  {
    addDatePickerOnLoadSnippet(resourceIncludeUtil, dateValue, type, basePairElement, allowEmpty, viewOnly, null);
  }

  /**
   * Arguments are positional and must match the JS constructor in this order: base name, date
   * value, type, paired element, allowEmpty, filter flag, today message, viewOnly, callback,
   * offset, checkbox id. Only the today message is JS-encoded.
   */
  protected void addDatePickerOnLoadSnippet(JspResourceIncludeUtil resourceIncludeUtil, String dateValue, String type,
      String basePairElement, boolean allowEmpty, boolean viewOnly, String checkBoxId)
  {
    // The booleans are quoted in the script, so the JS side receives the strings "true" or "false"
    // rather than boolean values.
    String allowEmptyStr = Boolean.toString(allowEmpty);
    String filterFutureYearStr = Boolean.toString(_filterFutureYears);
    String viewOnlyStr = Boolean.toString(viewOnly);

    // Initialize the date picker on page load.
    resourceIncludeUtil.addOnLoadJsSnippet("new calendar.DatePicker('" + _baseFieldName + "','" + dateValue + "','" + type + "','" + 
    basePairElement + "','" + allowEmptyStr + "','" + filterFutureYearStr + "','" + JsResource.encode(getTodaysDateMsg()) + "','" + viewOnlyStr + "',"
        + _externalValidateJsCallback + "," + _timeZoneOffset + ",'" + checkBoxId + "'); ");
  }

  /**
   * Convenience overload: no end-of-day default and no checkbox id.
   */
  protected void addTimePickerOnLoadSnippet(JspResourceIncludeUtil resourceIncludeUtil, String timeValue, String type,
      String basePairElement, boolean allowEmpty, boolean viewOnly, String midnightWarning, Calendar defaultTimeOfDay)
  {
    addTimePickerOnLoadSnippet(resourceIncludeUtil, timeValue, type, basePairElement, allowEmpty, viewOnly,
        midnightWarning, defaultTimeOfDay, false, null);
  }

  /**
   * Same positional contract as the date snippet, but it adds the midnight warning and the default
   * time of day; no today message is included.
   */
  protected void addTimePickerOnLoadSnippet(JspResourceIncludeUtil resourceIncludeUtil, String timeValue, String type,
      String basePairElement, boolean allowEmpty, boolean viewOnly, String midnightWarning, Calendar defaultTimeOfDay, boolean defaultTimeToEndOfDay,
      String checkBoxId)
  {
    String allowEmptyStr = Boolean.toString(allowEmpty);
    String filterFutureYearStr = Boolean.toString(_filterFutureYears);
    String viewOnlyStr = Boolean.toString(viewOnly);
    // A missing warning becomes '' instead of the string 'null' in the script.
    if (null == midnightWarning)
    {
      midnightWarning = "";
    }
    // An explicit defaultTimeOfDay always wins; the end-of-day default applies only when none was
    // given.
    if (defaultTimeToEndOfDay && defaultTimeOfDay == null)
    {
      Calendar endOfDayCalendar = Calendar.getInstance();
      // HOUR=11 together with AM_PM=1 (PM) gives 23:59 today; seconds and milliseconds keep their
      // current values.
      endOfDayCalendar.set(Calendar.HOUR, 11);
      endOfDayCalendar.set(Calendar.MINUTE, 59);
      endOfDayCalendar.set(Calendar.AM_PM, 1); //PM
      defaultTimeOfDay = endOfDayCalendar;
    }

    // Converted with the shared picker datetime formatter before being quoted into the script.
    String defaultTimeOfDayStr = DatePickerUtil.pickerDatetimeCalToStr(defaultTimeOfDay);

    // Initialize the time picker on page load.
    resourceIncludeUtil.addOnLoadJsSnippet("new calendar.TimePicker('" + _baseFieldName + "','" + timeValue + "','" + type + "','" + basePairElement + "','" 
           + allowEmptyStr + "','" + filterFutureYearStr + "','" + viewOnlyStr + "','" + midnightWarning + "'," + _externalValidateJsCallback + "," + _timeZoneOffset + ",'"
           + defaultTimeOfDayStr + "','" +  checkBoxId + "'); ");
  }
}
