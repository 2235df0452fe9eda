package blackboard.servlet.data;

import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.WrappingRenderer;
import blackboard.util.StringUtil;

import javax.servlet.jsp.PageContext;

/**
 * utility class to help construct html for a data element
 * The layout is as follows:
 * <ul>
 *  <li>If WRAP is true:</li>
 *  <ul>
 *   <li>If ISVERTICAL is false:</li>
 *   <ul>
 *    <li>Left column will contain the label (including the asterisk if required)</li>
 *    <li>Right column will contain the subsequent controls (help text, text box, etc ...)</li>
 *   </ul>
 *   <li>If ISVERTICAL is true:</li>
 *   <ul>
 *    <li>If the help text is being place above all the label innards (see HELPONTOP)</li>
 *    <li>Label and help text</li>
 *    <li>Below them all the other controls</li>
 *   </ul>
 *  </ul>
 *  <li>If WRAP is false (enforce no wrapping)</li>
 *  <ul>
 *   <li>If ISVERTICAL is false:</li>
 *   <ul>
 *    <li>The same as WRAP = true case except the two cells are not broken</li>
 *   </ul>
 *   <li>If ISVERTICAL is true:</li>
 *   <ul>
 *    <li>Single column</li>
 *    <li>Label innards on first line with the rest below it. The larger content section causes the column to be wider</li>
 *   </ul>
 *  </ul>
 * </ul>
 */
@Deprecated
public class DataElementRenderer implements WrappingRenderer
{
  /**
   * The page context is only needed when the element is required, to flag the request.
   */
  protected PageContext  _pageContext = null;
  protected String _label        = null;
  protected String _labelFor     = null;
  protected String _help         = null;
  protected String _labelWidth   = null;
  protected String _elementId    = null;
  protected boolean _isRequired  = false;
  protected boolean _isVertical  = false;
  protected boolean _wrap        = false;
  protected boolean _helpOnTop   = false;
  protected boolean _canFormatLabel = true;


  /**
   * Request attribute that tells the page at least one required field was rendered, so the page
   * can show the legend.
   */
  public static final String HAS_REQUIRED_FIELD = "hasRequired";

  public DataElementRenderer (PageContext pageContext, String label, String labelWidth,
                              String help, boolean isRequired, boolean isVertical, boolean wrap) {
    _pageContext = pageContext;
    _label       = label;
    _labelWidth  = labelWidth;
    _help        = help;
    _isRequired  = isRequired;
    _isVertical  = isVertical;
    _wrap        = wrap;
  }

  public DataElementRenderer (PageContext pageContext, String label, String labelFor, String labelWidth,
          String help, boolean isRequired, boolean isVertical, boolean wrap) {
    this(pageContext, label, labelWidth, help, isRequired, isVertical, wrap);
    _labelFor = labelFor;
  }


  public DataElementRenderer (PageContext pageContext, String label,
                              String help, boolean isRequired, boolean isVertical) {
    this (pageContext, label, null, help, isRequired, isVertical, false);
  }

  public DataElementRenderer()
  {
  }
  
  public void setPageContext(PageContext val)
  {
    _pageContext = val;
  }

  public void setLabel(String val)
  {
    _label = val;
  }

  public void setHelp(String val)
  {
    _help = val;
  }

  public void setHelpOnTop(boolean helpOnTop)
  {
    _helpOnTop = helpOnTop;
  }

  public void setIsRequired(boolean val)
  {
    _isRequired = val;
  }

  public void setIsVertical(boolean val)
  {
    _isVertical = val;
  }

  public void setLabelWidth(String val)
  {
    _labelWidth = val;
  }

  public void setWrap(boolean val)
  {
    _wrap = val;
  }
  
  public void setLabelFor(String labelFor)
  {
  	_labelFor = labelFor;
  }

  /**
   * The id to be applied to the <tr> element created for the data element.
   * @param elementId
   */
  public void setId(String elementId)
  {
	  _elementId = elementId;
  }

