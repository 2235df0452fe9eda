/*
 * Renders a JSP date-range picker with start and end date selects, time selects, restriction
 * checkboxes and picker scripts. doStartTag must run first: init() turns the dates given through
 * setStartDate/setEndDate into the effective dates, the limit flags and two DateAvailability
 * objects. It then publishes the tag and both DateAvailability objects in request scope, queues or
 * writes the calendarLegacy picker scripts and renders a DateRangePickerRenderer. The public
 * get*Html methods build the markup from that state. Each select builder changes the period of the
 * shared DateAvailability before listing its options.
 */
package blackboard.servlet.tags;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.DateAvailability;
import blackboard.servlet.data.DateSelectionUtils;
import blackboard.servlet.data.LabelValueBean;
import blackboard.servlet.renderer.ngui.picker.DateRangePickerRenderer;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Enables the custom tag to set/get any date availability values. Default values are from the tag.
 * <p>
 * When tag started it will set the _startDate, _endDate, _bStartLimit and _bEndLimit based on the tag.
 * <p>
 * Use the getter/setter methods to get/set values for: FormName
 */

public class DateAvailabilityTag extends TagSupport
  {
  private static final long serialVersionUID = 8057608784277164160L;

  /**
   * Name of bean in memory.
   */
  public static final String DATE_AVAILABILITY_TAG_ATTRIBUTE = "dateAvailabilityTag";
  /**
   * Request-scope names under which doStartTag publishes the start and end DateAvailability
   * objects built by init.
   */
  public static final String DATE_AVAILABILITY_ATTRIBUTE = "dateAvailability";
  public static final String END_DATE_AVAILABILITY_ATTRIBUTE = "endDateAvailability";
  
  private static final String TAG_NAME = "DataElementTag";
  private static final int DATE_DELTA = 3;
  private static final int PERIOD = 2;
  
  /**
   * Raw value from setStartDate; init reads it to decide the effective start date and whether the
   * start limit is on, and null means no start restriction.
   */
  private Date _startDateAttribute;
  private Date _endDateAttribute;
  /**
   * Effective start date set by init: the attribute itself, or the current time when no attribute
   * was given; getStartDate copies this field.
   */
  private Date _startDate;
  private Date _endDate;
  private String _formName;
  private String _startCaption;
  private String _endCaption; 
  private String _startDateField;
  private String _endDateField;
  private boolean _bEndLimit = false;
  private boolean _bStartLimit = false;
  private boolean _showStartCheckbox = true;
  private boolean _showEndCheckbox = true;
  private boolean _bIsShowTime = true;
  private boolean _bIsVertical = false;
  private boolean _bAlignCheckBox = false;
  
  // When set, the checkboxes are rendered unchecked regardless of the limits.
  private boolean _overrideCheckboxesToUncheck = false;

  /**
   * Built by init around the effective dates; every select builder calls setPeriod on it, so it
   * keeps whatever period the last rendered select used.
   */
  private transient DateAvailability _startDav;
  private transient DateAvailability _endDav;
  
  public void setShowStartCheckbox(boolean showCheckbox)
  {
    _showStartCheckbox = showCheckbox; 
  } 
  
  public boolean getShowStartCheckbox()
  {
    return _showStartCheckbox;
  }
  
  public void setShowEndCheckbox(boolean showCheckbox)
  {
    _showEndCheckbox = showCheckbox; 
  } 
  
  public boolean getShowEndCheckbox()
  {
    return _showEndCheckbox;
  }  

  public boolean getOverrideCheckboxesToUncheck() {
	  return _overrideCheckboxesToUncheck;
  }

  public boolean getAlignCheckBox() {
  	return _bAlignCheckBox;
  }

  public void setAlignCheckBox(boolean alignCheckBox) {
   _bAlignCheckBox = alignCheckBox;
  }
	  
  public void setOverrideCheckboxesToUncheck(boolean overrideCheckboxesToUncheck) {
	  _overrideCheckboxesToUncheck = overrideCheckboxesToUncheck;
  }
  
  /**
   * Writes the checkbox only when showStartCheckbox is true; the label is always written. The box
   * is checked when the start limit is on and the override is off, e.g. a start date was given, so
   * init set the limit. The label uses the start caption when it is non-empty, otherwise the
   * bundle text date.display_after.
   */
  public String getStartCheckboxHtml()
  {
	  StringBuilder html = new StringBuilder();
	  if(getShowStartCheckbox())
	  {
		  String strStartChecked = "";
		  if(!getOverrideCheckboxesToUncheck() && getIsStartLimit())
		  {
			  strStartChecked="checked= \"checked\"";
		  }
		  html.append("<input type=\"checkbox\" name=\"restrict_start\" id=\"restrict_start\" value=\"1\"");
	      html.append(strStartChecked);
	      html.append("onClick=\"restrict_start_date_updateHidden(this)\"");
		  html.append("/>");
	  }
	  
	  BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
	  String strCheckboxLabel = bundle.getString("date.display_after");
	  if(getStartCaption() != null && getStartCaption().length()>0)
	  {
		  strCheckboxLabel=getStartCaption();
	  }
	  
	  html.append("&nbsp;<span class=\"fieldCaption\">");
	  html.append("<label for=\"restrict_start\">" + strCheckboxLabel+ "</label>");
	  html.append("</span>");
	  
	  return html.toString();
  }  
  
  /**
   * Mirrors getStartCheckboxHtml for the end limit, using the end caption or the bundle text
   * date.display_until.
   */
  public String getEndCheckboxHtml()
  {
	  StringBuilder html = new StringBuilder();
	  if(getShowEndCheckbox())
	  {
		  String strEndChecked = "";
		  if(!getOverrideCheckboxesToUncheck() && getIsEndLimit())
		  {
			  strEndChecked="checked= \"checked\"";
		  }
		  html.append("<input type=\"checkbox\" name=\"restrict_end\" id=\"restrict_end\" value=\"1\"");
	      html.append(strEndChecked);
	      html.append("onClick=\"restrict_end_date_updateHidden(this)\"");
		  html.append("/>");
	  }
	  
	  BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
	  String strCheckboxLabel = bundle.getString("date.display_until");
	  if(getEndCaption() != null && getEndCaption().length()>0)
	  {
		  strCheckboxLabel=getEndCaption();
	  }
	  
	  html.append("&nbsp;<span class=\"fieldCaption\">");
	  html.append("<label for=\"restrict_end\">" + strCheckboxLabel+ "</label>");
	  html.append("</span>");
	  
	  return html.toString();
	
  }  
  
  /**
   * Uses _startDav, so doStartTag must have run; the selects take the fixed prefix
   * restrict_start_date, while only the hidden input uses the configurable start field name.
   */
  public String getStartDateSelectHtml()
  {
	  String hiddenField = getStartDateField();
	  return getDateSelectHtml(_startDav, "restrict_start_date", hiddenField, getStartDate());
  }
  
  public String getEndDateSelectHtml()
  {
	  String hiddenField = getEndDateField();
	  return getDateSelectHtml(_endDav, "restrict_end_date", hiddenField, getEndDate());  
  }
  
  /**
   * Builds the month, day and year selects in locale order, a calendar link and a hidden input.
   * The hidden input carries the date formatted as yyyy-MM-dd HH:mm:ss, or an empty value when
   * date is null.
   */
  private String getDateSelectHtml(DateAvailability dav, String field, String hiddenField, Date date)
  {
    // Field order comes from the locale's date order (M, D, Y); falls back to M, D, Y.
    String orderThird = null;
    BbResourceBundle _localeBundle = BundleManagerFactory.getInstance().getBundle("LocaleSettings");
    String dateOrder = _localeBundle.getString("LOCALE_SETTINGS.DATE_ORDER.00519");

    BbResourceBundle _bundle = BundleManagerFactory.getInstance().getBundle("tags");
    String SELECT_DATE = _bundle.getString("date.select");    
    String orderFirst;
    String orderSecond;	   
	// The catch covers both a null setting and one shorter than three characters; only the first
	// three characters are read, so "DMYx" gives day, month, year.
	try
	{
	  orderFirst = dateOrder.substring(0, 1);
	  orderSecond = dateOrder.substring(1, 2);
	  orderThird = dateOrder.substring(2, 3);
	}
    catch (Exception ex)
    {
	 orderFirst = "M";
     orderSecond = "D";
	 orderThird = "Y";
    }

    // HH is the 24-hour field, so the hidden value alone tells morning from afternoon,
    // e.g. 13:05 and 01:05 format differently.
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    String hDate = "";
	if (date != null)
	  {
	    hDate = formatter.format(date); 
	  }   
	  
	  StringBuilder html = new StringBuilder();
	  // A letter other than M, D or Y makes selectHtmlToString return an empty string, so that
	  // slot renders no select.
	  html.append(selectHtmlToString(orderFirst, dav, field));
	  html.append(selectHtmlToString(orderSecond, dav, field));
	  html.append(selectHtmlToString(orderThird, dav, field));
	  
	  // The link passes the select prefix to showPicker, which ties the calendar popup to the
	  // selects named with that prefix.
	  html.append("<a href=\"javascript:showPicker('");
	  html.append(field);
	  html.append("','');\">");

	  html.append("<img src=\"/images/ci/icons/calendar_s.gif\" alt=\"");
	  html.append(SELECT_DATE);
	  html.append("\" width=\"24\" height=\"23\" border=\"0\" align=\"top\" /></a>");
	  html.append("<input type=\"hidden\" name=\"");
      html.append(hiddenField);
      html.append("\" value=\"");
      html.append(hDate);
	  html.append("\" /><input type=\"hidden\" name=\"pickdate\" value=\"\" />");
	  html.append("<input type=\"hidden\" name=\"pickname\" value=\"\" />");
	  return html.toString();
  }
  
  public void setFormName(String formName)
  {
    _formName = formName;
  }

  public String getFormName()
  {
    return _formName;
  }
  
  public void setStartCaption(String startCaption)
  {
    _startCaption = startCaption;
  }

  public String getStartCaption()
  {
    return _startCaption;
  }
  
  public void setEndCaption(String endCaption)
  {
    _endCaption = endCaption;
  }

  public String getEndCaption()
  {
    return _endCaption;
  } 
  
  public void setStartDateField(String val)
  {
    _startDateField = val;
  }
  
  /**
   * Returns the fixed name restrict_start_date unless StringUtil.notEmpty accepts the stored
   * value, so the hidden input and picker scripts always get a name.
   */
  public String getStartDateField()
  {
	    if(StringUtil.notEmpty(_startDateField))
	      return _startDateField;
	    else
	    	return "restrict_start_date";
  } 
  
  public void setEndDateField(String val)
  {
    _endDateField = val;
  }
  
  public String getEndDateField()
  {
	    if(StringUtil.notEmpty(_endDateField))
	      return _endDateField;
	    else
	    	return "restrict_end_date";
  } 
  
  /**
   * Stores a copy in the attribute field only; getStartDate keeps returning the previous effective
   * date until init runs again in doStartTag.
   */
  public void setStartDate(Date startDate)
  {
    if (null == startDate)
    {
      _startDateAttribute = (Date) null;
    }
    else
    {
      _startDateAttribute = (Date) startDate.clone();
    }
  }

  /**
   * Returns a copy of the effective date, so callers cannot change the tag's state; it is null
   * until init has run.
   */
  public Date getStartDate()
  {
    if (null == _startDate)
    {
      return (Date) null;
    }
    return (Date) _startDate.clone();
  }

  public void setEndDate(Date endDate)
  {
    if (null == endDate)
    {
      _endDateAttribute = (Date) null;
    }
    else
    {
      _endDateAttribute = (Date) endDate.clone();
    }
  }

  public Date getEndDate()
  {
    if (null == _endDate)
    {
      return (Date) null;
    }
    return (Date) _endDate.clone();
  }

  /**
   * init overwrites this flag on each tag start from whether a start date was given, so only calls
   * made after doStartTag have a lasting effect.
   */
  public void setIsStartLimit(boolean isStartLimit)
  {
    _bStartLimit = isStartLimit;
  }

  public boolean getIsStartLimit()
  {
    return _bStartLimit;
  }

  public void setIsEndLimit(boolean isEndLimit)
  {
    _bEndLimit = isEndLimit;
  }

  public boolean getIsEndLimit()
  {
    return _bEndLimit;
  }

  public boolean getIsShowTime()
  {
    return _bIsShowTime;
  }
  
  public void setIsShowTime(boolean b)
  {
	  _bIsShowTime = b;
  } 
  
  public boolean getIsVertical()
  {
	  return _bIsVertical;
  }
  
  public void setIsVertical(boolean v)
  {
	  _bIsVertical = v;
  }	  
  
  /**
   * Generate XHTML Select option statements based on the collection of LabelValueBeans for date selection periods.
   * 
   * @return A String containing <option ...> HTML statements.
   */
  public String toXhtml(DateAvailability dav)
  {
	  StringBuilder html = new StringBuilder();
      Iterator<LabelValueBean> itr = dav.getDateOptions().iterator();
      while (itr.hasNext())
      {
        LabelValueBean dateBean = itr.next();

        html.append("<option value = \"");
        html.append(dateBean.getValue());
        html.append("\"");
        if (dateBean.getIsSelected())
        {
          html.append(" selected = \"selected\"");
        }
        html.append(">");
        html.append(dateBean.getLabel());
        html.append("</option>");
        html.append("\n");

      }
      
      return html.toString();
  }

  /**
   * Each branch sets the period on the shared dav before calling toXhtml, so the options listed
   * depend on that call. Every onchange handler passes the month, day and year selects in that
   * fixed order, with this in the changed select's slot, whatever the display order. The handlers
   * find sibling selects through document.<formName>, so FormName must match the enclosing form.
   */
  public String selectHtmlToString(String period, DateAvailability dav, String restrictStartDateField)
  {
	  BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("calendar");
	  String monthString = bundle.getString("calendar.month");
	  String dayString = bundle.getString("calendar.day");
	  String yearString = bundle.getString("calendar.year");
    
    StringBuilder html = new StringBuilder();
    if(period.equals("M"))
    {
      dav.setPeriod(2);
      html.append("<select ");
      html.append(" name=\"" + restrictStartDateField + "_mm\" ");
      html.append(" title=\"" +  monthString + "\" ");
      html.append(" onchange=\""
                  + restrictStartDateField + "_normalizeDate(this,document." + _formName + "." + restrictStartDateField + "_dd,"
                  + "document." + _formName + "." + restrictStartDateField + "_yyyy)\">");
      String mOptions = toXhtml(dav);
      html.append(mOptions);
      html.append("</select> ");
    }
    else if (period.equals("D"))
    {
      dav.setPeriod(5);
      html.append("<select ");
      html.append(" name=\"" + restrictStartDateField + "_dd\" ");
      html.append(" title=\"" +  dayString + "\" ");
      html.append(" onchange=\""
                  + restrictStartDateField + "_normalizeDate(document." + _formName + "." + restrictStartDateField + "_mm,"
                  + "this,document." + _formName + "." + restrictStartDateField + "_yyyy)\">");
      String dOptions = toXhtml(dav);
      html.append(dOptions);
      html.append("</select>");
    }
    else if (period.equals("Y"))
    {
      dav.setPeriod(1);
      html.append("<select ");
      html.append(" name=\"" + restrictStartDateField + "_yyyy\" ");
      html.append(" title=\"" +  yearString + "\" ");
      html.append(" onchange=\""
                  + restrictStartDateField + "_normalizeDate(document." + _formName + "." + restrictStartDateField + "_mm,"
                  + "document." + _formName + "." + restrictStartDateField + "_dd,this)\">");
      String yOptions = toXhtml(dav);
      html.append(yOptions);
      html.append("</select>");
    }
    
    return html.toString();
  }
  
  public String getStartTimeOptionHtml()
  {
	  return getTimeOptionHtml(_startDav, true);
  }
  public String getEndTimeOptionHtml()
  {
	  return getTimeOptionHtml(_endDav, false);
  }
    
  /**
   * The time order setting is read even when times are hidden; with showTime off the result is an
   * empty string.
   */
  private String getTimeOptionHtml(DateAvailability dav, boolean isStart)
  {
    boolean is24 = DateSelectionUtils.getIs24Hour();
    
    // Time field order comes from the locale; only H, M and P are rendered.
    BbResourceBundle _localeBundle = BundleManagerFactory.getInstance().getBundle("LocaleSettings");
    String timeOrder = _localeBundle.getString("LOCALE_SETTINGS.TIME_ORDER.00519");
    
    if(getIsShowTime())
    {
      StringBuilder optionSB = new StringBuilder();
      char to = ' ';
      // Each character is checked without regard to case: H adds the hour select, M the minute
      // select and P the AM/PM part. Other characters are skipped and a repeated letter repeats
      // its select, e.g. "HMP" yields hour, minute, AM/PM.
      for(int i=0; i < timeOrder.length(); i++)
      {
        to = timeOrder.charAt(i);
          
        switch(to)
        {
          case 'H':
          case 'h':
            optionSB.append(printHourOption(dav, isStart));
            break;
          case 'M':
          case 'm':
            optionSB.append(printMinuteOption(dav, isStart));
            break;
          case 'P':
          case 'p':
            optionSB.append(printAMPMOption(dav, is24, isStart));
            break;
        }
      }
      return optionSB.toString();
    }
    else
    {
      return "";
    }
  }
  
  /**
   * The select name uses the fixed restrict_start_ or restrict_end_ prefix, not the configurable
   * field names, and its onchange calls the matching updateHidden script.
   */
  private StringBuilder printHourOption(DateAvailability dav, boolean isStart)
  {
	  BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("calendar");
	  String hourString = bundle.getString("calendar.hour");
	  String type = isStart ? "start" : "end";
    StringBuilder sb = new StringBuilder();
	  sb.append("<select title=\"" +  hourString + "\" name=\"restrict_" + type + "_date_hh\" onchange=\"restrict_" + type + "_date_updateHidden(this)\">");
    dav.setPeriod(10);
    String mOptions = toXhtml(dav);
    sb.append(mOptions);
    sb.append("</select>\n");
    return sb;
  }
  
  private StringBuilder printMinuteOption(DateAvailability dav, boolean isStart)
  {
	  BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("calendar");
	  String minuteString = bundle.getString("calendar.minute");
	  String type = isStart ? "start" : "end"; 
    StringBuilder minSB = new StringBuilder();
    minSB.append("<select title=\"" +  minuteString + "\" name=\"restrict_" + type + "_date_mi\" onchange=\"restrict_" + type + "_date_updateHidden(this)\">\n");
    dav.setPeriod(12);
    String mOptions = toXhtml(dav);
    minSB.append(mOptions);
    minSB.append("</select>\n");
    return minSB;
  }
  
  /**
   * In 12-hour mode this writes an AM/PM select. In 24-hour mode it writes a hidden input with
   * value 0 under the same name, so the form still submits restrict_*_date_am.
   */
  private StringBuilder printAMPMOption(DateAvailability dav, boolean is24, boolean isStart)
  {
	  BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("calendar");
	  String amString = bundle.getString("calendar.AM");
	  String pmString = bundle.getString("calendar.PM");
	  String type = isStart ? "start" : "end";
    StringBuilder sb = new StringBuilder();
    if(!is24)
    {
      sb.append("<select title=\"" +  amString + "/" + pmString + "\" name=\"restrict_" + type + "_date_am\" onchange=\"restrict_" + type + "_date_updateHidden(this)\">\n");
      dav.setPeriod(9);
      String apOptions = toXhtml(dav);
      sb.append(apOptions);
      sb.append("</select>\n");
    }
    else
    {
      sb.append("<INPUT TYPE=\"hidden\" NAME=\"restrict_" + type + "_date_am\" VALUE=\"0\">\n");
    }
    return sb;
  }

  /**
   * Recomputes the effective dates, the limit flags and both DateAvailability objects from the
   * attributes on every tag start. A missing date falls back to the current time with its limit
   * off, so the pickers always have a date to show.
   */
  private void init()
  {
	  
    Date now = new Date();

    // generate new dates if nulls
    if (_startDateAttribute == null)
    {
      _bStartLimit = false;
      _startDate = (Date) now.clone();
    }
    else
    {
      _bStartLimit = true;
      // The attribute reference itself becomes the effective date; setStartDate already stored a
      // copy of the caller's Date.
      _startDate = _startDateAttribute;
    }

    if (_endDateAttribute == null)
    {
      _endDate = (Date) now.clone();
      _bEndLimit = false;
    }
    else
    {
      _bEndLimit = true;
      _endDate = _endDateAttribute;
    }

    // Each DateAvailability is created from its effective date, which the select builders later
    // render with their own periods.
    _startDav = new DateAvailability(2, _startDate);
    _startDav.setDateDelta(DATE_DELTA); // +-days for combo list range
    
    _endDav = new DateAvailability(2, _endDate);
    _endDav.setDateDelta(DATE_DELTA); // +-days for combo list range
  }

  @Override
  public int doStartTag() throws JspTagException
  {
	  // Must run before the request attributes are set, since it creates the DateAvailability
	  // objects published below and used by the Html getters.
	  init(); //initialize the instance variables
	  
    // Place ourselves in the request so our children can
    // get our reference via the request
    try
    {
      // Publishes the tag, then the start and end DateAvailability objects, so body content can
      // reach them for the rest of the request.
      pageContext.setAttribute(DATE_AVAILABILITY_TAG_ATTRIBUTE, this, PageContext.REQUEST_SCOPE);
      pageContext.setAttribute(DATE_AVAILABILITY_ATTRIBUTE, _startDav, PageContext.REQUEST_SCOPE);
      pageContext.setAttribute(END_DATE_AVAILABILITY_ATTRIBUTE, _endDav, PageContext.REQUEST_SCOPE);

    	// The dates are formatted with the locale returned by getDefaultLocale, a long date and a
    	// short time, and these strings seed the scripts and the renderer.
    	BbLocale locale = LocaleManagerFactory.getInstance().getDefaultLocale();
    	String endDateStr = "";
    	String endTimeStr = "";
    	String startDateStr = "";
    	String startTimeStr = "";
	    if (getStartDate() != null)
	    {
	    	startDateStr = locale.formatDate(getStartDate(), BbLocale.Date.LONG); 
	    	startTimeStr = locale.formatTime(getStartDate(), BbLocale.Time.SHORT);
	    }
	    if (getEndDate() != null)
	    {
	    	endDateStr = locale.formatDate(getEndDate(), BbLocale.Date.LONG);
	    	endTimeStr = locale.formatTime(getEndDate(), BbLocale.Time.SHORT);
	    }
	    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
	    String strStartCheckboxLabel = bundle.getString("date.display_after");
		String strEndCheckboxLabel = bundle.getString("date.display_until");
		
		// Only null captions get the bundle defaults; an empty caption stays empty here, although
		// the checkbox Html methods still fall back to the bundle for it.
		if (_startCaption == null)
		{
			_startCaption = strStartCheckboxLabel;
		}

		if (_endCaption == null)
		{
			_endCaption = strEndCheckboxLabel;
		}

	    JspResourceIncludeUtil resourceIncludeUtil =JspResourceIncludeUtil.getThreadInstance();
		JspWriter out = pageContext.getOut();
		// When resource includes are enabled, the picker constructors are queued as onload
		// snippets; otherwise they are written inline in a script bound to the window load event.
		if (resourceIncludeUtil.isEnabled())
		{			
			if (getStartDate() != null)
			{
		    // Each DatePicker and TimePicker gets its own field name, the literal start or end,
		    // and the other field's name, linking the two pickers of the range.
		    resourceIncludeUtil.addOnLoadJsSnippet("new calendarLegacy.DatePicker(\"" + getStartDateField() + "\",\""
		        + startDateStr + "\",\"" + "start" + "\",\"" + getEndDateField() + "\");");
		     if(getIsShowTime())
		     {
		      resourceIncludeUtil.addOnLoadJsSnippet("new calendarLegacy.TimePicker(\"" + getStartDateField() 
		          + "\",\"" + startTimeStr + "\",\"" + "start" + "\",\"" + getEndDateField() + "\");");
		     }
			}
		  if (getEndDate() != null)
		  {
		    resourceIncludeUtil.addOnLoadJsSnippet("new calendarLegacy.DatePicker(\"" + getEndDateField() + "\",\""
		        + endDateStr + "\",\"" + "end" + "\",\"" + getStartDateField() + "\");");
		     if(getIsShowTime())
		     {
		      resourceIncludeUtil.addOnLoadJsSnippet("new calendarLegacy.TimePicker(\"" + getEndDateField() + "\",\""
		          + endTimeStr + "\",\"" + "end" + "\",\"" + getStartDateField() + "\");");
		     }
		  }
		}
		else
		{
		  // The inline form writes the same constructor calls as the queued branch, wrapped in one
		  // load handler.
		  out.write("<script type=\"text/javascript\">Event.observe(window, \"load\", function() { ");
		  if(getStartDate() != null)
		  {
		    out.write("new calendarLegacy.DatePicker(\"" + getStartDateField() + "\",\"" + startDateStr + "\",\"" + "start" + "\",\""
		        + getEndDateField() + "\");");
		    if(getIsShowTime())
		    {
		      out.write("new calendarLegacy.TimePicker(\"" + getStartDateField() + "\",\"" + startTimeStr + "\",\"" + "start"
		          + "\",\"" + getEndDateField() + "\");");
		    }
		  }
		if(getEndDate() != null)
		{
		   out.write("new calendarLegacy.DatePicker(\"" + getEndDateField() + "\",\"" + endDateStr + "\",\"" + "end" + "\",\""
		       + getStartDateField() + "\");");
		   if(getIsShowTime())
		   {
		   out.write("new calendarLegacy.TimePicker(\"" + getEndDateField() + "\",\"" + endTimeStr + "\",\"" + "end" + "\",\""
		       + getStartDateField() + "\");");
		   }
		  }    
		  out.write("});</script>");
		}
		
		// Renders the visible range markup from the limit flags, field names, formatted strings,
		// captions and flags. The override flag is passed twice, once in each of two argument
		// slots.
		DateRangePickerRenderer dateRangePickerRenderer = new DateRangePickerRenderer(_bStartLimit,_bEndLimit,getStartDateField(),getEndDateField(),
       true,getIsShowTime(),getShowStartCheckbox(), getShowEndCheckbox(), startDateStr ,endDateStr,endTimeStr,
       getStartCaption(),getEndCaption(), getOverrideCheckboxesToUncheck(), getOverrideCheckboxesToUncheck(),
       false,true,null );
		dateRangePickerRenderer.render( out );

    } // try
    catch (IOException ioe)
    {
      LogServiceFactory.getInstance().logError("IOException in DataElementTag: " + ioe);
      throw new JspTagException("IOException in DataElementTag: " + ioe);
    }
    // Tells the container to evaluate the body, which runs with the request attributes set above.
    return Tag.EVAL_BODY_INCLUDE;
  }

  @Override
  public int doEndTag()
  {
    // Processing of the rest of the page continues; no field is cleared here, so the values set on
    // this instance remain after the tag ends.
    return (Tag.EVAL_PAGE);
  }
}
