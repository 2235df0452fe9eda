/*
 * Renders a receipt panel when its closing tag is reached: a title bar with an icon and title, the
 * message, an optional date stamp, an optional Cancel button and an OK button that links back to a
 * recall URL. doEndTag calls render, which builds the opening markup through getStartHtml, appends
 * the message and then adds the closing markup from getEndHtml. The two halves leave a table cell
 * open between them, so they must be used as a pair. Before anything is drawn, checkDefaults fills
 * in the icon, message and title from the receipt type when they were not supplied, and render
 * restores the supplied message and title afterwards.
 */
package blackboard.servlet.tags;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManager;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.servlet.tags.data.ContextTag;
import blackboard.servlet.util.InterfaceManager;
import blackboard.servlet.util.TagUtil;
import blackboard.util.ImageUrlUtil;
import blackboard.util.StringUtil;

import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * Standard tag to display a page receipt.
 *
 * It is usually invoked upon completion of a transaction.
 * 
**/
public class ReceiptTag extends BodyTagSupport
{
	public static final String ICON_URL_ATTRIBUTE = "iconUrl";
	public static final String PLUGIN_ID_ATTRIBUTE = "pluginId";
	public static final String TITLE_ATTRIBUTE = "title";
	public static final String TYPE_ATTRIBUTE = "type";
	public static final String TAG_ATTRIBUTE = "ReceiptTagAttribute";
	public static final String SUCCESS = "SUCCESS";
	public static final String FAIL = "FAIL";
	public static final String DISABLED = "DISABLED";
	public static final String WARNING = "WARNING";
	public static final String DEFAULT = SUCCESS;
	
	private static final String TAG_NAME = "ReceiptTag";
	
	private static final String SUCCESS_ICON_URL = "receipt_success.gif";
	private static final String FAIL_ICON_URL = "receipt_fail.gif";
	private static final String DISABLED_ICON_URL = "receipt_info.gif";
	
	private static final String RECALL_URL = "javascript:history.go(-1)";
	
	private String _iconUrl;
	private String _pluginId;
	private String _title;
	private String _recallUrl;
	private String _type;
	private String _message;
	private String _cancelUrl;
	private String _buttonName = "ok";
	private String _buttonAlt;
	/**
	 * False by default, so the date stamp is shown unless a page turns it off.
	 */
	private boolean _suppressDate;
		
  /**
   * Set once setIconUrl has run, telling checkDefaults to keep the given icon instead of the
   * type's default one.
   */
  private boolean _useProvidedIconUrl;

  public void setPluginId(String pluginId)
  {
  	this._pluginId = pluginId;
  }
  
  public String getPluginId()
  {
  	return _pluginId;
  }
  
  /**
  * It is assumed that the passed in iconUrl will only have relative path info for the gif.
  * If the pluginId is set, the icon is resolved through the plugin path.
  **/
  public void setIconUrl(String iconUrl)
  {
  	// The pluginId attribute must already be set when this runs, so the order in which the
  	// attributes are set matters. The path is joined without adding a separator: pluginId "abc"
  	// and iconUrl "/img/x.gif" give "/abc/img/x.gif", which InterfaceManager.getPluginPath then
  	// resolves.
  	if (StringUtil.notEmpty(_pluginId)) {
  		String imgLoc = "/" + _pluginId + iconUrl;
  		_iconUrl = InterfaceManager.getPluginPath(imgLoc);
  	} else {
  		_iconUrl = iconUrl;
  	}
    _useProvidedIconUrl = true;
  }

  public String getIconUrl()
  {
  	return _iconUrl;
  }

  public void setTitle(String title)
  {
  	this._title = title;
  }

  public String getTitle()
  {
    
    NavigationItemControl nic = ContextTag.getNavigationItemControl(pageContext);
    
    // An explicitly set title wins.
    if (_title != null)
    {
      return _title;
    }

    // On a navigation item page use its label, otherwise the default value.
    if (nic != null)
    {
      // The label is worked out for the course, user and group of the current request context.
      ContextManager cm = ContextManagerFactory.getInstance();
      Context ctx = cm.getContext();
      return nic.getLabel(ctx.getCourse(),
                           ctx.getUser(),
                           ctx.getGroup());
    }
    else
    {
      BundleManager bundleMgr = BundleManagerFactory.getInstance();
      BbResourceBundle bundle = bundleMgr.getBundle("tags");
      return bundle.getString("receipt.title.default");
    }
  }

  public void setRecallUrl(String strVal)
  {
  	this._recallUrl = strVal;
  }

  public String getRecallUrl()
  {
    
    NavigationItemControl nic = ContextTag.getNavigationItemControl(pageContext);
    
    // Lookup order is an explicit recall URL, then the URL of the parent navigation item when
    // there is one and it is not empty, then a script link that goes one page back in browser
    // history.
    if (_recallUrl != null)
    {
      return _recallUrl;
    }

    
      if (nic != null)
      {	
        ContextManager cm = ContextManagerFactory.getInstance();
        Context ctx = cm.getContext();
        NavigationItemControl parent = nic.loadParent();
        
        if (parent != null)
        {
          String url = parent.getUrl(ctx.getCourse(),
                                      ctx.getUser(),
                                      ctx.getGroup());
          if (StringUtil.notEmpty(url))
          {
            return url;
          }
        }
      }
    return RECALL_URL;
  }

