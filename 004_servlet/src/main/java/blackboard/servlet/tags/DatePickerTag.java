package blackboard.servlet.tags;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.DatePicker;
import blackboard.servlet.data.LabelValueBean;
import blackboard.servlet.renderer.ngui.picker.DateRangePickerRenderer;

import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Accepts start and end dates and outputs html and javascript for a date range picker.
 */
@Deprecated
public class DatePickerTag extends TagSupport
{
	/**
	 * Bumping this value makes instances serialized under the old value fail to deserialize; the
	 * transient date picker is rebuilt in init() rather than serialized.
	 */
	private static final long serialVersionUID = 1593963522119394876L;
	public static final String   DATE_PICKER_TAG_ATTRIBUTE   = "datePickerTag";
	public static final String   DATE_PICKER_ATTRIBUTE  = "datePicker";
	public static final String   DATE_PICKER_INDEX_ATTRIBUTE      = "datePickerIndex";
	/**
	 * Default for _dateDelta; a delta of zero is never passed to the picker, so the picker keeps
	 * its own default.
	 */
	private static final int     DATE_DELTA                 = 3;
	private static final String  TAG_NAME            = "DatePickerTag";

  // default to the server date
  private final Calendar _today = Calendar.getInstance();

  private Calendar     _startDate = null;
  private Calendar _endDate   = null;
  private Integer      _datePickerIndex    = null;
  // true when _datePickerIndex was taken from the request counter rather than set explicitly
  private boolean      _indexGenerated     = false;
  private String       _formName = "forms[0]";

  // do not check if it is past 'due'.
  private boolean      _checkPastDue = false;

  // do not filter future years.
  private boolean      _filterFutureYears = false;

  // empty start caption by default.
  private String  _startCaption = null;

  // empty end caption by default.
  private String  _endCaption = null;

  // end checkbox unchecked by default.
  private boolean _isEndChecked  = false;

  // default to not show time.
  private boolean _isShowTime  = false;

  // default to showing date.
  private boolean _bHideDate = false;

  // Five minutes is the default increment value for time fields
  @Deprecated
  private Integer _minuteIncrement = 5;

  // event source ids.
  // default start date field.
  private String _startDateField = "start_date";

  // default end date field.
  private String _endDateField = "end_date";

  // date picker holding the option lists; replaced in init()
  private transient DatePicker _dav = new DatePicker(Calendar.MONTH, Calendar.getInstance());

  /**
   * Fixed at month; init() passes Calendar.MONTH directly instead of this field.
   */
  private final int            _period                      = Calendar.MONTH;

  /**
   * Zero means "leave the picker's default alone", not "show no years around the current one".
   */
  private int                  _dateDelta                   = DatePickerTag.DATE_DELTA;

  /**
   * Sets the name of the form the date picker belongs to.
   * @param formName - form id, defaults to 'forms[0]'.
   */
  public void setFormName(String formName){ _formName = formName; }

  /**
   * See the comment for setFormName().
   * @return the form name
   */
  public String getFormName() { return _formName; }

  /**
   * Optional parameter for checking the start date against the due date.
   * @return boolean
   */
  public boolean getCheckPastDue(){ return _checkPastDue; }

  /**
   * Optional parameter for checking the start date against the due date.
   * @param val boolean
   */
  public void setCheckPastDue(boolean val){ _checkPastDue = val; }

  /**
   * Optional parameter, if true will filter future years.
   * @return boolean
   */
  public boolean getFilterFutureYears(){ return _filterFutureYears; }

  /**
   * Optional parameter, if true will filter future years.
   * @param val boolean
   */
  public void setFilterFutureYears(boolean val){ _filterFutureYears = val; }

  /**
   * How many date values to show above/below current year
   *
   * @param delta
   */
  public void setDateDelta(final int delta) {
    // Stored only; takes effect on the next init(), and setFilterFutureYears(true) overrides any
    // value set here.
    _dateDelta = delta;
  }

  /**
   * Get the date delta
   */
  public int getDateDelta() {
    return _dateDelta;
  }

