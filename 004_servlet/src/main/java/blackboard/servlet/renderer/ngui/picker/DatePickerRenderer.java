package blackboard.servlet.renderer.ngui.picker;

import blackboard.platform.intl.JsResource;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.renderer.external.RendererTemplate;
import blackboard.servlet.renderer.external.RendererTemplateFactory;

import java.io.Writer;

/**
 * Renders the date picker from the datePicker template.
 */
public class DatePickerRenderer extends BaseDatePickerRenderer
{
  private final String _baseFieldName;
  private final String _label;
  
  /**
   * Date Picker Constructor
   * 
   * @param baseFieldName       The name of the input field associated with
   *                            this date picker.
   * @param showDate            Whether the date portion is shown.
   * @param showTime            Whether the time drop-down is shown.
   * @param filterFutureYears
   * @param isLegacy            When true,
   *                            javascript/ngui/calendar-time-legacy.js
   *                            is included on render.
   * @param label
   */
  public DatePickerRenderer(String baseFieldName, boolean showDate, 
          boolean showTime, boolean filterFutureYears, boolean isLegacy, String label)
  {
    _baseFieldName = baseFieldName;
    _showDate = showDate;
    _showTime = showTime;
    _filterFutureYears = filterFutureYears;
    _isLegacy = isLegacy;
    _label = label;
  }
  
  /**
   * Date Picker Constructor
   * 
   * @param baseFieldName       The name of the input field associated with
   *                            this date picker.
   * @param showDate            Whether the date portion is shown.
   * @param showTime            Whether the time drop-down is shown.
   * @param filterFutureYears
   * @param suppressInstructions  When true, no input help text is rendered.
   * @param isLegacy            When true,
   *                            javascript/ngui/calendar-time-legacy.js
   *                            is included on render.
   * @param timeInterval        The time drop-down list frequency in minutes.
   * @param helpText
   * @param viewOnly
   * @param label
   */
  public DatePickerRenderer(String baseFieldName, boolean showDate, 
          boolean showTime, boolean filterFutureYears, boolean suppressInstructions,
          boolean isLegacy, int timeInterval, String helpText, boolean viewOnly, String label)
  {
    // Delegates to the basic constructor so shared fields are set once, then adds the extra
    // options.
    this(baseFieldName, showDate, showTime, filterFutureYears, isLegacy, label);
    _timeInterval = timeInterval;
    _helpText = helpText;
    _suppressInstructions = suppressInstructions;
    _viewOnly = viewOnly;
  }
  
  /**
   * This method is used to render a modern datepicker
   */
  @Override
  public void render(Writer w)
  {
    JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
    RendererTemplate tagTemplate = RendererTemplateFactory.getInstance()
            .loadTemplate("picker/datePicker.vm");
    
    tagTemplate.setParameter("baseFieldName", _baseFieldName);
    tagTemplate.setParameter("showDate", _showDate);
    tagTemplate.setParameter("showTime", _showTime);
    tagTemplate.setParameter("filterFutureYears", _filterFutureYears);
    tagTemplate.setParameter("isLegacy", _isLegacy);
    tagTemplate.setParameter("viewOnly", _viewOnly);
    
    // The legacy script is included only when isLegacy is true. If resource collection is enabled,
    // the file is registered with the page, and the inline include is set empty to avoid loading
    // the script twice.
    if (_isLegacy)
    {
      if(resourceIncludeUtil.isEnabled()) 
      {
        resourceIncludeUtil.addJsFile("/javascript/ngui/calendar-time-legacy.js");
        tagTemplate.setParameter("legacyJsFile", "");
      }
      else 
      {
        tagTemplate.setParameter("legacyJsFile", JsResource.include("/javascript/ngui/calendar-time-legacy.js"));
      }
    }
    
    // The time list is rebuilt on every render from the current locale bundles and the configured
    // interval.
    tagTemplate.setParameter("timeIntervalList", generateTimeIntervalList(_timeInterval));
    // suppressInstructions blanks only the generated input help text. The explicit helpText is
    // still passed.
    tagTemplate.setParameter("inputHelpText", _suppressInstructions? "" : getInputHelpTextString(_showDate, _showTime));
    tagTemplate.setParameter("helpText", _helpText);
    tagTemplate.setParameter("label", _label);
    
    tagTemplate.evaluate(w);
  }
  
}
