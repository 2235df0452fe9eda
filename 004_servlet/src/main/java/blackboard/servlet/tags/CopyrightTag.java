package blackboard.servlet.tags;

import blackboard.platform.branding.BrandingUtil;
import blackboard.platform.intl.BbResourceBundle;
import blackboard.platform.intl.BundleManagerFactory;
import blackboard.platform.intl.MessageArgList;
import blackboard.platform.intl.MessageArgument;
import blackboard.servlet.renderer.ngui.CopyrightRenderer;
import blackboard.servlet.util.TagUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CopyrightTag extends TagSupport
{
  /**
   * Defaults to true, so the footer image is shown unless the page sets the attribute to false.
   */
  private boolean _showFooterImage = true;

  /**
    * When true (the default) the tag outputs a footer image for the current brand theme.
    * Otherwise there will be no image.
    */
  public void setShowFooterImage(boolean showFooterImage)
  {
    _showFooterImage = showFooterImage;
  }

  /**
    * @see #setShowFooterImage(boolean)
    */
  public boolean getShowFooterImage()
  {
    return _showFooterImage;
  }

  /**
    * Returns the localized copyright notice.
    *
    * @return The Copyright string
    */
  public static String getCopyright()
  {
    BbResourceBundle bundle = BundleManagerFactory.getInstance().getBundle("tags");

    String year = TagUtil.getCopyrightYear();

    MessageArgList msgList = new MessageArgList();
    msgList.put("date", new MessageArgument(year, MessageArgument.Type.STRING));
    // The "date" argument fills the matching placeholder in the bundle message, with the year
    // passed as a plain string.
    String COPYRIGHT_NOTICE = bundle.getString("copyright.notice", msgList);

    return COPYRIGHT_NOTICE;
  }

  public int doStartTag() throws JspTagException
  {
    try
    {
      HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
      String themeName = BrandingUtil.getCurrentBrandThemeName(request);

      CopyrightRenderer renderer = new CopyrightRenderer(themeName, _showFooterImage);
      renderer.render(pageContext.getOut());

      // No body is evaluated; the tag's whole output is the rendered footer.
      return SKIP_BODY;
    }
    catch (Exception e)
    {
      // Any exception from the theme lookup or the rendering is rethrown as a JspTagException that
      // keeps the original as its cause.
      throw new JspTagException("IOException in " + getClass().getName() +
                                  ": ", e);
    }
  }
}