  /**
   * Opens a row and a cell and an inner div that getEndHtml closes, so the two must always be
   * paired. The label and help text are written as raw HTML.
   */
  @Override
  public StringBuilder getStartHtml() throws Exception {
    if (_isRequired) {
      // Mark the request as containing a required field
      _pageContext.setAttribute(HAS_REQUIRED_FIELD, "true", PageContext.REQUEST_SCOPE);
    }

    String nowrapTxt = "";
    if (!_wrap) {
      nowrapTxt = "nowrap";
    }

    StringBuilder buf = new StringBuilder();
    buf.append("<tr");
    if (_elementId != null && _elementId.length() > 0)
    {
    	// The element id is written without escaping.
    	buf.append(" id=\"" + _elementId + "\"");
    }
    buf.append(">\n  <td width=\"10\" class=\"dataElementSpacer\">");
    buf.append("<img border=\"0\" src=\"/images/spacer.gif\" width=\"10\" alt=\"\" height=\"1\">");
    buf.append("</td>\n"); // end spacer
    buf.append("  <td width=\"5\" valign=\"top\">");
    buf.append("</td>\n"); // end second spacer

    if (!_isVertical) {
      String width = _labelWidth;
      // A null width renders as "*", which lets the table size the label column.
      if (width==null) {
        width = "*";
      }

      buf.append("<td class=\"labelContainer\" width=\"").append(width).append("\" valign=\"top\" ").
        append(nowrapTxt).append(">");
      // A label that is blank after trimming writes no span, so the required icon is dropped too,
      // and only the non-breaking space remains.
      String tmpLabel = _label != null ? _label.trim() : null;

      if ( StringUtil.notEmpty(tmpLabel)) {

          String cssClass = getCssClass();
          buf.append("<span class=\"").append(cssClass).append("\">");
          
          if (StringUtil.notEmpty(_labelFor)) {
        	  buf.append("<label for=\"");
        	  buf.append(_labelFor);
        	  buf.append("\">");
        	  addRequiredSymbolToBuffer( buf, _isRequired);
              buf.append(tmpLabel);
        	  buf.append("</label>");
          } else {
              addRequiredSymbolToBuffer( buf, _isRequired);
              buf.append(tmpLabel);
          }
          buf.append("</span>");          
      }
      buf.append("&nbsp;</td>\n");

      buf.append("  <td width=\"100%\" valign=\"top\">");
      // When the help text is not on top, it is written after the controls by getEndHtml instead.
      if ((StringUtil.notEmpty(_help) && _helpOnTop))
      {
          buf.append("<span class=\"helpText\">");
          buf.append(_help);
          buf.append("</span>");        
      } 
      buf.append("<div>");
    } else {
      // Vertical mode puts the label in a full-width cell spanning two columns, with a line break
      // before the controls.
      buf.append("<td class=\"labelContainer\" width=\"100%\" valign=\"top\" ").
        append(nowrapTxt).append(" colspan=\"2\">");
        String tmpLabel = _label != null ? _label.trim() : null;
            
        if ( StringUtil.notEmpty(tmpLabel)) {
 
            String cssClass = getCssClass();
            buf.append("<span class=\"").append(cssClass).append("\">");

            if (StringUtil.notEmpty(_labelFor)) {
                buf.append("<label for=\"");
          	    buf.append(_labelFor);
          	    buf.append("\">");
          	    addRequiredSymbolToBuffer( buf, _isRequired);
                buf.append(tmpLabel);
          	    buf.append("</label>");
            } else {
                addRequiredSymbolToBuffer( buf, _isRequired);
                buf.append(tmpLabel);
            }
            buf.append("</span>");                    
        }
      buf.append("&nbsp;<br>\n");
      if ((StringUtil.notEmpty(_help) && _helpOnTop))
      {
          buf.append("<span class=\"helpText\">");
          buf.append(_help);
          buf.append("</span>");
      }
      buf.append("<div>");
    }
    return buf;
  }
  
  /** Get the css class to be used for a label.
   *  This may change the class if _canFormatLabel is set to false, in which case
   *  we want to strip off the css class specifically for labels so that it is not
   *  be formatted. This is usually done in cases where we want to add a label that
   *  could have a variety of formats since we do not want to set the appearance for
   *  all of the text.
   *   
   * @return
   *   the class to use as css and appended to the label
   *  
   */
  private String getCssClass() {
      
      // The empty string still gives class="" on the span, which clears the label styling.
      if(_canFormatLabel) {
          return "label";
      } else {
          return "";
      }
      
  }
  

  /**
   * Shared by other renderers; a null buffer is ignored. The alt text comes from the bundle and is
   * not escaped.
   */
  public static void addRequiredSymbolToBuffer( StringBuilder buf, boolean isRequired) {
      if ((null != buf) && isRequired) {
          buf.append("<img src=\"/images/ci/icons/required.gif\" alt=\"");
          buf.append(getRequiredSymbol());
          buf.append("\" border=\"0\" valign=\"top\"/>");         
          buf.append("&nbsp;");         

      }    
      
  }

  @Override
  public StringBuilder getEndHtml() throws Exception {
    StringBuilder buf = new StringBuilder();
    buf.append("</div>");
    if ((StringUtil.notEmpty(_help) && !_helpOnTop))
    {
        buf.append("<span class=\"helpText\">");
        buf.append(_help);
        buf.append("</span>");       
    }  
    buf.append("</td></tr>");
    return buf;
  }
  
  public static final String getRequiredSymbol() {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
    return bundle.getString("dataelement.required");
  }
  
  /** Set the flag indicating whether the label gets the label css class.
   *  In the case where formatLabel is true, the label css class is added.
   *  In the case where formatLabel is false, the css label class is removed 
   *  whenever the label is written to the html.
   *  
   *  The default is for labels to be formatted.
   *  
   * @param formatLabel
   */
  public void setCanFormatLabel(boolean  formatLabel) {
      _canFormatLabel = formatLabel;
  }
}
