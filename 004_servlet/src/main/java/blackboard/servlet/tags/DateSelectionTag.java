/*
 * Renders a single-date picker for a JSP page. doStartTag formats the held date in the default
 * locale's long form and builds a script that creates a calendarLegacy.DatePicker keyed by the
 * form name. That script is queued through JspResourceIncludeUtil when it is enabled, or otherwise
 * written inline to run on window load. Then DatePickerRenderer writes the markup. The date is
 * cloned on every set and get, and init restores the current time if the date was set to null.
 */
package blackboard.servlet.tags;

import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.data.DateSelectionUtils;
import blackboard.servlet.data.LabelValueBean;
import blackboard.servlet.renderer.ngui.picker.DatePickerRenderer;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class DateSelectionTag extends TagSupport{

  public static final String DATE_SELECTION_TAG = "DateSelectionTag";

  ////////////
  /// Private Final
  private static final String TAG_NAME = "DateSelectionTag";

  ////////////////////////////
  /// Private members declarations.

  private Date _date = null;
  private String _formName = null;
  private String _elementName = null;

  ////////////////////////////
  /// Methods

  public DateSelectionTag()
  {
    // Starts at the current server time, so a tag used without a date attribute shows today.
    _date = new Date();
  }

  private void init()
  {
    // setDate(null) is allowed, so this restores "now" before rendering and formatDate always
    // receives a date.
    if (null == _date)
    {
      _date = new Date();
    }
  }

  public Date getDate()
  {
    if (null == _date)
    {
      return null;
    }
    // Returns a clone so callers cannot change the tag's date through the returned object.
    return (Date) _date.clone();
  }

  public void setDate(Date date)
  {
    if (null == date)
    {
      _date = null;
    }
    else
    {
      _date = (Date) date.clone();
    }
  }

  public String getElementName()
  {
    if (null == _elementName)
    {
      _elementName = "dateSelection";
    }
    return _elementName;
  }

  public void setElementName(String elementName)
  {
    _elementName = elementName;
  }

  public String getFormName()
  {
    if (null == _formName)
    {
      // Stores the empty-string default, so the script and the renderer get "" as the picker id
      // rather than null.
      _formName = "";
    }
    return _formName;
  }

  public void setFormName(String formName)
  {
    this._formName = formName;
  }

  /**
   * Converts the date options for the given period into xhtml option tags.
   * @param period
   * @return xhtml option tags.
   */
  public String toXhtml(int period){

    // declare variables.
    StringBuilder xhtml = new StringBuilder();

    // for each date bean:
    Iterator<LabelValueBean> i = DateSelectionUtils.htmlOptions(this._date, period);

    // DateSelectionUtils supplies one bean per value of the given Calendar period, for example
    // months or days, around the held date. Each bean becomes one option, and the bean flagged as
    // selected gets the selected attribute.
    while (i.hasNext()) {
      // create date bean.
      LabelValueBean dateBean = i.next();

      // construct the option tag.
      xhtml.append("<option value=\"");
      xhtml.append(dateBean.getValue());
      xhtml.append("\"");

      // check for is selected.
      if (dateBean.getIsSelected()) {
        xhtml.append(" selected=\"true\"");
      }
      xhtml.append(">");
      xhtml.append(dateBean.getLabel());
      xhtml.append("</option>");
      xhtml.append("\n");
    }

    // return the xhtml replacement.
    return xhtml.toString();
  }

  /**
   * doStartTag() method is the engine of the tag. This method generates the
   * output of the JSP tag, either stand alone or a parent tag.
   */
  @Override
  public int doStartTag() throws JspTagException
  {
    init();
    try
    {
      int ret = EVAL_BODY_INCLUDE;
      // Publishes this instance in request scope so other code in the same request can read the
      // tag's date and names.
      pageContext.setAttribute(DATE_SELECTION_TAG, this,  PageContext.REQUEST_SCOPE);

      JspResourceIncludeUtil resourceIncludeUtil = JspResourceIncludeUtil.getThreadInstance();
      JspWriter out = pageContext.getOut();
      BbLocale locale = LocaleManagerFactory.getInstance().getDefaultLocale();
      String dateStr = locale.formatDate(getDate(), BbLocale.Date.LONG);

      if (resourceIncludeUtil.isEnabled()) {
        if (dateStr != null) {
            resourceIncludeUtil.addOnLoadJsSnippet(new StringBuilder().append("new calendarLegacy.DatePicker(\"").append(getFormName()).append("\",\"")
            .append(dateStr).append("\",\"").append("").append("\");").toString());
        }
      }
      else {
          // Without the include utility, the constructor call is wrapped in a window load handler
          // so it runs only after the renderer's markup below exists.
          out.write("<script type=\"text/javascript\">Event.observe(window, \"load\", function() { ");
          if( dateStr != null )
          {
            out.write( new StringBuilder().append( "new calendarLegacy.DatePicker(\"" )
                .append( getFormName() ).append( "\",\"" ).append( dateStr ).append( "\",\"" )
                .append( "" ).append( "\");" ).toString() );
          }
          out.write( "});</script>" );
      }

      // The form name doubles as the element id here, matching the id passed to the DatePicker
      // script above.
      final DatePickerRenderer datePickerRenderer = new DatePickerRenderer(
        getFormName(),
        true,
        false,
        false,
        true,
        null
      );

      datePickerRenderer.render( out );

      return ret;
    } catch (IOException ioe) {

      // The error is logged, then rethrown as a JspTagException so the container stops rendering
      // this page.
      LogServiceFactory.getInstance().logError("IOException in DateSelectionTag: "
          + ioe);

      throw new JspTagException("IOException in DateSelectionTag: "
          + ioe);
    }
  }

  @Override
  public int doEndTag()
  {
    return EVAL_PAGE;
  }
}