  public void setCancelUrl(String val)
  {
  	_cancelUrl = val;
  }

  public String getCancelUrl()
  {
  	return _cancelUrl;
  }

  public void setButtonName(String buttonName)
  {
  	_buttonName = buttonName;
  }

  public String getButtonName()
  {
  	return _buttonName;
  }
  

  public void setButtonAlt(String buttonAlt)
  {
  	_buttonAlt = buttonAlt;
  }

  public String getButtonAlt()
  {
  	return _buttonAlt;
  }


  
  public void setType(String type)
  {
  	this._type = type;
  }

  public String getType()
  {
  	return _type;
  }

  public String getMessage()
  {
  	return _message;
  }

  public void setMessage(String message)
  {
  	this._message = message;
  }
  
  
  public boolean getSuppressDate()
  {
  	return _suppressDate;
  }

  public void setSuppressDate(boolean suppressDate)
  {
  	_suppressDate = suppressDate;
  }

  /**
   * Set default icon, message and title values for the receipt type if none are defined.
   */
  private void checkDefaults() {
  	
  	BundleManager bundleMgr = BundleManagerFactory.getInstance();
  	BbResourceBundle bundle = bundleMgr.getBundle("tags");
  	
  	// The type is matched ignoring case, so "fail" and "FAIL" behave alike. In each branch the
  	// message is replaced when it is null or empty, but the title only when it is null, so an
  	// empty title stays and getStartHtml later swaps in the default title. A null or unknown type
  	// changes nothing here.
  	if (_type != null &&_type.equalsIgnoreCase(FAIL))
    {
    	if (!_useProvidedIconUrl) {
    		_iconUrl = ImageUrlUtil.getTitlebarIcon(FAIL_ICON_URL);
    	}
    	if (StringUtil.isEmpty(_message)) {
 		  	_message = bundle.getString("receipt.msg.fail");
    	}
    	if (null == _title) {
        _title = bundle.getString("receipt.title.fail");
      } 
    }
    else if (_type !=null && (_type.equalsIgnoreCase(DISABLED) || _type.equalsIgnoreCase(WARNING)))
    {
    	if (!_useProvidedIconUrl) {
    		_iconUrl = ImageUrlUtil.getTitlebarIcon(DISABLED_ICON_URL);
    	}
    	if (StringUtil.isEmpty(_message)) {
 		  	_message = bundle.getString("receipt.msg.disabled");
    	}
    	if (null == _title)  {
        _title = bundle.getString("receipt.title.disabled");
      } 
    }
    else if (_type != null && _type.equalsIgnoreCase(SUCCESS))
    {
    	if (!_useProvidedIconUrl) {
    		_iconUrl = ImageUrlUtil.getTitlebarIcon(SUCCESS_ICON_URL);
    	}
    	if (StringUtil.isEmpty(_message)) {
 		  	_message = bundle.getString("receipt.msg.success");
    	}
    	if (null == _title) {
        _title =  bundle.getString("receipt.title.success");
      } 
    }
  	
  }
  
  /**
	* Render ReceiptTag
	**/
  public void render() throws Exception
  {
  	JspWriter out = pageContext.getOut();
    BodyContent bc = getBodyContent();
    // Both values are saved because checkDefaults and the body content overwrite these fields
    // while rendering. The finally block puts them back, so defaults worked out for one use are
    // not taken as supplied values if the instance is used again.
    String providedMessage = _message;
    String providedTitle = _title;
    try {
    // Non-empty body text between the tags takes precedence over the message attribute.
    if (bc!=null && StringUtil.notEmpty(bc.getString())) {
      _message = bc.getString();
    }
  	StringBuilder sb = getStartHtml();
  	sb.append(_message);
  	sb.append(getEndHtml());
  	out.print(sb);
    } finally {
      _message = providedMessage;
      _title = providedTitle;
    }
  }