  /**
   * Hide start/end date field
   * @param val the _bHideDate to set
   */
  public void setHideDate(boolean val) {
    this._bHideDate = val;
  }

  /**
   * @return the _bHideDate
   */
  public boolean getIsHideDate() {
    return _bHideDate;
  }

  /**
   * @return the _isShowTime
   */
  public boolean getIsShowTime() {
    return _isShowTime;
  }

  /**
   * @param val the _isShowTime to set
   */
  public void setIsShowTime(boolean val) {
    _isShowTime = val;
  }

  /**
   * Optional: This is the localized String for the label that will appear next
   * to the start date field.
   * @param startCaption
   */
  public void setStartCaption(String startCaption)
  {
    _startCaption = startCaption;
  }

  /**
   * Accessor method for start caption.
   * @return the caption
   */
  public String getStartCaption()
  {
    return _startCaption;
  }

  /**
   * Optional: This is the localized String for the label that will appear next
   * to the end date field.
   * @param endCaption
   */
  public void setEndCaption(String endCaption)
  {
    _endCaption = endCaption;
  }

  /**
   * Accessor method for the caption text.
   * @return the end caption
   */
  public String getEndCaption()
  {
    return _endCaption;
  }

  /**
   * @param val the startDateField to set
   */
  public void setStartDateField(String val)
  {
    this._startDateField = val;
  }

  /**
   * @return the startDateField
   */
  public String getStartDateField()
  {
    return this._startDateField;
  }

  /**
   * @param val the endDateField to set
   */
  public void setEndDateField(String val)
  {
    this._endDateField = val;
  }

  /**
   * @return the endDateField
   */
  public String getEndDateField()
  {
    return this._endDateField;
  }

  /**
   * @param val the isEndChecked to set
   */
  public void setIsEndChecked(boolean val)
  {
    this._isEndChecked = val;
  }

  /**
   * @return the isEndChecked
   */
  public boolean getIsEndChecked()
  {
    return this._isEndChecked;
  }

  /**
   * Accessor method for date picker index.
   * @return the date picker index
   */
  public Integer getDatePickerIndex()
  {
    return _datePickerIndex;
  }

  /**
   * Sets the datePickerIndex.
   *
   * @param val
   *          The datePickerIndex to set.
   */
  public void setDatePickerIndex(Integer val)
  {
    _datePickerIndex = val;
  }

  /**
   * Setter method for start date.
   * @param startDate
   */
  public void setStartDate(Calendar startDate)
  {
    _startDate = startDate;
  }

  /**
   * Accessor method for start date.
   * @return start date calendar
   */
  public Calendar getStartDate()
  {
    return _startDate;
  }

  /**
   * Setter method for end date.
   * @param endDate
   */
  public void setEndDate(Calendar endDate)
  {
    _endDate = endDate;
  }

  /**
   * Accessor method for end date.
   * @return end date calendar
   */
  public Calendar getEndDate()
  {
    return _endDate;
  }

  /**
   * Accessor method for minute increment.
   * @return the minute increment
   */
  public Integer getMinuteIncrement()
  {
    return _minuteIncrement;
  }

  /**
   * Sets the minute increment.
   * @param minuteIncrement
   */
  public void setMinuteIncrement(Integer minuteIncrement)
  {
    this._minuteIncrement = minuteIncrement;
  }

  /**
   * Converts the date picker's option objects into xhtml option tags.
   * @param dav - the date picker.
   * @return xhtml option tags.
   */
  public String toXhtml(DatePicker dav){
     // Side effect: the given picker replaces the tag's own, so later calls and the request
     // attribute set in doStartTag may refer to different objects.
     this._dav = dav;

     StringBuilder html = new StringBuilder();
     Iterator<LabelValueBean> itr = _dav.getDateOptions().iterator();

     while(itr.hasNext()){
       // create date bean.
       LabelValueBean dateBean = itr.next();

       // construct the option tag.
       html.append("<option value = \"");
       // Value and label are written unescaped, so they must already be valid in an HTML attribute
       // and element body.
       html.append(dateBean.getValue());
       html.append("\"");

       // check for is selected.
       if(dateBean.getIsSelected()){
         html.append(" selected = \"selected\"");
       }
       html.append(">");
       html.append(dateBean.getLabel());
       html.append("</option>");
       html.append("\n");

     }

     // return the xhtml replacement.
     return html.toString();
  }

