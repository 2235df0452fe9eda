package blackboard.servlet.tags;

import blackboard.platform.log.LogServiceFactory;
import blackboard.servlet.util.InterfaceManager;
import blackboard.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This class implements the Blackboard Search Tag. The tag collects the request
 * parameters into a search URL and renders the search JSP.
 */
public class SearchTag extends BodyTagSupport
{
  public static final String SEARCH_ATTRIBUTE = "blackboard.servlet.tags.SearchTag";
  public static final String MODE_NORMAL     = "normal";
  public static final String MODE_ADVANCED     = "advanced";
  public static final String MODE_PARAM = "mode";
  public static final String SHOW_ADVANCED_PARAM = "showAdvanced";
  
  private static final String TAG_NAME = "SearchTag";
  /**
   * Relative path of the JSP to be executed.
   */
  private static final String JSP = "/taglib/search.jsp";

  private String _body;
  private String _mode       = MODE_NORMAL;
  private boolean _isShowAdvanced = false;
  private String _searchUrl = "";
  private String _configuredSearchUrl = "";
  private final Map<String, String> _params = new HashMap<String, String>();

  public String getBody()
  {
    return _body;
  }

  public String getMode()
  {
    return _mode;
  }
  
  public boolean getIsShowAdvanced()
  {
    return _isShowAdvanced;
  }

  public void setIsShowAdvanced(boolean val)
  {
    _isShowAdvanced = val;
  }

  public String getSearchUrl()
  {
    return _searchUrl;
  }

  public void setSearchUrl(String val)
  {
    _searchUrl = val;
    _configuredSearchUrl = val;
  }

  /**
   * Rebuilds parameters per use: only the first value of each request parameter is kept.
   */
  private void init()
  {
    _params.clear();
    HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();

    for (Enumeration<String> params = req.getParameterNames(); params.hasMoreElements();)
    {
      String param = params.nextElement();
      String val = req.getParameter(param);
      _params.put(param, val);
    }
    
    _mode = MODE_NORMAL;
    
    // The requested mode is flipped rather than adopted, so mode=advanced yields normal and any
    // other value yields advanced.
    String mode = _params.get(MODE_PARAM);
    // A requested mode is only honoured when the tag is configured
    // to show the advanced search.
    if ( StringUtil.notEmpty(mode) && getIsShowAdvanced() )
    {
      _mode = switchMode( mode );
    }

    // If the search page has not explicitly been set in the tag
    // then we'll infer that we're posting back to ourselves.
    _searchUrl = _configuredSearchUrl;
    if (StringUtil.isEmpty(_searchUrl))
    {
      _searchUrl = req.getRequestURI();
    }
    
    // A javascript: URL gets no query string. Others always get "?" and a trailing "&", e.g. "/s"
    // with q=a gives "/s?q=a&".
    if (_searchUrl.indexOf("javascript:") < 0) {
      StringBuilder url = new StringBuilder(_searchUrl);
      
      url.append("?");
      for (Iterator<String> keys = _params.keySet().iterator() ; keys.hasNext() ; ) {
        String key = keys.next();
        url.append(encodeQueryComponent(key));
        url.append("=");
        url.append(encodeQueryComponent(_params.get(key)));
        url.append("&");
      }
      _searchUrl = url.toString();
    }
    
  }

  private static String encodeQueryComponent(String value)
  {
    // Null becomes an empty string so the key still appears in the URL.
    if (value == null)
    {
      return "";
    }
    try
    {
      return URLEncoder.encode(value, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // UTF-8 is always supported, so this cannot happen in practice.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Returns the opposite mode from the one passed in.
   *
   * @param currentMode
   * @return switched value
   */
  public static String switchMode(String currentMode)
  {
    if (currentMode.equals(MODE_ADVANCED)) {
      return MODE_NORMAL;
    }
    return MODE_ADVANCED;
  }
  
  /**
   * Process the end of body entered by the tag.
   *
   * @throws JspTagException
   */
  public int doEndTag() throws JspTagException
  {
    try
    {
      BodyContent bc = getBodyContent();
      // Assumes the tag has a body; without one this throws and is reported as a JspTagException.
      _body = bc.getString();
      
      /* set up the html and display the tag */
      init();
      
      // Published in request scope so the included search JSP can read this tag, and removed after
      // the include; on an exception the attribute is left in place.
      pageContext.setAttribute(SEARCH_ATTRIBUTE, this,
          PageContext.REQUEST_SCOPE);
      
      InterfaceManager.includeNoFlush(pageContext, JSP);
      
      pageContext.removeAttribute(SEARCH_ATTRIBUTE, PageContext.REQUEST_SCOPE);
      
    }
    catch (java.io.IOException e)
    {
      LogServiceFactory.getInstance().logError("IOException in SearchTag: "
          + e);
      throw new JspTagException("IOException in SearchTag: " + e);
    }
    catch (ServletException e)
    {
      LogServiceFactory.getInstance().logError("ServletException in SearchTag: "
          + e);
      throw new JspTagException("ServletException in SearchTag: " + e);
    }
    catch (Exception e)
    {
      LogServiceFactory.getInstance().logError("Exception: " + e.toString() );
      throw new JspTagException("Exception in SearchTag: " + e);
    }
    finally
    {
      // clear per-use state so the tag instance can be reused
      reset();
    }
    return EVAL_PAGE;
  }

  private void reset()
  {
    // Only the body is cleared; parameters, mode and URL are recomputed on the next use.
    _body = null;
  }
}