  public int doEndTag()
    throws JspTagException
  {
    try
    {
      render();
      return EVAL_PAGE;
    }
    catch(Exception e)
    {
      // Any failure, including one from the title bar or the buttons, becomes a JspTagException
      // that carries only the text of the original exception.
      throw new JspTagException("Exception in ReceiptTag: " + e);
    }
  }

  
  
  
  /**
   * Generate the html string for beginning of ReceiptTag
   * 
   * @return html string for beginning of ReceiptTag
   * @throws Exception 
   */
  public StringBuilder getStartHtml() throws Exception {

  	// checkDefaults must run first so that the type's title lands in _title, where getTitle
  	// returns it ahead of the navigation label or the default title.
  	checkDefaults();
  	
  	String myTitle = getTitle();
  	// Catches an empty title, for example an explicitly set "" that checkDefaults leaves
  	// untouched.
  	if (StringUtil.isEmpty(myTitle)) {
    	BundleManager bundleMgr = BundleManagerFactory.getInstance();
    	BbResourceBundle bundle = bundleMgr.getBundle("tags");
    	myTitle = bundle.getString("receipt.title.default");
  	}
  	
   	// The title bar tag is driven by hand through its start, body and end steps. The title is
   	// pushed as its body content, and popBody returns the page to its own writer before the title
   	// bar's doEndTag runs.
   	TitlebarTag titlebarTag = new TitlebarTag();
    titlebarTag.setPageContext(pageContext);
    titlebarTag.setIconUrl(_iconUrl);
    titlebarTag.doStartTag();
  	
    BodyContent body = pageContext.pushBody();
    body.append(myTitle);
    titlebarTag.setBodyContent(body);
    titlebarTag.doInitBody();
    pageContext.popBody();
    titlebarTag.doEndTag();
	
		StringBuilder html = new StringBuilder("");

		// Opens the outer and inner tables. The second cell is left open for the message, and
		// getEndHtml closes it along with both tables.
		html.append("\n\n<table cellspacing=\"0\" cellpadding=\"0\" width=\"100%\">");
		html.append("\n  <tr>");
		html.append("\n    <td>");
		html.append("\n      <table cellspacing=\"0\" border=\"0\" cellpadding=\"5\" width=\"100%\">");
		html.append("\n        <tr>");
		html.append("\n          <td width=\"20\" valign=\"top\">");

		// create a spacer image
		SpacerTag.appendHtml(html, 22, 22);
    
    html.append("</td>");
		html.append("\n          <td width=\"100%\" valign=\"top\">");
    
    return html;
  }

  /**
   * Generate the html string for end of ReceiptTag
   * 
   * @return html string for end of ReceiptTag
   * @throws ServletException
   */
  public StringBuilder getEndHtml() throws ServletException {
		
    StringBuilder html = new StringBuilder("");
    
    try {
      BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
      

      // The date is the current time at rendering, formatted in the tags bundle's locale with full
      // date and time styles.
      if (!getSuppressDate()) {
        String date = bundle.getLocale().formatDateTime(
            new Date(), BbLocale.Date.FULL, BbLocale.Time.FULL);
  
        html.append("\n<br>");
        html.append("\n<br>");
        html.append("\n<span class=\"receiptDate\">");
        html.append(date);
        html.append("</span>");
      }
  
      html.append("\n</td>");
      html.append("\n                </tr>");
  
      html.append("\n                <tr>");
      html.append("\n                        <td align=\"");
      html.append(TagUtil.getAlignAttrValue(TagUtil.RelativeAlignment.INVERSE));
      html.append("\" colspan=\"6\">");
      
      
      /* add the buttons */
      if (StringUtil.notEmpty(_cancelUrl)) {
        ButtonTag bCancel = new ButtonTag();
        
        bCancel.setAction("LINK");
        bCancel.setType("FORM_ACTION");
        bCancel.setName("cancel");
        bCancel.setAlt("Cancel");
        bCancel.setTargetUrl(_cancelUrl);
        // The HTML target _top makes the link load in the whole browser window instead of inside a
        // frame.
        if (urlIsCore(_cancelUrl)) {
          bCancel.setTarget("_top");
        }
        html.append(bCancel.getHtml());

      } 

      ButtonTag button = new ButtonTag();
      button.setAction("LINK");
      button.setType("FORM_ACTION");
      button.setName(_buttonName);

      final String OK_BUTTON = bundle.getString("button.label.ok");
      // A null or empty alt falls back to the bundle's OK label.
      String buttonAlt = getButtonAlt();
      if (StringUtil.isEmpty(buttonAlt))
      {
      	buttonAlt = OK_BUTTON;
      }

      button.setAlt(buttonAlt);
      // With nothing set, this is the history-back script, which does not start with the core path
      // and so gets no _top target.
      String recallUrl = getRecallUrl();
      button.setTargetUrl(recallUrl);
        
      if (urlIsCore(recallUrl))  {
          button.setTarget("_top");
        }
      html.append(button.getHtml());
        
      html.append("\n                        </td>");
      html.append("\n                </tr>");

      html.append("\n                <tr>");
      html.append("\n                        <td align=\"");
      html.append(TagUtil.getAlignAttrValue(TagUtil.RelativeAlignment.INVERSE));
      html.append("\" colspan=\"6\">");
      SpacerTag.appendHtml(html, 1, 10);
      html.append("</td>");
      html.append("\n                </tr>");
      html.append("\n        </table></td>");
      html.append("\n</tr>");
      html.append("\n</table>");

      return html;
    } catch (Exception e) {
      // Any failure while building the markup is wrapped as a ServletException.
      throw new ServletException(e);
    }    
  }

  /**
   * Checks if URL is in the core portion of Blackboard.
   * Assumes that core URLs start with /webapps/blackboard
   *
   * @param recallUrl
   * @return boolean
   */
  public static boolean urlIsCore(String recallUrl)
  {
    // A plain prefix test: "/webapps/blackboard/execute/x" counts as core, while a full URL with
    // scheme and host, or null, does not.
    if (recallUrl != null)
    {
      return recallUrl.startsWith("/webapps/blackboard"); 
    }
    else
    {
      return false;
    }
  }
  
}
