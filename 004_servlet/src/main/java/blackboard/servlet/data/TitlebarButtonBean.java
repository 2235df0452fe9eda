/*
 * Holds the title, link, image, target and folder of one titlebar button and renders it as an
 * anchor, either as bare markup for context mode or wrapped in a script call to
 * insertTitlebarContent. Every field starts as an empty string, and the five-argument constructor
 * turns null image, target and folder into empty strings so the rendering checks treat them as
 * absent; title and href are stored as given.
 */
package blackboard.servlet.data;

import blackboard.platform.security.EscapeUtility;
import blackboard.util.StringUtil;
import blackboard.util.TextFormat;

public class TitlebarButtonBean
{
  private String _title = "";
  private String _href = "";
  private String _imgUrl = "";
  private String _target = "";
  private String _folder = "";

  public TitlebarButtonBean()
  {
    super();
  }

  public TitlebarButtonBean(final String title, final String href, String imgUrl,
      String target, String folder)
  {
    _title = title;
    _href = href;

    if (imgUrl == null)
      imgUrl = "";
    if (target == null)
      target = "";
    if (folder == null)
      folder = "";

    _imgUrl = imgUrl;
    _target = target;
    _folder = folder;

  }

  public String getFolder()
  {
    return _folder;
  }

  public void setFolder(final String folder)
  {
    _folder = folder;
  }

  public String getHref()
  {
    return _href;
  }

  public void setHref(final String href)
  {
    _href = href;
  }

  public String getImgUrl()
  {
    return _imgUrl;
  }

  public void setImgUrl(final String imgUrl)
  {
    _imgUrl = imgUrl;
  }

  public String getTarget()
  {
    return _target;
  }

  public void setTarget(final String target)
  {
    _target = target;
  }

  public String getTitle()
  {
    return _title;
  }

  public void setTitle(final String title)
  {
    _title = title;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("TitlebarButtonBean[");
    sb.append("title = ");
    sb.append(_title);
    sb.append("\nhref = ");
    sb.append(_href);
    sb.append("\nimgUrl = ");
    sb.append(_imgUrl);
    sb.append("\ntarget = ");
    sb.append(_target);
    sb.append("\nfolder = ");
    sb.append(_folder);
    sb.append("]");
    return sb.toString();
  }

  /**
   * Switches between returning the inline JS version of the button, and the version that already exists in content
   * context.
   * 
   * @param contextMode whether to render the context version
   * @return the button html
   */
  public StringBuilder getHtml(final boolean contextMode)
  {
    final StringBuilder html = new StringBuilder("");

    html.append("<a href=\"");
    html.append(getHref());

    // Context mode marks the link toggle_link, the inline version inlineAction.
    final String classValue = contextMode ? "toggle_link" : "inlineAction";

    html.append("\" class=\"" + classValue + "\"");

    // Target and folder attributes are written only when non-empty, each followed by a trailing
    // space.
    if (StringUtil.notEmpty(getTarget()))
      html.append(" target=\"" + getTarget() + "\" ");

    if (StringUtil.notEmpty(getFolder()))
      html.append(" folder=\"" + getFolder() + "\" ");

    html.append(">");

    // With an image, the title appears twice: escaped in the alt attribute and, after a
    // non-breaking space, as the link text.
    if (StringUtil.notEmpty(getImgUrl()))
    {
      html.append("<img src=\"");
      html.append(getImgUrl());
      html.append("\" align=\"absmiddle\" border=\"0\" alt=\"");
      html.append(TextFormat.escape(getTitle()));
      html.append("\"/>&nbsp;");
    }

    html.append(getTitle());
    html.append("</a>");

    // Outside context mode the finished anchor is escaped for a JavaScript string literal and
    // passed to insertTitlebarContent; e.g. title Edit and href h give
    // <script>insertTitlebarContent('<escaped form of <a href="h"
    // class="inlineAction">Edit</a>>');</script>.
    if (!contextMode)
      return new StringBuilder("<script>insertTitlebarContent('").append(EscapeUtility.escapeForJavascript(html.toString()))
          .append("');</script>");

    return html;
  }

  /**
   * The no-argument form renders the inline script version; TitlebarContextButtonBean overrides it
   * with its own grouped markup.
   */
  public StringBuilder getHtml()
  {
    return getHtml(false);
  }

}