  /**
   * Creates the html fragments for a select tag filled with option tags.
   * @param period "M" for month, "D" for day or "Y" for year.
   * @param dav the date picker, contains a list of options.
   * @param restrictStartDateField prefix for the select name and the normalize function.
   * @return the select html, empty for an unknown period
   */

  public String selectHtmlToString(String period, DatePicker dav, String restrictStartDateField){

    // The bundle lookup runs on every call, even when the period is unknown and nothing is
    // rendered.
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("calendar");

    String monthString = bundle.getString("calendar.month");
    String dayString = bundle.getString("calendar.day");
    String yearString = bundle.getString("calendar.year");

    StringBuilder html = new StringBuilder();

    // Period codes are case-sensitive; a null period throws NullPointerException, any other code
    // returns an empty string.
    if(period.equals("M")){

      // construct date picker array.
      dav.setPeriod(Calendar.MONTH);

      // create control object.
      html.append("<select ");
      // Select names follow prefix + "_mm", "_dd" and "_yyyy"; the onchange handlers address the
      // sibling selects by these names, so all three must be rendered with the same prefix.
      html.append(" name=\"" + restrictStartDateField + "_mm\" ");
      html.append(" title=\"" + monthString + "\" ");
      // Calls a page script named prefix + "_normalizeDate" with the month, day and year selects
      // in that order; the changed select is passed as "this" in its own slot.
      html.append( " onchange=\"" + restrictStartDateField + "_normalizeDate(this,document." + this._formName + "." + restrictStartDateField +"_dd,document." + this._formName + "." + restrictStartDateField + "_yyyy)\">");
      String mOptions = toXhtml(dav);
      html.append(mOptions);
      html.append("</select> ");

    }else if(period.equals("D")){

      // construct date picker array.
      dav.setPeriod(Calendar.DAY_OF_MONTH);

      // create control object.
      html.append("<select ");
      html.append(" name=\"" + restrictStartDateField + "_dd\" ");
      html.append(" title=\"" + dayString + "\" ");
      html.append( " onchange=\"" + restrictStartDateField + "_normalizeDate(document." + this._formName + "." + restrictStartDateField +"_mm,this,document." + this._formName + "." + restrictStartDateField + "_yyyy)\">");
      String dOptions = toXhtml(dav);
      html.append(dOptions);
      html.append("</select>");

    }else if(period.equals("Y")){

      // construct date picker array.
      dav.setPeriod(Calendar.YEAR);

      // create control object.
      html.append("<select ");
      html.append(" name=\"" + restrictStartDateField + "_yyyy\" ");
      html.append(" title=\"" + yearString + "\" ");
      html.append( " onchange=\"" + restrictStartDateField + "_normalizeDate(document." + this._formName + "." + restrictStartDateField +"_mm,document." + this._formName + "." + restrictStartDateField + "_dd,this)\">");
      String yOptions = toXhtml(dav);
      html.append(yOptions);
      html.append("</select>");

    }//endif period

    // return the html.
    return html.toString();
  }

  /**
   * Initializes the start date and the date picker before rendering.
   */
  private void init()
  {
        if (_startDate == null)
        {
            // Cloned so later changes to the start date cannot alter _today, and the reverse.
            _startDate = (Calendar) _today.clone();
        }

        // A new picker each time, so options never carry over from an earlier use of a pooled tag
        // instance.
        _dav = new DatePicker(Calendar.MONTH, _startDate);
        _dav.setMinuteIncrement(_minuteIncrement);

        // The null checks always pass, since _dav was just assigned.
        if (_dav != null && _dateDelta != 0)
        {
            _dav.setDateDelta(_dateDelta);
        } // endif

        // Runs after the delta step so that filtering future years wins over any configured delta.
        if (_dav != null && _filterFutureYears)
        {
            _dav.setDateDelta(0);
        } // endif

  } //endinit


