/*
 * Renders a start/end date-time range picker by filling the "picker/dateRangePicker.vm" template
 * and evaluating it into the given Writer. The constructors only store state. render works out
 * whether each checkbox starts checked and, in legacy mode, registers the legacy calendar script
 * and may hide the end fields. The longer constructor delegates to the shorter one and then sets
 * the interval, help text and instruction flags, which otherwise keep the values
 * BaseDatePickerRenderer gives them. render writes to _showEnd, _startChecked and _endChecked, so
 * once a legacy call sets _showEnd to false it stays false for later calls on the same instance.
 */
package blackboard.servlet.renderer.ngui.picker;

import blackboard.platform.intl.JsResource;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;
import blackboard.util.StringUtil;

import java.io.Writer;

public class DateRangePickerRenderer extends BaseDatePickerRenderer
{
  private final String _baseStartFieldName;
  private final String _baseEndFieldName;
  private final String _startDate;
  private final String _endDate;
  private final String _endTime;

  /**
   * Starts true and is only ever cleared by the legacy branch of render; nothing resets it.
   */
  private boolean _showEnd               = true;
  private boolean _suppressEndInstructions = false;
  private boolean _showStartCheckbox     = false;
  private boolean _showEndCheckbox       = false;

  private final String  _startCaption;
  private final String  _endCaption;
  private final String  _label;
  private boolean _uncheckStartCheckbox  = false;
  private boolean _uncheckEndCheckbox    = false;
  private boolean _startChecked          = false;
  private boolean _endChecked            = false;
  /**
   * Caller override: when true, render marks the end checkbox checked whatever the other end
   * conditions say.
   */
  private boolean _isEndChecked          = false;
  private boolean _initStartDate         = false;
  private boolean _initEndDate           = false;

  public DateRangePickerRenderer(boolean initStartDate, boolean initEndDate, String baseStartFieldName, String baseEndFieldName, boolean showDate, boolean showTime, boolean showStartCheckbox,
                                 boolean showEndCheckbox, String startDate, String endDate, String endTime, String startCaption, String endCaption, boolean uncheckStartCheckbox, boolean uncheckEndCheckbox,
                                 boolean isEndChecked, boolean isLegacy, String label)
  {
    _initStartDate = initStartDate;
    _initEndDate = initEndDate;
    _baseStartFieldName = baseStartFieldName;
    _baseEndFieldName = baseEndFieldName;
    _showDate = showDate;
    _showTime = showTime;
    _showStartCheckbox = showStartCheckbox;
    _showEndCheckbox = showEndCheckbox;
    _startDate = startDate;
    _endDate = endDate;
    _endTime = endTime;
    _startCaption = startCaption;
    _endCaption = endCaption;
    _uncheckStartCheckbox = uncheckStartCheckbox;
    _uncheckEndCheckbox = uncheckEndCheckbox;
    _isEndChecked = isEndChecked;
    _isLegacy = isLegacy;
    _label = label;
  }

  public DateRangePickerRenderer(boolean initStartDate, boolean initEndDate, String baseStartFieldName, String baseEndFieldName, boolean showDate, boolean showTime, boolean showStartCheckbox,
                                 boolean showEndCheckbox, String startDate, String endDate, String endTime, String startCaption, String endCaption, boolean uncheckStartCheckbox,
                                 boolean uncheckEndCheckbox, boolean isEndChecked, boolean suppressInstructions, boolean suppressEndInstructions, boolean isLegacy, int timeInterval, String helpText,
                                 String label)
  {
    // The shared fields are set first, then the four extra values; the shorter constructor leaves
    // these four untouched.
    this(initStartDate, initEndDate, baseStartFieldName, baseEndFieldName, showDate, showTime, showStartCheckbox,
            showEndCheckbox, startDate, endDate, endTime, startCaption, endCaption, uncheckStartCheckbox,
            uncheckEndCheckbox, isEndChecked, isLegacy, label);
    _timeInterval = timeInterval;
    _helpText = helpText;
    _suppressInstructions = suppressInstructions;
    _suppressEndInstructions = suppressEndInstructions;
  }

  @Override
  public void render(Writer w)
  {
    RendererTemplate tagTemplate = RendererTemplateFactory.getInstance().loadTemplate("picker/dateRangePicker.vm");

    tagTemplate.setParameter("isLegacy", _isLegacy);

    if (_isLegacy)
    {
      JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
      // With resource inclusion enabled, the script is queued through addJsFile and the template
      // gets an empty string. Otherwise the markup from JsResource.include is handed to the
      // template to write inline, so the script is emitted exactly one way.
      if (resourceIncludeUtil.isEnabled())
      {
        resourceIncludeUtil.addJsFile("/javascript/ngui/calendar-time-legacy.js");
        tagTemplate.setParameter("legacyJsFile", "");
      }
      else
        tagTemplate.setParameter("legacyJsFile", JsResource.include("/javascript/ngui/calendar-time-legacy.js"));

      // In legacy mode, the end date-time part is hidden when the end date and end time are both
      // empty.
      if (StringUtil.isEmpty(_endDate) && StringUtil.isEmpty(_endTime))
        _showEnd = false;
    }

    tagTemplate.setParameter("showEndDateTime", _showEnd);
    tagTemplate.setParameter("baseStartFieldName", _baseStartFieldName);
    tagTemplate.setParameter("baseEndFieldName", _baseEndFieldName);
    tagTemplate.setParameter("showStartCheckbox", _showStartCheckbox);
    tagTemplate.setParameter("showEndCheckbox", _showEndCheckbox);
    tagTemplate.setParameter("startCaption", _startCaption);
    tagTemplate.setParameter("endCaption", _endCaption);
    tagTemplate.setParameter("label", _label);
    tagTemplate.setParameter("showDate", _showDate);
    tagTemplate.setParameter("showTime", _showTime);
    // Start is checked only when all of these hold: initStartDate is true, at least one of date or
    // time is shown, startDate is non-empty and uncheckStartCheckbox is false. For example,
    // initStartDate=true, showDate=true, a non-empty startDate and uncheck=false gives checked;
    // the same inputs with showDate and showTime both false give unchecked.
    if ( ! _initStartDate || ((! _showDate) && (! _showTime)) || (! StringUtil.notEmpty(_startDate)) || _uncheckStartCheckbox )
    {
      _startChecked = false;
    }
    else
    {
      _startChecked = true;
    }
    // This is the same test as for start, except that _isEndChecked=true short-circuits it to
    // checked. An empty endDate or uncheckEndCheckbox=true then has no effect.
    if ( (! _isEndChecked) && ((! _initEndDate) || ((! _showDate) && (! _showTime)) || (! StringUtil.notEmpty(_endDate)) || _uncheckEndCheckbox ))
    {
      _endChecked = false;
    }
    else
    {
      _endChecked = true;
    }
    tagTemplate.setParameter("startChecked", _startChecked);
    tagTemplate.setParameter("endChecked", _endChecked);
    tagTemplate.setParameter("timeIntervalList", generateTimeIntervalList(_timeInterval));
    // When instructions are suppressed, the template gets an empty string instead of the help text
    // the base class builds from the date/time flags.
    tagTemplate.setParameter("inputHelpText", _suppressInstructions ?  "" : getInputHelpTextString(_showDate,_showTime));
    tagTemplate.setParameter("suppressEndInstructions", _suppressEndInstructions);
    tagTemplate.setParameter("suppressInstructions", _suppressInstructions);
    tagTemplate.setParameter("helpText", _helpText);

    tagTemplate.evaluate(w);
  }
}
