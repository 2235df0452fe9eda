/*
 * Writes the HTML document from its start through the end of its head. doStartTag sets the
 * response content type and locale, then prints the html element, title and meta tags, plus the
 * stylesheets and scripts unless these are switched off. The JSP body is then included, so a page
 * can add more head content. doEndTag adds a right-to-left stylesheet when needed and closes head.
 * init must run before getStartHtml because it sets the charset string written into the
 * Content-Type meta tag.
 */
package blackboard.servlet.tags;

import blackboard.data.navigation.NavigationItemControl;
import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.branding.PersonalStyleHelper;
import blackboard.platform.context.Context;
import blackboard.platform.context.ContextManagerFactory;
import blackboard.platform.intl.BbLocale;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.JsResource;
import blackboard.platform.intl.LocaleManagerFactory;
import blackboard.platform.log.LogServiceFactory;
import blackboard.platform.servlet.JspResourceIncludeUtil;
import blackboard.servlet.tags.data.ContextTag;
import blackboard.servlet.util.TagUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 *
 *  The head part of ProductionDocTemplateTag.
 */
public class ProductionDocTemplateHeadTag extends TagSupport
{
  private String title;
  /**
   * Content type text written into the meta tag; it stays empty until init runs.
   */
  private String _content = "";
  private boolean _outputJsCss = true;

  /**
   * Runs after each end tag. It clears the title and turns the CSS and script output back on,
   * while _content is kept.
   */
  private void reset()
  {
    title = null;
    _outputJsCss = true;
  }

  public void setTitle(String title)
  {
    this.title = title;
  }

  public void setOutputJsCss(boolean outputJsCss)
  {
    _outputJsCss = outputJsCss;
  }

  /**
   * An explicit title wins; otherwise the navigation item's label is used, otherwise the default
   * browser title. When pageContext is null, navigation is not consulted.
   */
  public String getTitle()
  {
    NavigationItemControl nic = null;
    if (pageContext != null)
    {
      nic = ContextTag.getNavigationItemControl(pageContext);
    }

    String t = title;
    if (title == null)
    {
      if (nic == null)
      {
        t = TagUtil.browserTitle();
      }
      else
      {
        t = nic.getLabel();
      }
    }
    return t;
  }
  
  /**
   * perform head tag processing required at start of the tag
   *
   * @return always returns EVAL_BODY_INCLUDE.
   * @throws JspTagException
   */
  public int doStartTag() throws JspTagException
  {
    try
    {
      init();

      JspWriter out = pageContext.getOut();
      out.print(getStartHtml());
      return EVAL_BODY_INCLUDE;
    }
    catch(Exception e)
    {
      throw new JspTagException("Exception in DocumentTemplateTag: ", e);
    }
  }

  /**
   *
   * @return int
   * @throws JspTagException
   */
  public int doEndTag() throws JspTagException
  {
    try
    {
      JspWriter out = pageContext.getOut();
      out.print(getEndHtml());
    }
    catch(Exception e)
    {
      throw new JspTagException("Exception in DocumentTemplateTag: ", e);
    }
    finally
    {
      reset();
    }
    return EVAL_PAGE;
  }

  protected void init()
  {
    // Example: a response with no content type, or one that does not name UTF-8, gets text/html;
    // charset=UTF-8. One that already names UTF-8 is left as it is.
    final String DEFAULT_CHARSET = "UTF-8";
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();

    try
    {
      _content = "text/html; charset=" + DEFAULT_CHARSET;
      _content = _content.trim();

      HttpServletResponse response = (HttpServletResponse)pageContext.getResponse();

      String temp = response.getContentType();
      if(temp == null || temp.indexOf("UTF-8") == -1)
      response.setContentType(_content);

      response.setLocale(locale.getLocaleObject());
    }
    catch(Exception e)
    {
      // Failures are only logged at debug level, so the page still renders with the default
      // charset.
      LogServiceFactory.getInstance().logDebug("Using default charset", e);
    }
  }