  /**
   * doStartTag() method is the engine of the tag. This method generates the
   * output of the JSP tag, either stand alone or a parent tag.
   */
   @Override
   public int doStartTag() throws JspException
   {
        init();

        try
        {
            int ret = EVAL_BODY_INCLUDE;

            // The index goes into every generated field id, so pickers on one page need distinct
            // indexes; the counter is kept in request scope.
            if (_datePickerIndex == null) // no index given: continue from the previous date picker's index
            {
                _indexGenerated = true;
                _datePickerIndex = (Integer)pageContext.getAttribute(DATE_PICKER_INDEX_ATTRIBUTE, PageContext.REQUEST_SCOPE);

                if (_datePickerIndex != null)
                {
                    try
                    {
                        // Integer arithmetic never throws NumberFormatException, so this catch is
                        // never taken; the counter passes Integer.MAX_VALUE and wraps to a
                        // negative value.
                        _datePickerIndex = _datePickerIndex + 1;
                    }
                    catch(NumberFormatException e)
                    {
                        _datePickerIndex = 0;
                    }
                }
                else
                {
                    _datePickerIndex = 0;
                }
            }

            // Stored even when given explicitly, so the next picker without an index continues
            // after this one.
            pageContext.setAttribute(DATE_PICKER_INDEX_ATTRIBUTE,  _datePickerIndex, PageContext.REQUEST_SCOPE);
            pageContext.setAttribute(DATE_PICKER_TAG_ATTRIBUTE, this,  PageContext.REQUEST_SCOPE);
            // make _dav available to JSP elements to use in contructing JSP elements
            pageContext.setAttribute(DATE_PICKER_ATTRIBUTE, _dav, PageContext.REQUEST_SCOPE);

            // Dates are formatted in the server's default locale, not the user's.
            BbLocale locale = LocaleManagerFactory.getInstance().getDefaultLocale();
            String endDateStr = "";
            String endTimeStr = "";
            String startDateStr = "";
            String startTimeStr = "";
            boolean showStartCheckbox = false;
            boolean showEndCheckbox = false;
            boolean initStartDate = false;
            boolean initEndDate = false;

            // Always true here, because init() fills a missing start date with today.
            if (getStartDate() != null)
            {
                startDateStr = locale.formatDate(getStartDate().getTime(), BbLocale.Date.LONG);
                startTimeStr = locale.formatTime(getStartDate().getTime(), BbLocale.Time.SHORT);
            }
            if (getEndDate() != null)
            {
                endDateStr = locale.formatDate(getEndDate().getTime(), BbLocale.Date.LONG);
                endTimeStr = locale.formatTime(getEndDate().getTime(), BbLocale.Time.SHORT);
                // Both checkboxes are shown only when an end date exists; with only a start date
                // neither is shown.
                showStartCheckbox = true;
                showEndCheckbox = true;
            }

            JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
            JspWriter out = pageContext.getOut();
            // When resource includes are enabled, the snippets are queued to run on page load;
            // otherwise an inline script registers the same calls on window load. Keep both
            // branches producing the same calls.
            if (resourceIncludeUtil.isEnabled()) {
                if (getStartDate() != null) {
                    if (!getIsHideDate()) {
                        // Field ids are "<field>_<index>", for example "start_date_0"; the
                        // renderer below must build identical ids for the scripts to find the
                        // inputs.
                        resourceIncludeUtil.addOnLoadJsSnippet(new StringBuilder().append("new calendarLegacy.DatePicker(\"").append(getStartDateField()).append("_").append(getDatePickerIndex().toString()).append("\",\"")
                                .append(startDateStr).append("\",\"").append("start").append("\",\"").append(getEndDateField()).append("\");").toString());
                    }
                    if (getIsShowTime()) {
                        resourceIncludeUtil.addOnLoadJsSnippet(new StringBuilder().append("new calendarLegacy.TimePicker(\"").append(getStartDateField()).append("_").append(getDatePickerIndex().toString()).append("\",\"")
                                .append(startTimeStr).append("\",\"").append("start").append("\",\"").append(getEndDateField()).append("\");").toString());
                    }
                }
                if (getEndDate() != null) {
                    if (!getIsHideDate()) {
                        resourceIncludeUtil.addOnLoadJsSnippet(new StringBuilder().append("new calendarLegacy.DatePicker(\"").append(getEndDateField()).append("_").append(getDatePickerIndex().toString()).append("\",\"")
                                .append(endDateStr).append("\",\"").append("end").append("\",\"").append(getStartDateField()).append("\");").toString());
                    }
                    if (getIsShowTime()) {
                        resourceIncludeUtil.addOnLoadJsSnippet(new StringBuilder().append("new calendarLegacy.TimePicker(\"").append(getEndDateField()).append("_").append(getDatePickerIndex().toString()).append("\",\"")
                                .append(endTimeStr).append("\",\"").append("end").append("\",\"").append(getStartDateField()).append("\");").toString());
                    }
                }
            }
            else {
                // Relies on a global Event.observe being present on the page.
                out.write("<script type=\"text/javascript\">Event.observe(window, \"load\", function() { ");
                if (getStartDate() != null) {
                    if (!getIsHideDate()) {
                        out.write(new StringBuilder().append("new calendarLegacy.DatePicker(\"").append(getStartDateField()).append("_").append(getDatePickerIndex().toString()).append("\",\"").append(startDateStr)
                                .append("\",\"").append("start").append("\",\"").append(getEndDateField()).append("\");").toString());
                    }
                    if (getIsShowTime()) {
                        out.write(new StringBuilder().append("new calendarLegacy.TimePicker(\"").append(getStartDateField()).append("_").append(getDatePickerIndex().toString()).append("\",\"").append(startTimeStr)
                                .append("\",\"").append("start").append("\",\"").append(getEndDateField()).append("\");").toString());
                    }
                }
                if (getEndDate() != null) {
                    if (!getIsHideDate()) {
                        out.write(new StringBuilder().append("new calendarLegacy.DatePicker(\"").append(getEndDateField()).append("_").append(getDatePickerIndex().toString()).append("\",\"").append(endDateStr).append("\",\"")
                                .append("end").append("\",\"").append(getStartDateField()).append("\");").toString());
                    }
                    if (getIsShowTime()) {
                        out.write(new StringBuilder().append("new calendarLegacy.TimePicker(\"").append(getEndDateField()).append("_").append(getDatePickerIndex().toString()).append("\",\"").append(endTimeStr)
                                .append("\",\"").append("end").append("\",\"").append(getStartDateField()).append("\");").toString());
                    }
                }
                out.write("});</script>");
            }
            // initStartDate and initEndDate are always false here. The start time string is never
            // passed, only the end time.
            DateRangePickerRenderer dateRangePickerRenderer = new DateRangePickerRenderer(
                initStartDate, initEndDate, getStartDateField() + "_" + getDatePickerIndex().toString(), getEndDateField() + "_" + getDatePickerIndex().toString(), !getIsHideDate(), getIsShowTime(),
                showStartCheckbox, showEndCheckbox, startDateStr, endDateStr, endTimeStr, getStartCaption(), getEndCaption(), false, false, getIsEndChecked(), true, null
            );
            dateRangePickerRenderer.render(out);

            return ret;
        }
        catch (IOException ioe)
        {
            LogServiceFactory.getInstance().logError("IOException in DatePickerTag: " + ioe);
            throw new JspTagException("IOException in DatePickerTag: " + ioe);
        }
    }

    @Override
    public int doEndTag()
    {
        if (_indexGenerated)
        {
            _datePickerIndex = null;
            _indexGenerated = false;
        }
        return EVAL_PAGE;
    }
}