  /**
   * return the document start html block.
   */
  public StringBuilder getStartHtml() throws Exception
  {
    BbLocale locale = LocaleManagerFactory.getInstance().getLocale();
    // Locale ids use underscores, for example en_US, while the lang attribute is written with
    // hyphens, as en-US.
    String localeStr = locale.getLocale().replace('_', '-');
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");
    StringBuilder html = new StringBuilder("");

    html.append("<html");

    // A right-to-left locale marks the whole document with dir RTL.
    if( !locale.getIsLeftToRight() )
    {
      html.append(" dir='RTL' ");
    }

    html.append(" lang=\"").append(localeStr).append("\">\n<head>");
    html.append("\n\t<title>" + getTitle() + "</title>");
    html.append("\n\t<meta http-equiv=\"Content-Type\" content=\"");
    html.append(_content);
    html.append("\">");
    html.append("\n\t<meta name=\"author\" content=\"");
    html.append(JsResource.encode(bundle.getString("doc.author")));
    html.append("\">\n\t<meta name=\"copyright\" content=\"");
    html.append(JsResource.encode(CopyrightTag.getCopyright()));
    html.append("\">");
    html.append("\n\t<meta name=\"keywords\" content=\"");
    html.append(JsResource.encode(bundle.getString("doc.keywords")));
    html.append("\">");
    html.append("\n\t<META HTTP-EQUIV=\"Pragma\" CONTENT=\"no-cache\">");
    html.append("\n\t<META HTTP-EQUIV=\"Expires\" CONTENT=\"-1\">");
    html.append("\n\t<link type=\"image/x-icon\" rel=\"SHORTCUT ICON\" href=\"/ui/bb-icon2.ico\" />");

    if (_outputJsCss)
    {
      html.append("\n\t<link type=\"text/css\" rel=\"stylesheet\" href=\"/ui/styles/grid.css\" />");
      html.append("\n\t<link type=\"text/css\" rel=\"stylesheet\" href=\"/ui/styles/blackboard.css\" />");
      html.append("\n\t<link type=\"text/css\" rel=\"stylesheet\" href=\"/ui/styles/palette.css\" />");
      // The static resource version is appended to each branding stylesheet URL as v, so a new
      // version yields a new URL.
      String version = JspResourceIncludeUtil.getStaticResourceVersion();
      HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
      Context ctx = ContextManagerFactory.getInstance().getContext();
      // The branding stylesheets depend on the context's user, course and group, the high-contrast
      // setting and the text direction.
      List<String> cssFiles = BrandingUtil.getCssUrls(request, ctx.getUser(), ctx.getCourse(), ctx.getGroup(), PersonalStyleHelper.isHighContrast(request), !locale.getIsLeftToRight());
      for(String css : cssFiles)
        html.append("\n\t<link type=\"text/css\" rel=\"stylesheet\" href=\""+css+"?v="+version+"\" />");
      html.append(JsResource.include("/javascript/prototype.js"));
      html.append(JsResource.include("/javascript/validateForm.js"));
      html.append(JsResource.include("/javascript/numberLocalizer.js"));
      html.append(JsResource.include("/javascript/accessibleSelect.js"));
      html.append(JsResource.include("/javascript/fastinit.js"));
      html.append(JsResource.include("/javascript/ngui/page.js"));
      html.append(JsResource.include("/javascript/ngui/calendar-time-legacy.js"));
    }

    return html;
  }

  /**
   * return the document end html block.
   */
  public StringBuilder getEndHtml()
  {
    StringBuilder html = new StringBuilder("");

    // On right-to-left pages an extra stylesheet is linked last in head, after everything written
    // at start and by the body.
    if (!TagUtil.isLeftToRight()) {
        html.append ("\n<LINK REL='STYLESHEET' TYPE='text/css' HREF=\"/ui/styles/rtol.css\" />");
    }

    html.append("\n</head>\n\n\n");
    return html;
  }
}
